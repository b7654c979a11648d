/*
 * What the Android host gives the app and Robolectric doesn't, and the ways the tests drive
 * MainActivity as a WebView would. start builds MainActivity through its whole start; WebViewHost
 * gives Capacitor's Bridge a service worker controller; Features and Compat stand for a WebView
 * with the page bridge's features, keeping the listener and scripts that MainActivity installs;
 * Printer and PrintableWebView stand for the print service and the WebView's print adapter.
 */
package com.torralia.fueldetails;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

final class Host {

    private Host() {}

    static ActivityController<MainActivity> start(Bundle saved) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.102";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Each test is a new process with a new data folder; FileProvider keeps its folders for
        // the life of a process.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        return saved == null ? c.setup() : c.setup(saved);
    }

    static WebView web(MainActivity a) {
        return a.getBridge().getWebView();
    }

    /** window.open on the main view, as the WebView asks the chrome client; null when refused. */
    static WebView popup(WebView web, boolean gesture) {
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
        msg.obj = web.new WebViewTransport();
        if (!shadowOf(web).getWebChromeClient().onCreateWindow(web, false, gesture, msg)) return null;
        return ((WebView.WebViewTransport) msg.obj).getWebView();
    }

    /** A navigation as the WebView reports it to a client. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The page shim as the app ships it. */
    static String shim(MainActivity a) {
        try (java.io.InputStream in = a.getResources().openRawResource(R.raw.fd_shim)) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A load failure with the given WebViewClient ERROR_ code. */
    static WebResourceError error(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "error " + code; }
        };
    }

    /** The service worker controller that Capacitor's Bridge sets its client on. */
    @Implements(ServiceWorkerController.class)
    public static class WebViewHost {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    @Implements(WebViewFeature.class)
    public static class Features {
        @Implementation
        protected static boolean isFeatureSupported(String feature) {
            return true;
        }
    }

    @Implements(WebViewCompat.class)
    public static class Compat {
        static final Map<WebView, WebViewCompat.WebMessageListener> listeners = new IdentityHashMap<>();
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected static void addWebMessageListener(WebView view, String name, Set<String> rules,
                WebViewCompat.WebMessageListener listener) {
            if (name.equals("FuelDetailsNative") && rules.equals(Collections.singleton(WebRules.ORIGIN))) {
                listeners.put(view, listener);
            }
        }

        @Implementation
        protected static Object addDocumentStartJavaScript(WebView view, String script, Set<String> rules) {
            scripts.add(rules + " " + script);
            return null;
        }

        @Resetter
        public static void reset() {
            listeners.clear();
            scripts.clear();
        }
    }

    /** A print job as the print service got it: its name, media size and the view it prints. */
    record Job(String name, PrintAttributes.MediaSize size, WebView view) {}

    @Implements(PrintManager.class)
    public static class Printer {
        static final List<Job> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(new Job(name, attributes.getMediaSize(), ((Adapter) adapter).view));
            return null;
        }

        @Resetter
        public static void reset() {
            jobs.clear();
        }
    }

    @Implements(WebView.class)
    public static class PrintableWebView extends ShadowWebView {
        @RealObject WebView real;

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            return new Adapter(real);
        }
    }

    /** What a WebView would print: the view it came from. */
    static final class Adapter extends PrintDocumentAdapter {
        final WebView view;

        Adapter(WebView view) {
            this.view = view;
        }

        @Override
        public void onLayout(PrintAttributes old, PrintAttributes next, android.os.CancellationSignal cancel,
                LayoutResultCallback callback, Bundle extras) {
        }

        @Override
        public void onWrite(PageRange[] pages, android.os.ParcelFileDescriptor out,
                android.os.CancellationSignal cancel, WriteResultCallback callback) {
        }
    }
}
