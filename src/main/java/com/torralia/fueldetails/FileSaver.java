/*
 * Saves what the app pages hand over into the public Downloads folder. fromUrl gives a download of
 * an app URL to DownloadManager with the page's cookies and user agent; fromBase64 decodes data that
 * the page holds, writes it to Downloads (MediaStore on Android 10 and later) and keeps a copy in
 * the cache that FileProvider serves to the saved dialog's Open and Share. Where Android needs the
 * storage permission, the work waits for MainActivity.askStoragePermission's answer.
 */
package com.torralia.fueldetails;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Downloads and saves for MainActivity; every message to the user comes from Words. */
final class FileSaver {

    /**
     * Folder in the cache for the copies that the saved dialog hands out; file_paths.xml shares it
     * and cleanUp empties it.
     */
    private static final String CACHE_DIR = "fd_saved";
    /** Authority of the FileProvider that the manifest declares. */
    private static final String AUTHORITY = "com.torralia.fueldetails.fileprovider";

    /** The activity that asks for the storage permission and shows the toasts and dialog. */
    private final MainActivity activity;
    /** A save or download waiting on the storage permission; onStoragePermission takes it. */
    private Runnable pending;

    FileSaver(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The name is the given one, else the Content-Disposition one, else the URL's last path
     * segment, cleaned.
     */
    void fromUrl(String url, String disposition, String name, String userAgent) {
        String raw = name != null && !name.isEmpty() ? name : WebRules.fileNameFromContentDisposition(disposition);
        if (raw == null) raw = Uri.parse(url).getLastPathSegment();
        String file = WebRules.cleanFileName(raw, null);
        whenAllowed(() -> enqueue(url, file, userAgent));
    }

    private void enqueue(String url, String name, String userAgent) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            if (userAgent != null) request.addRequestHeader("User-Agent", userAgent);
            request.setTitle(name);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            activity.toast("downloading");
        } catch (RuntimeException e) {
            activity.toast("download_failed");
        }
    }

    /** Absent data, or data with no bytes in it, is empty; data that does not decode fails. */
    void fromBase64(String data, String name, String mime) {
        byte[] bytes;
        try {
            bytes = data == null ? new byte[0] : Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            activity.toast("download_failed");
            return;
        }
        if (bytes.length == 0) {
            activity.toast("download_empty");
            return;
        }
        String type = WebRules.cleanMime(mime);
        String file = WebRules.cleanFileName(name, type);
        whenAllowed(() -> save(bytes, file, type));
    }

    /**
     * The cached copy must be written; the public one may fail, and the dialog then says the file
     * is kept in the app.
     */
    private void save(byte[] bytes, String name, String mime) {
        File copy = new File(new File(activity.getCacheDir(), CACHE_DIR), name);
        boolean inDownloads;
        try {
            copy.getParentFile().mkdirs();
            write(new FileOutputStream(copy), bytes);
        } catch (IOException e) {
            activity.toast("download_failed");
            return;
        }
        try {
            toDownloads(bytes, name, mime);
            inDownloads = true;
        } catch (IOException | RuntimeException e) {
            inDownloads = false;
        }
        Uri uri = FileProvider.getUriForFile(activity, AUTHORITY, copy);
        new AlertDialog.Builder(activity)
                .setTitle(activity.w("saved_title"))
                .setMessage(activity.w(inDownloads ? "saved_where" : "saved_app") + "\n" + name)
                .setPositiveButton(activity.w("open"), (d, which) -> open(uri, mime))
                .setNeutralButton(activity.w("share"), (d, which) -> share(uri, mime))
                .setNegativeButton(activity.w("close"), null)
                .show();
    }

    private void toDownloads(byte[] bytes, String name, String mime) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            ContentResolver resolver = activity.getContentResolver();
            Uri item = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (item == null) throw new IOException("no Downloads entry for " + name);
            write(resolver.openOutputStream(item), bytes);
            return;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        // An earlier file of the same name is kept: "(1) report.pdf", "(2) report.pdf" ...
        File out = new File(dir, name);
        for (int i = 1; out.exists(); i++) out = new File(dir, "(" + i + ") " + name);
        write(new FileOutputStream(out), bytes);
    }

    private static void write(OutputStream stream, byte[] bytes) throws IOException {
        if (stream == null) throw new IOException("no stream");
        try (OutputStream out = stream) {
            out.write(bytes);
        }
    }

    private void open(Uri uri, String mime) {
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(view);
        } catch (ActivityNotFoundException e) {
            activity.toast("no_app_file");
        }
    }

    private void share(Uri uri, String mime) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType(mime)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, activity.w("share")));
    }

    /** Android 9 and older need WRITE_EXTERNAL_STORAGE for the public Downloads folder. */
    private void whenAllowed(Runnable job) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            job.run();
            return;
        }
        pending = job;
        activity.askStoragePermission();
    }

    /** The storage permission's answer: the waiting work goes on, or fails. */
    void onStoragePermission(boolean granted) {
        Runnable job = pending;
        pending = null;
        if (job == null) return;
        if (granted) {
            job.run();
        } else {
            activity.toast("download_failed");
        }
    }

    void failed() {
        activity.toast("download_failed");
    }

    /** Deletes the cached copies of earlier runs. */
    void cleanUp() {
        File[] old = new File(activity.getCacheDir(), CACHE_DIR).listFiles();
        if (old == null) return;
        for (File f : old) f.delete();
    }
}
