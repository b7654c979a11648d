/*
 * Job 1, the start: the dashboard behind the launch screen, the page kept across a recreation, and
 * the update dialog for a WebView without the page bridge's features. The README's start command
 * runs this class and prints what MainActivity loaded.
 */
package com.torralia.fueldetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the activity fresh, or from a given saved state, and checks what it loads and shows
 * before and after the callbacks a real load would send.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsOnTheDashboardBehindTheLaunchScreen() {
        MainActivity a = Host.start(null).get();
        WebView web = Host.web(a);
        WebViewClient client = shadowOf(web).getWebViewClient();
        View launch = a.findViewById(R.id.fd_launch);
        assertEquals(WebRules.START_URL, shadowOf(web).getLastLoadedUrl());
        // JavaScript and multiple windows are on, while file access and scripts opening windows by
        // themselves are off.
        assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().supportMultipleWindows());
        assertFalse(web.getSettings().getAllowFileAccess() || web.getSettings().getJavaScriptCanOpenWindowsAutomatically());
        assertEquals(View.VISIBLE, launch.getVisibility());
        assertEquals("Loading…", ((TextView) a.findViewById(R.id.fd_launch_text)).getText().toString());

        // A finished local page does not dismiss the launch screen; only START_URL does.
        client.onPageFinished(web, "https://localhost/");
        assertEquals(View.VISIBLE, launch.getVisibility());
        client.onPageStarted(web, WebRules.START_URL, null);
        client.onPageFinished(web, WebRules.START_URL);
        assertEquals(View.GONE, launch.getVisibility());
        // History is cleared once the dashboard has loaded, so back cannot return to the page
        // shown before it.
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        System.out.println("MainActivity loaded " + web.getUrl() + "; launch screen "
                + (launch.getVisibility() == View.VISIBLE ? "up" : "gone"));
    }

    @Test
    public void launchScreenGivesWayAfterThirtySeconds() {
        MainActivity a = Host.start(null).get();
        // The launch screen's timeout runs on the main looper: still up at 29 seconds, gone at 30.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, a.findViewById(R.id.fd_launch).getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, a.findViewById(R.id.fd_launch).getVisibility());
    }

    @Test
    public void recreationReopensTheAppPageButNeverAMarketingOrForeignOne() {
        ActivityController<MainActivity> c = Host.start(null);
        Host.web(c.get()).loadUrl(WebRules.ORIGIN + "/trips/7");
        // The app page survives a recreation through the saved state.
        c.recreate();
        assertEquals(WebRules.ORIGIN + "/trips/7", shadowOf(Host.web(c.get())).getLastLoadedUrl());

        for (String saved : new String[] { WebRules.ORIGIN + "/features", "https://other.example/trips" }) {
            Bundle state = new Bundle();
            // "fd.url" is the key the saved page is read from. A marketing or foreign URL in it is
            // replaced with START_URL.
            state.putString("fd.url", saved);
            assertEquals(WebRules.START_URL, shadowOf(Host.web(Host.start(state).get())).getLastLoadedUrl());
        }
    }

    @Test
    public void webViewWithoutTheBridgeIsAskedToUpdateOnceAfterTheFirstGoodPage() {
        MainActivity a = Host.start(null).get();
        WebView web = Host.web(a);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // No dialog appears before a page has finished.
        assertNull(ShadowDialog.getLatestDialog());
        client.onPageFinished(web, WebRules.START_URL);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message resource is looked up by name. Its suffix "regular" is what
        // WebRules.language returns when no locale cookie is set.
        assertEquals(a.getString(a.getResources().getIdentifier("webview_old_regular", "string", a.getPackageName())),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens the Play Store listing for the system WebView package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Uri.parse("market://details?id=com.google.android.webview"),
                shadowOf(a).getNextStartedActivity().getData());

        // The dialogs are reset, and a second good page brings none, so the activity asks only
        // once.
        ShadowDialog.reset();
        client.onPageFinished(web, WebRules.START_URL);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
