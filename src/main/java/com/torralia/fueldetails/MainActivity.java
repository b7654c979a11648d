/*
 * Hosts the app's pages in the Capacitor bridge WebView and keeps that view on them. onCreate sets
 * up the view with harden, installs MainClient, Chrome, the download listener and the page message
 * bridge, adds the overlay views, then loads a restored or default app page. Both WebView clients
 * sort every navigation through WebRules.classify, sending external links to openExternal and
 * marketing URLs back to the dashboard. Main-frame failures go through failed into the offline
 * overlay, which retry or a validated network clears. Back presses go to the popup, then the
 * overlays, then the page script, then history, and last a two-press exit.
 */
package com.torralia.fueldetails;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView, dialog and lifecycle callbacks read and write these fields on the main thread; the
 * network callback reaches them only by posting through ui.
 */
public class MainActivity extends BridgeActivity {

	/**
	 * JavaScript object name that addWebMessageListener exposes to pages matching APP_ORIGIN_RULE.
	 */
	private static final String BRIDGE_NAME = "FuelDetailsNative";
	/**
	 * Origin rule shared by the message listener and the document-start script, so pages from
	 * other origins get neither.
	 */
	private static final Set<String> APP_ORIGIN_RULE = Collections.singleton(WebRules.ORIGIN);
	/**
	 * Main-frame HTTP statuses on app URLs that onReceivedHttpError reports as a server failure;
	 * any other status leaves the page counted as loaded.
	 */
	private static final int[] SERVER_DOWN = {
		502, 503, 504, 520, 521, 522, 523, 524, 530
	};

	/**
	 * Bundle key under which onSaveInstanceState keeps the page to reopen after recreation.
	 */
	private static final String STATE_URL = "fd.url";

	/**
	 * Main-thread handler for deferred work: the dashboard redirect, the launch-screen timeout and
	 * network-triggered retries.
	 */
	private final Handler ui = new Handler(Looper.getMainLooper());

	/**
	 * Bridge WebView, set in onCreate; it stays null when the bridge was not created, which
	 * onSaveInstanceState checks.
	 */
	private WebView web;
	private Chrome chrome;
	private FileChooser chooser;
	private FileSaver saver;
	/**
	 * User agent of the bridge WebView before harden runs; harden sets it on every popup so they
	 * send the same one.
	 */
	private String userAgent;

	/**
	 * The one open popup WebView, or null; closePopup clears this before destroying the view, so
	 * callbacks fired during teardown see no popup.
	 */
	private WebView popup;
	/**
	 * Overlay from fd_popup; popupBody parents the popup WebView and popupTitle shows the title
	 * from onReceivedTitle.
	 */
	private View popupFrame;
	private FrameLayout popupBody;
	private TextView popupTitle;

	/**
	 * Microphone request waiting on the system permission dialog; onMicAnswer takes it, and a
	 * newer request denies the older one first.
	 */
	private PermissionRequest pendingMic;
	private ActivityResultLauncher<String> micPermission;
	private ActivityResultLauncher<String> storagePermission;

	/**
	 * Thin bar along the top of the root view, driven only by the main WebView's progress.
	 */
	private ProgressBar progress;

	// Set when the page bridge can't be installed; the user is asked to update WebView.
	private boolean bridgeMissing;

	// Ignore back presses while the page is still answering the last one.
	private boolean backBusy;

	/**
	 * Script run on back: it returns __fdApp.back()'s answer, or 'none' if that object is absent
	 * or throws. evaluateJavascript delivers the result JSON-encoded, so onBack compares against a
	 * quoted string.
	 */
	private static final String BACK_SCRIPT = "(function(){"
			+ "try{return window.__fdApp?window.__fdApp.back():'none'}"
			+ "catch(e){return 'none'}"
			+ "})()";
	/**
	 * Elapsed-realtime of the last accepted print request, for the debounce in print.
	 */
	private long lastPrintAt;

	/**
	 * Upper bound on a bridge message's character length; longer messages are dropped before JSON
	 * parsing.
	 */
	private static final int MAX_BRIDGE_MESSAGE = 60_000_000;

	/**
	 * Overlays added by buildOverlays; launchView stays up until the first good app page, an
	 * offline screen or the 30 second timeout.
	 */
	private View offlineView;
	private View launchView;

	// SSL errors only count as a failure for the page currently starting.
	private String loadingUrl;
	/**
	 * URL and method of the main-frame load that last failed, passed to WebRules.retryUrl together
	 * with lastGoodUrl on retry.
	 */
	private String failedUrl;
	private String failedMethod;
	/**
	 * Last app URL that finished without failing; used for retry, for back from the offline screen
	 * and as saved state when the current page is not an app page.
	 */
	private String lastGoodUrl;
	/**
	 * Set by failed and cleared by onPageStarted, so onPageFinished doesn't count an error page as
	 * a good load.
	 */
	private boolean pageFailed;
	// What it tells us produces two quite different messages.
	private boolean offlineIsServer;

	/**
	 * Kept so onDestroy can unregister it; null if there was no ConnectivityManager or
	 * registration threw.
	 */
	private ConnectivityManager.NetworkCallback networkCallback;

	/**
	 * Time of the back press that showed the exit hint.
	 */
	private long lastBackAt;
	/**
	 * True until the first good app page finishes; then the WebView history before it is cleared
	 * once.
	 */
	private boolean clearHistoryPending = true;

	/**
	 * Shared by the main view and popups: app URLs go to saver.fromUrl with the common user agent,
	 * and anything else is reported through saver.failed.
	 */
	private final DownloadListener downloads = (url, agent, disposition, mime, length) -> {
		if (WebRules.isAppUrl(url)) {
			saver.fromUrl(url, disposition, null, userAgent);
		} else {
			saver.failed();
		}
		// A popup that existed only to start this download has served its purpose.
		if (popup != null && popup.copyBackForwardList().getSize() == 0) {
			closePopup();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must be installed before super.onCreate.
		SplashScreen.installSplashScreen(this);

		super.onCreate(savedInstanceState);
		// With no bridge there is no WebView, so setup stops here and every later field stays
		// null.
		if (bridge == null) return;

		// The launchers must be registered during onCreate, before the activity starts; storage
		// answers go to saver and microphone answers to onMicAnswer.
		chooser = new FileChooser(this);
		saver = new FileSaver(this);
		storagePermission = registerForActivityResult(
				new ActivityResultContracts.RequestPermission(), saver::onStoragePermission);
		micPermission = registerForActivityResult(
				new ActivityResultContracts.RequestPermission(), this::onMicAnswer);

		// Lets the layout extend behind the system bars.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

		web = bridge.getWebView();
		// Read before harden() so popups get the same user agent.
		userAgent = web.getSettings().getUserAgentString();
		harden(web);

		// Client, chrome client and download listener are all set before the first loadUrl, so the
		// initial navigation is filtered too.
		bridge.setWebViewClient(new MainClient(bridge));
		chrome = new Chrome();
		web.setWebChromeClient(chrome);
		web.setDownloadListener(downloads);
		installPageBridge(web);

		buildOverlays();
		listenForNetwork();

		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				onBack();
			}
		});

		saver.cleanUp();

		// Restore the last app page, but never a marketing page or a foreign one.
		String wanted = savedInstanceState != null ? savedInstanceState.getString(STATE_URL) : null;
		if (!WebRules.isAppUrl(wanted) || WebRules.isMarketingUrl(wanted)) {
			wanted = WebRules.START_URL;
		}
		web.loadUrl(wanted);

		// Don't leave the launch screen up forever if the page never finishes.
		ui.postDelayed(this::hideLaunch, 30000);
	}

	/**
	 * Called for the bridge view and again for each popup, since these settings belong to each
	 * WebView instance; the cookie manager and the debugging switch are process-wide, so repeating
	 * them only rewrites the same values.
	 */
	private void harden(WebView wv) {
		WebSettings s = wv.getSettings();
		s.setJavaScriptEnabled(true);
		s.setDomStorageEnabled(true);

		s.setAllowFileAccess(false);
		s.setAllowContentAccess(false);
		s.setAllowFileAccessFromFileURLs(false);
		s.setAllowUniversalAccessFromFileURLs(false);

		s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

		s.setGeolocationEnabled(false);
		// Popups only open on a user gesture.
		s.setJavaScriptCanOpenWindowsAutomatically(false);
		// With multiple windows on, window.open and targeted links reach Chrome.onCreateWindow
		// instead of loading in place.
		s.setSupportMultipleWindows(true);
		s.setMediaPlaybackRequiresUserGesture(true);
		s.setBuiltInZoomControls(false);
		s.setDisplayZoomControls(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			s.setSafeBrowsingEnabled(true);
		}
		if (userAgent != null) {
			s.setUserAgentString(userAgent);
		}

		CookieManager cm = CookieManager.getInstance();
		cm.setAcceptCookie(true);
		cm.setAcceptThirdPartyCookies(wv, false);

		// Process-wide switch, so it also covers every popup WebView.
		WebView.setWebContentsDebuggingEnabled(false);
	}

	/**
	 * Adds the message listener and the document-start shim for APP_ORIGIN_RULE; if a feature is
	 * absent or either call fails, bridgeMissing is set and onPageFinished shows the update dialog
	 * once.
	 */
	private void installPageBridge(WebView wv) {
		// Old WebViews lack these; the user is asked to update once a page loads.
		if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) ||
			!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
			bridgeMissing = true;
			return;
		}

		try {
			WebViewCompat.addWebMessageListener(wv, BRIDGE_NAME, APP_ORIGIN_RULE,
					(view, message, source, isMain, reply) ->
							onBridgeMessage(view, message, source, isMain));
			String shim = readRaw(R.raw.fd_shim);
			WebViewCompat.addDocumentStartJavaScript(wv, shim, APP_ORIGIN_RULE);
		} catch (RuntimeException | IOException e) {
			bridgeMissing = true;
		}
	}

	/**
	 * Reads the whole raw resource into memory in 8 KB chunks and decodes it as UTF-8; the loop
	 * ends when read returns -1 at end of stream.
	 */
	private String readRaw(int id) throws IOException {
		try (InputStream in = getResources().openRawResource(id)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Acts only on messages from the main frame of the bridge view or the current popup, sent from
	 * an app origin, with the view still on an app URL; it then parses JSON and dispatches on
	 * field t.
	 */
	private void onBridgeMessage(WebView view, WebMessageCompat message, Uri source, boolean isMainFrame) {
		if (!isMainFrame) return;
		if (view != web && view != popup) return;
		if (source == null || !WebRules.isAppOrigin(source.toString())) return;
		// The page has to be ours when the message lands, not only when it was sent.
		if (!WebRules.isAppUrl(view.getUrl())) return;

		String data = message.getData();
		if (data == null) return;
		if (data.length() > MAX_BRIDGE_MESSAGE) return;

		JSONObject msg;
		try {
			msg = new JSONObject(data);
		} catch (JSONException e) {
			return;
		}
		// Unknown or missing t values match no case and are ignored; optString gives an empty
		// string for absent fields, except data, which defaults to null here.
		switch (msg.optString("t")) {
		case "save":
			saver.fromBase64(msg.optString("data", null),
					msg.optString("name"), msg.optString("mime"));
			break;
		case "save-failed":
			saver.failed();
			break;
		case "print": {
			// Prints the view that sent the message, so a popup prints its own content.
			print(view, msg.optString("title"), msg.optBoolean("landscape"), msg.optBoolean("a4"));
			break;
		}
		case "download": {
			String url = msg.optString("url");
			// A download for a non-app URL is dropped without calling saver.failed.
			if (WebRules.isAppUrl(url)) {
				saver.fromUrl(url, null, msg.optString("name"), userAgent);
			}
			break;
		}
		}
	}

	/**
	 * Starts a URL in another app: intent: URIs are parsed and stripped of component, selector and
	 * flags, and any other scheme becomes ACTION_VIEW. CATEGORY_BROWSABLE limits targets to
	 * activities that accept browsable links.
	 */
	private void openExternal(String url) {
		Intent it;
		String fallback = null;
		try {
			// Case-insensitive prefix test, so INTENT: or Intent: also parse as intent URIs.
			if (url.regionMatches(true, 0, "intent:", 0, 7)) {
				it = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				// We choose what this starts, not the page.
				it.setComponent(null);
				it.setSelector(null);
				// Drop any flags the page asked for.
				it.setFlags(0);
				// Only tried when nothing can handle the intent.
				fallback = it.getStringExtra("browser_fallback_url");
			} else {
				it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			}
		} catch (Exception e) {
			toast("no_app_link");
			return;
		}
		it.addCategory(Intent.CATEGORY_BROWSABLE);
		// A link never gets to start this app itself.
		if (!getPackageName().equals(it.getPackage())) {
			// Example: an intent: URI naming this app's package is dropped without a toast.
			try {
				startActivity(it);
			} catch (ActivityNotFoundException | SecurityException e) {
				// The fallback is followed only for https URLs and goes through openExternal again
				// as a plain ACTION_VIEW; if that fails too, the toast shows.
				if (fallback != null && fallback.startsWith("https://")) {
					openExternal(fallback);
					return;
				}
				toast("no_app_link");
			}
		}
	}

	/**
	 * Posted to ui, so the dashboard load starts after the calling navigation callback has
	 * returned.
	 */
	private void goStart(WebView wv) {
		ui.post(() -> wv.loadUrl(WebRules.START_URL));
	}

	// Answers the microphone request the page left waiting.
	private void onMicAnswer(boolean granted) {
		PermissionRequest req = pendingMic;
		pendingMic = null;
		// A null here means the request was already answered or replaced, so a late permission
		// result does nothing.
		if (req == null) return;
		if (granted) {
			req.grant(req.getResources());
		} else {
			req.deny();
		}
	}

	/**
	 * The answer arrives at saver.onStoragePermission through the launcher registered in onCreate.
	 */
	void askStoragePermission() {
		storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Does nothing without a popup, so callers may call it unconditionally; otherwise it clears
	 * popup, then detaches, stops and destroys the view and hides the frame.
	 */
	private void closePopup() {
		if (popup == null) return;
		WebView wv = popup;
		popup = null;
		popupBody.removeView(wv);
		wv.stopLoading();
		wv.destroy();
		popupFrame.setVisibility(View.GONE);
	}

	private void print(WebView wv, String title, boolean landscape, boolean a4) {
		// Ignore repeated requests within 1.5 seconds.
		long now = SystemClock.elapsedRealtime();
		if (now - lastPrintAt < 1500) return;
		lastPrintAt = now;

		try {
			PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
			// A null or blank title falls back to a fixed job name; the cleaned name serves as
			// both the job name and the adapter's document name.
			String name = WebRules.cleanFileName(title == null || title.trim().isEmpty() ? "Fuel Details" : title, null);
			PrintAttributes.Builder att = new PrintAttributes.Builder();
			// With neither flag, no media size is set and the print dialog chooses; landscape
			// alone also selects A4, e.g. landscape=true, a4=false gives A4 landscape.
			if (a4 || landscape) {
				PrintAttributes.MediaSize size = PrintAttributes.MediaSize.ISO_A4;
				att.setMediaSize(landscape ? size.asLandscape() : size.asPortrait());
			}
			pm.print(name, wv.createPrintDocumentAdapter(name), att.build());
		} catch (RuntimeException e) {
			toast("print_failed");
		}
	}

	/**
	 * Adds views to the WebView's parent in the order progress, popup, offline, launch; later
	 * children draw above earlier ones, so the launch screen covers everything and the offline
	 * view covers the popup.
	 */
	private void buildOverlays() {
		ViewGroup root = (ViewGroup) web.getParent();

		progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		progress.setMax(100);
		progress.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.fd_teal)));
		progress.setVisibility(View.GONE);
		CoordinatorLayout.LayoutParams lp =
				new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(4));
		lp.gravity = Gravity.TOP;
		root.addView(progress, lp);

		popupFrame = getLayoutInflater().inflate(R.layout.fd_popup, root, false);
		root.addView(popupFrame);
		popupBody = popupFrame.findViewById(R.id.fd_popup_body);
		popupTitle = popupFrame.findViewById(R.id.fd_popup_title);
		Button closeBtn = popupFrame.findViewById(R.id.fd_popup_close);
		closeBtn.setText("✕  " + w("close"));
		closeBtn.setOnClickListener(v -> closePopup());

		offlineView = getLayoutInflater().inflate(R.layout.fd_offline, root, false);
		root.addView(offlineView);
		offlineView.findViewById(R.id.fd_off_retry).setOnClickListener(v -> retry());

		launchView = getLayoutInflater().inflate(R.layout.fd_launch, root, false);
		root.addView(launchView);
		((TextView) launchView.findViewById(R.id.fd_launch_text)).setText(w("loading"));
	}

	/**
	 * Converts dp to pixels with rounding; e.g. 4 dp at density 2.75 gives 11 px.
	 */
	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	private void hideLaunch() {
		if (launchView != null) launchView.setVisibility(View.GONE);
	}

	/**
	 * Records the failed load for retry and chooses the message: looksOffline true shows the
	 * offline text, false the server text.
	 */
	private void failed(String url, String method, boolean looksOffline) {
		pageFailed = true;
		failedUrl = url;
		failedMethod = method;
		offlineIsServer = !looksOffline;
		showOffline();
	}

	/**
	 * Fills the overlay in Words.language() from Words, then lists the title, body and retry label
	 * in every other language of Words.LANGS. It also hides the launch screen, which would
	 * otherwise cover the overlay.
	 */
	private void showOffline() {
		if (offlineView == null) return;

		String lang = Words.language();
		String title = offlineIsServer ? "server_title" : "offline_title";
		String body = offlineIsServer ? "server_body" : "offline_body";

		((TextView) offlineView.findViewById(R.id.fd_off_title)).setText(Words.get(this, title, lang));
		((TextView) offlineView.findViewById(R.id.fd_off_body)).setText(Words.get(this, body, lang));
		((TextView) offlineView.findViewById(R.id.fd_off_note)).setText(Words.get(this, "offline_note", lang));
		((Button) offlineView.findViewById(R.id.fd_off_retry)).setText(Words.get(this, "retry", lang));

		// The same message in every other language, below ours.
		SpannableStringBuilder others = new SpannableStringBuilder();
		for (String L : Words.LANGS) {
			if (L.equals(lang)) continue;
			int start = others.length();
			others.append(Words.get(this, title, L));
			// The spans cover only the title just appended, and EXCLUSIVE_EXCLUSIVE keeps them
			// from spreading over text appended later.
			others.setSpan(new StyleSpan(Typeface.BOLD), start, others.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			others.setSpan(new RelativeSizeSpan(1.1f), start, others.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			others.append("\n").append(Words.get(this, body, L))
					.append("\n").append(Words.get(this, "retry", L)).append(" ↑\n\n");
		}
		((TextView) offlineView.findViewById(R.id.fd_off_others)).setText(others);

		offlineView.setVisibility(View.VISIBLE);
		hideLaunch();
	}

	private void hideOffline() {
		if (offlineView != null) offlineView.setVisibility(View.GONE);
	}

	private boolean offlineShown() {
		return offlineView != null && offlineView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Hides the overlay before loading; if this load also fails, the error callbacks show it
	 * again.
	 */
	private void retry() {
		hideOffline();
		web.loadUrl(WebRules.retryUrl(failedUrl, failedMethod, lastGoodUrl));
	}

	/**
	 * True only when the active network has both INTERNET and VALIDATED; with no
	 * ConnectivityManager it returns true, so failures then show the server message.
	 */
	private boolean networkUp() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (cm == null) return true;

		Network active = cm.getActiveNetwork();
		NetworkCapabilities caps = active == null ? null : cm.getNetworkCapabilities(active);
		return caps != null
				&& caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				&& caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
	}

	private void listenForNetwork() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (cm == null) return;

		networkCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities caps) {
				// Validated, because INTERNET by itself is true of plenty of
				// networks that don't actually work.
				if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return;
				// The callback doesn't run on the main thread, so the check and the retry are
				// posted to ui; only the offline message retries by itself, and a server failure
				// waits for the user.
				ui.post(() -> {
					if (offlineShown() && !offlineIsServer) retry();
				});
			}
		};
		try {
			cm.registerDefaultNetworkCallback(networkCallback);
		} catch (RuntimeException e) {
			// This is not worth failing at.
			networkCallback = null;
		}
	}

	/**
	 * Update opens the store page for the WebView package through openExternal, which shows the
	 * no_app_link toast if nothing handles it.
	 */
	private void askToUpdateWebView() {
		new AlertDialog.Builder(this)
				.setMessage(w("webview_old"))
				.setPositiveButton(w("update"), (d, which) ->
						openExternal("market://details?id=com.google.android.webview"))
				.setNegativeButton(w("ok"), null)
				.show();
	}

	private void onBack() {
		if (popup != null) {
			if (popup.canGoBack()) {
				popup.goBack();
				return;
			}
			closePopup();
			return;
		}

		// While an overlay is up, back leaves the offline screen only when there is a good page
		// and history to return to; otherwise, or on the launch screen, it counts toward exiting.
		if (offlineShown() || launchView.getVisibility() == View.VISIBLE) {
			if (offlineShown() && web.canGoBack() && lastGoodUrl != null) {
				hideOffline();
				web.goBack();
				return;
			}
			confirmExit();
			return;
		}

		// Non-app pages skip the page script and go straight to history.
		if (!WebRules.isAppUrl(web.getUrl())) {
			historyBack();
			return;
		}

		// The page gets first say; any answer but "escaped" falls back to history.
		if (backBusy) return;
		backBusy = true;
		web.evaluateJavascript(BACK_SCRIPT, value -> {
			backBusy = false;
			// Example: a page answering 'escaped' arrives as the JSON string "escaped" and takes
			// the press; 'none', null or any other value goes to historyBack.
			if (!"\"escaped\"".equals(value)) historyBack();
		});
	}

	/**
	 * At a URL that WebRules.isRootUrl accepts, back doesn't walk history and counts toward
	 * exiting instead.
	 */
	private void historyBack() {
		if (!WebRules.isRootUrl(web.getUrl()) && web.canGoBack()) {
			web.goBack();
			return;
		}
		confirmExit();
	}

	/**
	 * First press shows the hint and records the time; e.g. a second press 1.8 s later finishes,
	 * one 3 s later only shows the hint again.
	 */
	private void confirmExit() {
		long now = SystemClock.elapsedRealtime();
		if (now - lastBackAt < 2500) {
			finish();
			return;
		}
		lastBackAt = now;
		toast("exit_hint");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Write cookies now in case this process is killed in the background.
		CookieManager.getInstance().flush();
	}

	/**
	 * Saves the current page if it is an app URL, otherwise lastGoodUrl; onCreate checks the value
	 * again before loading it.
	 */
	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		if (web != null && WebRules.isAppUrl(web.getUrl())) {
			out.putString(STATE_URL, web.getUrl());
		} else if (lastGoodUrl != null) {
			out.putString(STATE_URL, lastGoodUrl);
		}
	}

	/**
	 * Unregisters the network callback and destroys any popup before the bridge's own teardown in
	 * super.
	 */
	@Override
	public void onDestroy() {
		if (networkCallback != null) {
			try {
				((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
						.unregisterNetworkCallback(networkCallback);
			} catch (RuntimeException ignored) {
			}
		}
		if (popup != null) {
			closePopup();
		}
		super.onDestroy();
	}

	/**
	 * Looks up key through Words.get with this activity as context.
	 */
	String w(String key) {
		return Words.get(this, key);
	}

	void toast(String key) {
		Toast.makeText(this, w(key), Toast.LENGTH_SHORT).show();
	}

	/**
	 * The page-lifecycle and error overrides call super first, so the Capacitor bridge still sees
	 * those events.
	 */
	private final class MainClient extends BridgeWebViewClient {
		MainClient(Bridge bridge) {
			super(bridge);
		}

		/**
		 * Returning false lets the WebView load APP URLs itself; every other class is consumed,
		 * with marketing URLs replaced by the dashboard, external ones handed to openExternal, and
		 * any other class blocked without notice.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull WebResourceRequest req) {
			String url = req.getUrl().toString();
			switch (WebRules.classify(url, req.isForMainFrame())) {
			case APP:
				return false;
			case MARKETING:
				goStart(view);
				return true;
			case EXTERNAL:
				openExternal(url);
				return true;
			default:
				return true;
			}
		}

		// Catches loads that never pass through shouldOverrideUrlLoading.
		@Override
		public void onPageStarted(WebView view, String url, Bitmap icon) {
			super.onPageStarted(view, url, icon);
			// Reset on every load, so an earlier page's failure doesn't suppress this page's
			// finish.
			pageFailed = false;
			loadingUrl = url;
			if (WebRules.isMarketingUrl(url)) {
				view.stopLoading();
				goStart(view);
			}
		}

		// History rewritten in place never starts a page, and
		// that is the other door it comes in by.
		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			super.doUpdateVisitedHistory(view, url, isReload);
			if (WebRules.isMarketingUrl(url)) goStart(view);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			CookieManager.getInstance().flush();
			// Non-app pages and failed loads leave lastGoodUrl and the overlays untouched.
			if (!WebRules.isAppUrl(url) || pageFailed) return;
			lastGoodUrl = url;
			// Forget what came before the first good page.
			if (clearHistoryPending) {
				view.clearHistory();
				clearHistoryPending = false;
			}
			hideOffline();
			hideLaunch();

			// The flag is cleared first, so the dialog shows at most once per activity instance,
			// and only after a good app page.
			if (bridgeMissing) {
				bridgeMissing = false;
				askToUpdateWebView();
			}
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
			super.onReceivedError(view, req, error);
			// Subresource failures and non-app pages never show the offline screen.
			if (!req.isForMainFrame()) return;
			String url = req.getUrl().toString();
			if (!WebRules.isAppUrl(url)) return;
			// These are not connection or server problems.
			switch (error.getErrorCode()) {
			case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
			case WebViewClient.ERROR_BAD_URL:
			case WebViewClient.ERROR_UNSAFE_RESOURCE:
			case WebViewClient.ERROR_FILE:
			case WebViewClient.ERROR_FILE_NOT_FOUND:
				return;
			}
			// networkUp picks the message: with no validated network it reads as offline,
			// otherwise as a server failure.
			failed(url, req.getMethod(), !networkUp());
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse res) {
			super.onReceivedHttpError(view, req, res);
			if (!req.isForMainFrame() || !WebRules.isAppUrl(req.getUrl().toString())) return;
			int status = res.getStatusCode();
			for (int code : SERVER_DOWN) {
				if (code == status) {
					failed(req.getUrl().toString(), req.getMethod(), false);
					return;
				}
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Every certificate error is refused; only one for the page currently starting also
			// shows the overlay, recorded as a GET.
			handler.cancel();
			if (!WebRules.isAppUrl(error.getUrl()) || !error.getUrl().equals(loadingUrl)) return;
			failed(error.getUrl(), "GET", !networkUp());
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			// Reloading a page that was posted never sends the form data again.
			dontResend.sendToTarget();
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Recreating the activity builds a fresh bridge WebView, and the saved STATE_URL
			// brings the user back to the app page; returning true keeps the process alive.
			recreate();
			return true;
		}
	}

	/**
	 * Popups stay on app pages; any other navigation is blocked, with external links handed to
	 * openExternal first.
	 */
	private final class PopupClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull WebResourceRequest req) {
			String url = req.getUrl().toString();
			WebRules.Nav where = WebRules.classify(url, req.isForMainFrame());
			if (where == WebRules.Nav.APP) return false;
			if (where == WebRules.Nav.EXTERNAL) openExternal(url);
			// A main-frame navigation away from app pages before the popup has any history closes
			// it; with history, the popup stays on its current page.
			if (req.isForMainFrame() && view.copyBackForwardList().getSize() == 0) {
				closePopup();
			}
			return true;
		}

		// Catches loads that never pass through shouldOverrideUrlLoading.
		@Override
		public void onPageStarted(WebView view, String url, Bitmap icon) {
			super.onPageStarted(view, url, icon);
			// about:blank is let through, since a new window may start on it before its first real
			// load.
			if (WebRules.classify(url, true) == WebRules.Nav.APP || "about:blank".equals(url)) return;
			view.stopLoading();
			if (WebRules.classify(url, true) == WebRules.Nav.EXTERNAL) {
				openExternal(url);
			}
			// Marketing and other non-external URLs close the popup without opening anything.
			closePopup();
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Popups refuse every certificate error and show no overlay.
			handler.cancel();
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			dontResend.sendToTarget();
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// A crashed popup only takes itself down.
			closePopup();
			return true;
		}
	}

	/**
	 * Shared by the main view and popups, so overrides check which view called where that matters.
	 */
	private final class Chrome extends WebChromeClient {
		@Override
		public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
			// Non-app pages get a null result, which cancels the chooser; returning true says the
			// callback was answered.
			if (!WebRules.isAppUrl(view.getUrl())) {
				callback.onReceiveValue(null);
				return true;
			}
			return chooser.show(callback, params);
		}

		@Override
		public void onPermissionRequest(PermissionRequest request) {
			// Only microphone access, and only for the app itself.
			String origin = request.getOrigin() == null ? null : request.getOrigin().toString();
			// Example: an app origin asking for exactly AUDIO_CAPTURE is granted or prompted,
			// while asking for audio and video together is denied, because the whole array must
			// match.
			if ((WebRules.isAppOrigin(origin) || WebRules.isAppUrl(origin)) &&
					Arrays.equals(request.getResources(), new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE})) {
				if (ContextCompat.checkSelfPermission(MainActivity.this,
						Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
					request.grant(request.getResources());
					return;
				}
				// An older request still waiting is denied rather than left hanging.
				if (pendingMic != null) pendingMic.deny();
				pendingMic = request;
				micPermission.launch(Manifest.permission.RECORD_AUDIO);
				return;
			}
			request.deny();
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
			// Geolocation is always refused, and the refusal isn't retained.
			cb.invoke(origin, false, false);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// After finish, no dialog is shown and the script's alert returns at once.
			if (isFinishing()) {
				result.cancel();
				return true;
			}
			new AlertDialog.Builder(MainActivity.this)
					.setMessage(message)
					.setPositiveButton(w("ok"), (d, which) -> result.confirm())
					.setOnCancelListener(d -> result.cancel())
					.show();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			if (isFinishing()) {
				result.cancel();
				return true;
			}
			new AlertDialog.Builder(MainActivity.this)
					.setMessage(message)
					.setPositiveButton(w("ok"), (d, which) -> result.confirm())
					.setNegativeButton(w("cancel"), (d, which) -> result.cancel())
					.setOnCancelListener(d -> result.cancel())
					.show();
			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			if (isFinishing()) {
				result.cancel();
				return true;
			}
			EditText input = new EditText(MainActivity.this);
			if (defaultValue != null) input.setText(defaultValue);
			new AlertDialog.Builder(MainActivity.this)
					.setMessage(message)
					.setView(input)
					.setPositiveButton(w("ok"), (d, which) -> result.confirm(input.getText().toString()))
					.setNegativeButton(w("cancel"), (d, which) -> result.cancel())
					.setOnCancelListener(d -> result.cancel())
					.show();
			return true;
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			// Only user-initiated windows from app pages open.
			if (!isUserGesture || !WebRules.isAppUrl(view.getUrl())) return false;

			// Replacing any current popup keeps at most one popup alive.
			closePopup();

			WebView wv = new WebView(MainActivity.this);
			// Fresh instances read the factory settings, so
			// anything set on the first one has to be said again.
			harden(wv);
			wv.setWebViewClient(new PopupClient());
			wv.setWebChromeClient(chrome);
			wv.setDownloadListener(downloads);
			installPageBridge(wv);

			popupBody.addView(wv, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			popup = wv;
			popupTitle.setText("");
			popupFrame.setVisibility(View.VISIBLE);

			((WebView.WebViewTransport) resultMsg.obj).setWebView(wv);
			resultMsg.sendToTarget();
			return true;
		}

		@Override
		public void onCloseWindow(WebView window) {
			// Close requests from any other window are ignored.
			if (window == popup) closePopup();
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Only the main view drives the progress bar.
			if (view != web || progress == null) return;
			progress.setProgress(newProgress);
			// Hidden at 100, so the bar shows only while a load is under way.
			progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			// The main view's titles are ignored; only the popup header shows one.
			if (view != popup || popupTitle == null) return;
			popupTitle.setText(title);
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage m) {
			// Keep page console output out of the log.
			return true;
		}
	}
}
