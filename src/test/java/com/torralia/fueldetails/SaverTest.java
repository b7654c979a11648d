/*
 * Jobs 7 and 8: downloads that the WebView starts, and files that the page saves, through the
 * download listener and the page bridge that MainActivity installs.
 */
package com.torralia.fueldetails;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The listed shadows act on androidx.webkit classes only because that package is instrumented,
 * which the page bridge that save() posts through relies on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.Features.class, Host.Compat.class }, instrumentedPackages = "androidx.webkit")
public class SaverTest {

    // A file left in the saved-files cache folder before the activity starts. The save test
    // expects it gone, so startup clears that folder.
    private final File earlier = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fd_saved/old.pdf");
    private MainActivity a;
    private WebView web;

    @Before
    public void start() throws Exception {
        earlier.getParentFile().mkdirs();
        // One byte is enough for the file to exist.
        Files.write(earlier.toPath(), new byte[] { 1 });
        a = Host.start(null).get();
        web = Host.web(a);
    }

    // Builds the page's save message. Null data leaves out the data field entirely, unlike an
    // empty string. The values go in without escaping, so callers pass strings without quotes.
    private void save(String data, String name, String mime) {
        BridgeTest.post(web, WebRules.ORIGIN, true, "{\"t\":\"save\"" + (data == null ? "" : ",\"data\":\"" + data + "\"")
                + ",\"name\":\"" + name + "\",\"mime\":\"" + mime + "\"}");
    }

    @Test
    public void appDownloadsGoToDownloadManagerWithThePagesCookiesAndAgent() {
        // The page passes "Other" as its agent below, but the request must carry this WebView's
        // own agent string.
        String agent = web.getSettings().getUserAgentString();
        CookieManager.getInstance().setCookie(WebRules.ORIGIN, "sid=42");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
        // The filename* form is percent-decoded to "fuel:report.pdf", and the colon is turned into
        // a dash when the name is cleaned.
        shadowOf(web).getDownloadListener().onDownloadStart(WebRules.ORIGIN + "/files/77", "Other",
                "attachment; filename*=UTF-8''fuel%3Areport.pdf", "application/pdf", 10);
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        // Headers come in this order: the cookie stored for the download URL, then the agent.
        assertEquals(List.of(Pair.create("Cookie", "sid=42"), Pair.create("User-Agent", agent)), request.getRequestHeaders());
        // The request saves into the public Downloads folder under the cleaned name.
        assertTrue(request.getDestination().getPath().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/fuel-report.pdf"));
        assertEquals("Downloading…", ShadowToast.getTextOfLatestToast());

        // A download from another host never reaches DownloadManager; the count stays 1 and the
        // failure toast is shown.
        shadowOf(web).getDownloadListener().onDownloadStart("https://other.example/r.pdf", agent, null, "application/pdf", 10);
        assertEquals(1, downloads.getRequestCount());
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedDataGoesToDownloadsAndIsOfferedToOpen() throws Exception {
        assertFalse(earlier.exists());
        // The mime type is lower-cased and its parameter dropped, giving application/pdf and so
        // .pdf. The name "trip:7" becomes "trip-7.pdf".
        save("JVBERi0xLjQK", "trip:7", "Application/PDF; x=y");
        try (Cursor c = a.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null)) {
            // MediaStore must hold a Downloads row for the file, and its content must be the
            // decoded bytes.
            assertTrue(c.moveToFirst());
            assertEquals("trip-7.pdf", c.getString(1));
            try (InputStream in = a.getContentResolver().openInputStream(
                    ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0)))) {
                assertEquals("%PDF-1.4\n", new String(in.readAllBytes(), "UTF-8"));
            }
        }
        // A second copy sits in the cache folder, and the FileProvider URI asserted below points
        // at it.
        assertArrayEquals("%PDF-1.4\n".getBytes("UTF-8"),
                Files.readAllBytes(new File(a.getCacheDir(), "fd_saved/trip-7.pdf").toPath()));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Saved in Downloads:\ntrip-7.pdf",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Open starts ACTION_VIEW with the cleaned type and a FileProvider content URI, not a file
        // path.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(Uri.parse("content://com.torralia.fueldetails.fileprovider/saved/trip-7.pdf"), view.getData());

        // Saving the same name again yields the same provider URI as the first save. The neutral
        // button shares it through a chooser titled "Share".
        save("JVBERi0xLjQK", "trip:7", "application/pdf");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals("Share", share.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(view.getData(), share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM));

        // Nothing on the device can open it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Nothing resolves now, so Open falls back to the "No app can open this file" toast.
        save("JVBERi0=", "report", "application/pdf");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("No app can open this file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyOrBadDataIsNotSaved() {
        // A missing data field and an empty one both give the empty-file toast.
        save(null, "a.txt", "text/plain");
        assertEquals("The file is empty", ShadowToast.getTextOfLatestToast());
        save("", "a.txt", "text/plain");
        assertEquals("The file is empty", ShadowToast.getTextOfLatestToast());
        // A payload that does not decode ends in "Download failed", and no dialog is ever shown.
        save("Q", "a.txt", "text/plain");
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void onAndroid9TheSaveWaitsForTheStoragePermission() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 9 (P) to reach the permission path. It is restored in finally so
        // other tests keep the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            // Denied first, then granted, each on its own new activity.
            for (boolean granted : new boolean[] { false, true }) {
                // One activity a question: the host answers each activity's request once.
                a = Host.start(null).get();
                web = Host.web(a);
                // The permission is asked for before anything is written.
                save("aGk=", "note", "text/plain");
                ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
                assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, asked.requestedPermissions);
                // The result is fed back by hand. Denial ends in the failure toast; a grant writes
                // the file with no toast.
                a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                        new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
                assertEquals(granted ? null : "Download failed", ShadowToast.getTextOfLatestToast());
                // Toasts are cleared so the granted round can expect none.
                ShadowToast.reset();
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Here the file goes straight into the public Downloads folder, not through MediaStore,
        // and text/plain gives it .txt.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "note.txt");
        assertEquals("hi", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // The offer dialog follows a save that was allowed.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
