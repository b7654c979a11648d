/*
 * Answers an <input type=file> on an app page. MainActivity creates it in onCreate, so the activity
 * result launcher is registered before the activity starts, and its Chrome.onShowFileChooser hands
 * show the page's callback. show opens the system picker in a chooser; the picker's answer, the
 * chosen file or files or nothing on cancel, goes back to the callback.
 */
package com.torralia.fueldetails;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

/** One file picker at a time for the page; a newer request answers the older one with null. */
final class FileChooser {

    /** The activity whose result launcher and text this uses. */
    private final ComponentActivity activity;
    /** Starts the picker; its result arrives at onResult. */
    private final ActivityResultLauncher<Intent> picker;
    /** The page's callback waiting on the picker, or null. */
    private ValueCallback<Uri[]> waiting;

    FileChooser(ComponentActivity activity) {
        this.activity = activity;
        picker = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onResult);
    }

    boolean show(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        if (waiting != null) waiting.onReceiveValue(null);
        waiting = callback;
        try {
            picker.launch(Intent.createChooser(params.createIntent(), Words.get(activity, "choose_file")));
        } catch (ActivityNotFoundException e) {
            waiting = null;
            callback.onReceiveValue(null);
            Toast.makeText(activity, Words.get(activity, "no_app_file"), Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /** Cancel, or an answer without data, hands the page null. */
    private void onResult(ActivityResult result) {
        ValueCallback<Uri[]> callback = waiting;
        waiting = null;
        if (callback == null) return;
        Intent data = result.getData();
        Uri[] files = null;
        if (result.getResultCode() == Activity.RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                files = new Uri[clip.getItemCount()];
                for (int i = 0; i < files.length; i++) files[i] = clip.getItemAt(i).getUri();
            } else if (data.getData() != null) {
                files = new Uri[] { data.getData() };
            }
        }
        callback.onReceiveValue(files);
    }
}
