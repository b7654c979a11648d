/*
 * Jobs 6 and 10: the page bridge that MainActivity installs on a WebView with the features, reached
 * through the listener it adds, and the print requests that come through it.
 */
package com.torralia.fueldetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.print.PrintAttributes;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * Host's shadows make every WebView feature look supported, record the message listener and start
 * scripts that MainActivity installs, and record print jobs with the view each one prints;
 * androidx.webkit is instrumented so its static calls reach these shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.Features.class, Host.Compat.class, Host.Printer.class, Host.PrintableWebView.class },
        instrumentedPackages = "androidx.webkit")
public class BridgeTest {

    private MainActivity a;
    private WebView web;

    @Before
    public void start() {
        // A fresh activity through its full setup with no saved state; the shadows' resetters
        // empty the recorded listeners, scripts and jobs between tests.
        a = Host.start(null).get();
        web = Host.web(a);
    }

    // Delivers json as the page at origin would post it to the listener recorded for that view,
    // and mainFrame marks a top-frame sender. A view with no recorded listener has no entry, so
    // the call throws.
    static void post(WebView view, String origin, boolean mainFrame, String json) {
        Host.Compat.listeners.get(view).onPostMessage(view, new WebMessageCompat(json), Uri.parse(origin), mainFrame, null);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void appPagesReachTheAppOnlyFromTheirOwnMainFrame() {
        // Compat records each start script as its rule set's text, a space, then the script, so
        // this expects the shim limited to the app origin alone.
        assertTrue(Host.Compat.scripts.contains("[" + WebRules.ORIGIN + "] " + Host.shim(a)));
        String save = "{\"t\":\"save\",\"data\":\"aGk=\",\"name\":\"a.txt\",\"mime\":\"text/plain\"}";
        // A foreign origin, a subframe and broken JSON must all be dropped, so no saved dialog
        // shows until the proper post.
        post(web, "https://other.example", true, save);
        post(web, WebRules.ORIGIN, false, save);
        post(web, WebRules.ORIGIN, true, "{\"t\":\"save\",");
        assertNull(ShadowDialog.getLatestDialog());
        post(web, WebRules.ORIGIN, true, save);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        post(web, WebRules.ORIGIN, true, "{\"t\":\"download\",\"url\":\"https://other.example/r.pdf\",\"name\":\"r.pdf\"}");
        assertEquals(0, downloads().getRequestCount());
        // Only a URL on the app origin is queued, and the given name, space included, becomes the
        // download's title.
        post(web, WebRules.ORIGIN, true, "{\"t\":\"download\",\"url\":\"" + WebRules.ORIGIN + "/files/9\",\"name\":\"trip 9.pdf\"}");
        assertEquals(1, downloads().getRequestCount());
        assertEquals("trip 9.pdf", shadowOf(downloads().getRequest(0)).getTitle().toString());

        post(web, WebRules.ORIGIN, true, "{\"t\":\"save-failed\"}");
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void printRequestsPrintTheViewThatAskedOncePerMoment() {
        // The clock moves on before each burst of prints: two identical requests at one moment
        // give one job, while requests two seconds apart print again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        post(web, WebRules.ORIGIN, true, "{\"t\":\"print\",\"title\":\"Trip: 7\",\"landscape\":true}");
        post(web, WebRules.ORIGIN, true, "{\"t\":\"print\",\"title\":\"Trip: 7\",\"landscape\":true}");
        assertEquals(1, Host.Printer.jobs.size());
        Host.Job job = Host.Printer.jobs.get(0);
        // The colon in the title comes out as a dash, and landscape gives A4 turned sideways; the
        // job prints the very view that posted.
        assertEquals("Trip- 7", job.name());
        assertEquals(PrintAttributes.MediaSize.ISO_A4.asLandscape(), job.size());
        assertSame(web, job.view());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        WebView popup = Host.popup(web, true);
        popup.loadUrl(WebRules.ORIGIN + "/receipt/7");
        // The popup can post only because a listener was installed on it too; a blank title falls
        // back to the app's name, and a4 alone gives upright A4.
        post(popup, WebRules.ORIGIN, true, "{\"t\":\"print\",\"title\":\" \",\"a4\":true}");
        job = Host.Printer.jobs.get(1);
        assertEquals("Fuel Details", job.name());
        assertEquals(PrintAttributes.MediaSize.ISO_A4, job.size());
        assertSame(popup, job.view());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        post(web, WebRules.ORIGIN, true, "{\"t\":\"print\",\"title\":\"Trips\"}");
        // With neither a4 nor landscape, the job carries no media size.
        assertNull(Host.Printer.jobs.get(2).size());
    }
}
