/*
 * Jobs 2, 3, 4 and 14 through the WebView client, chrome client and callbacks that MainActivity
 * installs on its bridge view: the navigation policy, the offline and server-failure screen, the
 * back button, and the progress bar and housekeeping.
 */
package com.torralia.fueldetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test starts a fresh activity and calls the WebView client, chrome client and listeners that
 * it installed, playing the part of the WebView engine; the assertions then read what the activity
 * did to its views, the shadow WebView and the started intents.
 */
@RunWith(RobolectricTestRunner.class)
public class PageTest {

    /**
     * Kept so the render-crash test can fetch the recreated activity and drive pause, stop and
     * destroy through the same controller.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity a;
    private WebView web;
    /**
     * Taken once in start(), so it belongs to the first activity; after a recreation the new
     * activity's WebView is read through Host.web instead.
     */
    private WebViewClient client;

    @Before
    public void start() {
        // A null saved state means a fresh start, which loads WebRules.START_URL, as StartTest
        // checks.
        controller = Host.start(null);
        a = controller.get();
        web = Host.web(a);
        // The shadow hands back the client the activity passed to setWebViewClient, so these calls
        // reach the activity's own policy code.
        client = shadowOf(web).getWebViewClient();
    }

    /**
     * Loads the activity posts, such as a retry from a network callback or a redirect away from a
     * marketing page, wait on the main looper. The looper is idled first, or the last loaded URL
     * would still be the previous one.
     */
    private String loaded() {
        ShadowLooper.idleMainLooper();
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Plays one whole successful visit: loadUrl records the URL on the shadow, then start and
     * finish make the activity treat it as the current good page. The back, retry and
     * crash-restore steps below read that page.
     */
    private void finish(String url) {
        web.loadUrl(url);
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call uses up one start and
     * gives null when nothing was started.
     */
    private Intent started() {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void everyNavigationGoesThroughClassify() {
        // Navigations below are judged from inside the app, with /trips as the current page.
        finish(WebRules.ORIGIN + "/trips");
        // An app path is left to the WebView (false). /features is taken over (true), and
        // START_URL is loaded in its place.
        assertFalse(client.shouldOverrideUrlLoading(web, Host.request(WebRules.ORIGIN + "/trips/7", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, Host.request(WebRules.ORIGIN + "/features", true)));
        assertEquals(WebRules.START_URL, loaded());
        web.loadUrl(WebRules.ORIGIN + "/trips");
        // Landing on the root through history counts too: WebRulesTest shows ORIGIN + "/" is a
        // marketing URL, so the view is sent to START_URL again.
        client.doUpdateVisitedHistory(web, WebRules.ORIGIN + "/", false);
        assertEquals(WebRules.START_URL, loaded());

        // A javascript: link is consumed and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, Host.request("javascript:alert(1)", true)));
        assertNull(started());

        // A mailto: link is handed on as an ACTION_VIEW intent carrying the same URI.
        assertTrue(client.shouldOverrideUrlLoading(web, Host.request("mailto:fleet@example.com", true)));
        Intent mail = started();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:fleet@example.com"), mail.getData());

        // The intent: URI names a package, a component and launch flags. Only the package
        // survives: the component is cleared, the flags are zeroed and BROWSABLE is added.
        client.shouldOverrideUrlLoading(web, Host.request(
                "intent://scan#Intent;scheme=zxing;package=other.app;component=other.app/.Scan;launchFlags=0x10000000;end", true));
        Intent intent = started();
        assertEquals("other.app", intent.getPackage());
        assertNull(intent.getComponent());
        assertEquals(0, intent.getFlags());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));

        // An intent: URI naming this app's own package is dropped without starting anything and
        // without a toast.
        client.shouldOverrideUrlLoading(web, Host.request(
                "intent://x#Intent;scheme=fd;package=com.torralia.fueldetails;end", true));
        assertNull(started());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void linkNothingHandlesFallsBackToHttpsOrToasts() {
        // With checkActivities on, starting an intent that nothing resolves fails, so the zxing
        // intent below cannot open. Only the browser intent registered here resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // To resolve, this must match the fallback intent the activity builds: the same action,
        // the same BROWSABLE category and the same URI.
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/scan"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser.app";
        info.activityInfo.name = "browser.app.Main";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(browser, info);

        // The intent cannot be resolved, so the percent-encoded https fallback URL is decoded and
        // opened instead.
        client.shouldOverrideUrlLoading(web, Host.request(
                "intent://scan#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fhelp.example%2Fscan;end", true));
        assertEquals(Uri.parse("https://help.example/scan"), started().getData());
        assertNull(ShadowToast.getLatestToast());

        // The same link with an http fallback is not opened; the user gets the "No app can open
        // this link" toast.
        client.shouldOverrideUrlLoading(web, Host.request(
                "intent://scan#Intent;scheme=zxing;S.browser_fallback_url=http%3A%2F%2Fhelp.example%2Fscan;end", true));
        assertNull(started());
        assertEquals("No app can open this link", ShadowToast.getTextOfLatestToast());
    }

    /** What Android tells every registered network callback when the network is validated. */
    private static void networkValidated(ConnectivityManager cm, NetworkCapabilities validated) {
        // Each callback the activity registered is called directly and at once. Any reload it
        // posts still needs loaded() to run the looper.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), validated);
        }
    }

    @Test
    public void mainFrameFailuresOnAppPagesShowTheOfflineScreenUntilAGoodPage() {
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Capabilities with INTERNET and VALIDATED describe a working network, and the callbacks
        // receive them later.
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        View offline = a.findViewById(R.id.fd_offline);
        finish(WebRules.ORIGIN + "/trips");

        // None of these four failures shows the screen: an image request passed with false, a page
        // on another host, ERROR_UNSUPPORTED_SCHEME and an HTTP 404.
        client.onReceivedError(web, Host.request(WebRules.ORIGIN + "/logo.png", false), Host.error(WebViewClient.ERROR_CONNECT));
        client.onReceivedError(web, Host.request("https://other.example/", true), Host.error(WebViewClient.ERROR_CONNECT));
        client.onReceivedError(web, Host.request(WebRules.ORIGIN + "/x", true), Host.error(WebViewClient.ERROR_UNSUPPORTED_SCHEME));
        client.onReceivedHttpError(web, Host.request(WebRules.ORIGIN + "/x", true),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertEquals(View.GONE, offline.getVisibility());

        // Offline: a validated network retries by itself.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        // /reports becomes the page being loaded, and it is the URL the automatic retry reloads
        // later.
        client.onPageStarted(web, WebRules.ORIGIN + "/reports", null);
        // A connection error while the network has no capabilities picks the offline wording.
        client.onReceivedError(web, Host.request(WebRules.ORIGIN + "/reports", true), Host.error(WebViewClient.ERROR_CONNECT));
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertEquals("You are offline", ((TextView) a.findViewById(R.id.fd_off_title)).getText().toString());
        // Finishing the failed page leaves the screen up; only a good page clears it.
        client.onPageFinished(web, WebRules.ORIGIN + "/reports");
        assertEquals(View.VISIBLE, offline.getVisibility());
        // On a validated network the offline case reloads /reports and hides the screen, with no
        // tap on Retry.
        networkValidated(cm, validated);
        assertEquals(WebRules.ORIGIN + "/reports", loaded());
        assertEquals(View.GONE, offline.getVisibility());

        // Server failure: it waits for Retry, which reloads WebRules.retryUrl.
        client.onReceivedHttpError(web, Host.request(WebRules.ORIGIN + "/reports", true),
                new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        // A 503 on the same page switches the title to the server wording.
        assertEquals("The server is not responding", ((TextView) a.findViewById(R.id.fd_off_title)).getText().toString());
        // about:blank is loaded so that any reload would show. It stays the last URL after the
        // network callback, so a server failure does not retry by itself.
        web.loadUrl("about:blank");
        networkValidated(cm, validated);
        assertEquals("about:blank", loaded());
        // Retry reloads /reports, the URL WebRules.retryUrl gives back for a GET on an app page.
        a.findViewById(R.id.fd_off_retry).performClick();
        assertEquals(WebRules.ORIGIN + "/reports", loaded());

        // A certificate error counts only for the page that is starting; a good page hides the screen.
        client.onPageStarted(web, WebRules.ORIGIN + "/fleet", null);
        // The SSL error names /other while /fleet is starting, so it is ignored.
        client.onReceivedSslError(web, new SslErrorHandler() {}, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, WebRules.ORIGIN + "/other"));
        assertEquals(View.GONE, offline.getVisibility());
        // An SSL error whose URL matches the starting page shows the screen.
        client.onReceivedSslError(web, new SslErrorHandler() {}, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, WebRules.ORIGIN + "/fleet"));
        assertEquals(View.VISIBLE, offline.getVisibility());
        // A full good visit of the same page hides it again.
        finish(WebRules.ORIGIN + "/fleet");
        assertEquals(View.GONE, offline.getVisibility());
    }

    @Test
    public void backAsksThePageWalksHistoryAndExitsOnASecondPress() {
        // Moves the clock well past its start before any press, so the first hinted press is not
        // measured against time zero.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        finish(WebRules.ORIGIN + "/trips/7");
        // canGoBack stays true for the whole test, so every step that skips goBack does so by the
        // activity's choice.
        shadowOf(web).setCanGoBack(true);

        // Back first asks the page by evaluating __fdApp.back(); the reply given to the callback
        // decides what happens next.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("__fdApp.back()"));
        // evaluateJavascript replies with JSON, so the string arrives quoted. "escaped" means the
        // page dealt with the press, and history is not walked.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"escaped\"");
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        a.getOnBackPressedDispatcher().onBackPressed();
        // "none" means the page had nothing to close, so the WebView goes back one step.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"none\"");
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // From the offline screen, back returns to the last good page.
        client.onReceivedHttpError(web, Host.request(WebRules.ORIGIN + "/trips/8", true),
                new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null));
        // With the offline screen up, back hides the screen and goes back at once, without asking
        // the page; the goBack count reaches 2.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.fd_offline).getVisibility());
        assertEquals(2, shadowOf(web).getGoBackInvocations());

        // At a root page history is not walked: the first press hints, the second exits.
        finish(WebRules.START_URL);
        // At the root START_URL, a null reply does not walk history even though canGoBack is true.
        // The first press only shows the exit hint.
        a.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // Three seconds is too long for the exit window, so this press only hints again and
        // restarts the window.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        a.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertFalse(a.isFinishing());
        // Two seconds after the last press falls inside the window, so the press finishes the
        // activity.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        a.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(a.isFinishing());
    }

    @Test
    public void progressResubmissionCrashAndDestroy() {
        // The bar is found as a sibling of the WebView in its parent layout.
        ProgressBar progress = null;
        ViewGroup root = (ViewGroup) web.getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof ProgressBar) progress = (ProgressBar) root.getChildAt(i);
        }
        // A partial value shows the bar and copies the number into it: 40 stays 40.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        // At 100 the bar is hidden.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());
        // Progress from a WebView other than the activity's is ignored, so the bar stays hidden.
        shadowOf(web).getWebChromeClient().onProgressChanged(new WebView(a), 30);
        assertEquals(View.GONE, progress.getVisibility());

        List<Integer> sent = new ArrayList<>();
        // The handler records each message's what on delivery. Messages go through the main looper
        // queue, which is why it is idled before the check.
        Handler target = new Handler(Looper.getMainLooper(), m -> sent.add(m.what));
        // Of dontResend (1) and resend (2), only 1 arrives, so a form resubmission is always
        // declined.
        client.onFormResubmission(web, Message.obtain(target, 1), Message.obtain(target, 2));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(1), sent);

        // /trips/7 becomes the current page that the recreated activity must reopen.
        finish(WebRules.ORIGIN + "/trips/7");
        // Returning true reports the crash as handled; the recreation itself runs once the looper
        // is idled.
        assertTrue(client.onRenderProcessGone(web, null));
        ShadowLooper.idleMainLooper();
        MainActivity again = controller.get();
        assertNotSame(a, again);
        // The new instance reopens the page that was current before the crash.
        assertEquals(WebRules.ORIGIN + "/trips/7", shadowOf(Host.web(again)).getLastLoadedUrl());

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertFalse(shadowOf(cm).getNetworkCallbacks().isEmpty());
        controller.pause().stop().destroy();
        // After destroy the list is empty, so neither the recreated activity nor the one it
        // replaced leaves a network callback registered.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }
}
