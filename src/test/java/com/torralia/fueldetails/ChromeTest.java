/*
 * Jobs 5, 9, 11 and 12 through the chrome client that MainActivity installs: popups, file upload,
 * permissions and page dialogs.
 */
package com.torralia.fueldetails;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChromeTest {

    /**
     * The tests call the chrome client's callbacks directly, as the WebView would; start() can run
     * again inside a test, which replaces all three fields.
     */
    private MainActivity a;
    private WebView web;
    private WebChromeClient chrome;

    @Before
    public void start() {
        a = Host.start(null).get();
        web = Host.web(a);
        chrome = shadowOf(web).getWebChromeClient();
    }

    @Test
    public void userGestureOpensOnePopupThatKeepsToAppPages() {
        View frame = a.findViewById(R.id.fd_popup);
        // Without a user gesture, onCreateWindow refuses, so no popup view comes back.
        assertNull(Host.popup(web, false));
        WebView popup = Host.popup(web, true);
        assertEquals(View.VISIBLE, frame.getVisibility());
        // The popup is placed inside the popup body and its frame is shown.
        assertEquals(a.findViewById(R.id.fd_popup_body), popup.getParent());
        chrome.onReceivedTitle(popup, "Receipt 7");
        // Only the popup's own title reaches the popup's title bar; the main view's later title
        // does not overwrite it.
        chrome.onReceivedTitle(web, "Dashboard");
        assertEquals("Receipt 7", ((TextView) a.findViewById(R.id.fd_popup_title)).getText().toString());
        // A main-frame navigation on the app origin stays inside the popup, since it is not
        // overridden.
        assertFalse(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, Host.request(WebRules.ORIGIN + "/r/7", true)));

        // Back walks the popup's history, then closes it.
        shadowOf(popup).setCanGoBack(true);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(popup).getGoBackInvocations());
        shadowOf(popup).setCanGoBack(false);
        // With no history left, Back destroys the popup and hides its frame.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(popup).wasDestroyCalled());
        assertEquals(View.GONE, frame.getVisibility());

        WebView second = Host.popup(web, true);
        a.findViewById(R.id.fd_popup_close).performClick();
        assertTrue(shadowOf(second).wasDestroyCalled());

        WebView third = Host.popup(web, true);
        // Closing the main view leaves the popup alone; only closing the popup itself destroys it.
        chrome.onCloseWindow(web);
        assertFalse(shadowOf(third).wasDestroyCalled());
        chrome.onCloseWindow(third);
        assertTrue(shadowOf(third).wasDestroyCalled());

        WebView fourth = Host.popup(web, true);
        // A link off the app origin is taken from the popup, handed to an outside app as a view of
        // that URL, and the popup is destroyed.
        assertTrue(shadowOf(fourth).getWebViewClient().shouldOverrideUrlLoading(fourth, Host.request("https://other.example/", true)));
        assertEquals(Uri.parse("https://other.example/"), shadowOf(a).getNextStartedActivity().getData());
        assertTrue(shadowOf(fourth).wasDestroyCalled());

        WebView fifth = Host.popup(web, true);
        // A dead render process is reported as handled and the frame is hidden.
        assertTrue(shadowOf(fifth).getWebViewClient().onRenderProcessGone(fifth, null));
        assertEquals(View.GONE, frame.getVisibility());
    }

    /** Stands for the page's file input: it takes any file, and several where asked. */
    private static WebChromeClient.FileChooserParams input() {
        // createIntent gives a multi-select GET_CONTENT intent, which FileChooser wraps in a
        // chooser with its own title.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[] { "*/*" }; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
        };
    }

    @Test
    public void fileInputOnAnAppPageGetsWhatThePickerChose() {
        // Each value handed to the page's callback is added here in order; a null entry is a
        // cancel or a refusal.
        List<Uri[]> answers = new ArrayList<>();
        Uri file = Uri.parse("content://docs/1");
        assertTrue(chrome.onShowFileChooser(web, answers::add, input()));
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        assertEquals("Choose a file", picker.getStringExtra(Intent.EXTRA_TITLE));
        // A single-file answer carries its file as the result's data, so the page gets a
        // one-element array.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] { file }, answers.get(0));

        chrome.onShowFileChooser(web, answers::add, input());
        picker = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent two = new Intent();
        // Several files come back as ClipData, which FileChooser reads before the result's data;
        // two items give two URIs.
        two.setClipData(android.content.ClipData.newRawUri("", file));
        two.getClipData().addItem(new android.content.ClipData.Item(Uri.parse("content://docs/2")));
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, two);
        assertEquals(2, answers.get(1).length);

        chrome.onShowFileChooser(web, answers::add, input());
        // A cancelled picker hands the page null.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));

        web.loadUrl("https://localhost/");
        // On this page the request is still reported as handled, but the page is answered with
        // null at once and no picker starts.
        assertTrue(chrome.onShowFileChooser(web, answers::add, input()));
        assertNull(answers.get(3));
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    /** A page's permission request that remembers its answer. */
    private static final class Ask extends PermissionRequest {
        /**
         * answer stays null until the chrome client decides; grant records "granted" whatever
         * resources it is given.
         */
        final String origin;
        final String[] resources;
        String answer;

        Ask(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return resources; }
        public void grant(String[] granted) { answer = "granted"; }
        public void deny() { answer = "denied"; }
    }

    private void answerMicrophone(boolean granted) {
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, asked.requestedPermissions);
        // Feeds the user's answer back with the same request code, after checking that the
        // activity asked Android for the microphone alone.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
    }

    @Test
    public void onlyTheAppsMicrophoneIsGrantedAndOnlyByTheUser() {
        Ask mic = new Ask(WebRules.ORIGIN + "/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(mic);
        // An app-origin microphone request waits for the system permission, so the page has no
        // answer yet.
        assertNull(mic.answer);
        answerMicrophone(true);
        assertEquals("granted", mic.answer);

        // The host answers each activity's request once.
        start();
        // A fresh activity and chrome client, so this request goes through a new system permission
        // ask; an origin with no trailing slash still counts as the app's.
        Ask again = new Ask(WebRules.ORIGIN, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(again);
        answerMicrophone(false);
        assertEquals("denied", again.answer);

        Ask[] refused = {
            new Ask(WebRules.ORIGIN + "/", PermissionRequest.RESOURCE_VIDEO_CAPTURE),
            new Ask(WebRules.ORIGIN + "/", PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE),
            new Ask("https://other.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE),
        };
        // Camera, microphone with camera, and the microphone for a foreign origin are each denied
        // at once, with no system ask answered.
        for (Ask ask : refused) {
            chrome.onPermissionRequest(ask);
            assertEquals("denied", ask.answer);
        }

        // Both flags start true, so reading false, false proves the callback ran and neither
        // allowed nor kept the location grant.
        boolean[] geolocation = { true, true };
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> {
            geolocation[0] = allow;
            geolocation[1] = retain;
        };
        chrome.onGeolocationPermissionsShowPrompt(WebRules.ORIGIN, callback);
        assertArrayEquals(new boolean[] { false, false }, geolocation);
    }

    private static EditText field(View view) {
        // A depth-first search for the first text field in the dialog's views; it returns null
        // when there is none.
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void pageDialogsAnswerThePageInItsLanguage() {
        // With this locale cookie on the app origin, the dialog buttons are expected in that
        // language rather than English.
        CookieManager.getInstance().setCookie(WebRules.ORIGIN, "NEXT_LOCALE=pa");
        List<String> answers = new ArrayList<>();
        // Records getResult for each answer, plus the entered text for a prompt, so the prompt
        // gives "true 42".
        JsResult.ResultReceiver page = r -> answers.add(r.getResult()
                + (r instanceof JsPromptResult ? " " + ((JsPromptResult) r).getStringResult() : ""));

        // Returning true means the app shows its own dialog and answers the page through the
        // JsResult.
        assertTrue(chrome.onJsAlert(web, WebRules.START_URL, "Saved", new JsResult(page)));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("ਠੀਕ ਹੈ", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        JsResult confirm = new JsResult(page);
        // The negative button cancels the confirm, which is checked through its shadow, since the
        // list holds only the alert's and prompt's answers.
        chrome.onJsConfirm(web, WebRules.START_URL, "Delete trip?", confirm);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        chrome.onJsPrompt(web, WebRules.START_URL, "Litres?", "40", new JsPromptResult(page));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = field(prompt.getWindow().getDecorView());
        // The prompt's field starts with the page's default value, and the user edits it before
        // confirming.
        assertEquals("40", input.getText().toString());
        input.setText("42");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialog button clicks reach their listeners through the main looper's queue, so it runs
        // before the answers are read.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("true", "true 42"), answers);
        assertTrue(shadowOf(confirm).wasCancelled());
    }
}
