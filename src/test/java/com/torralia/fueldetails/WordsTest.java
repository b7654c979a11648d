/*
 * Job 13 through job 3: the offline screen speaks the language of the NEXT_LOCALE cookie and lists
 * the same message in the other languages; an unknown language gives the regular text.
 */
package com.torralia.fueldetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric tests of the offline screen's language, driven through MainActivity started by Host
 * with a NEXT_LOCALE cookie and a failed page load.
 */
@RunWith(RobolectricTestRunner.class)
public class WordsTest {

    /**
     * Replaced by each goOffline call, so every test starts from a fresh activity.
     */
    private MainActivity a;

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Builds a string resource name at run time, such as retry_hi, so expectations come from the
     * app's resources rather than copied text; an unknown name fails the lookup.
     */
    private String word(String name) {
        return a.getString(a.getResources().getIdentifier(name, "string", a.getPackageName()));
    }

    /**
     * The cookie is set on WebRules.ORIGIN before the error so the offline screen can read it; the
     * active network is cleared and a host-lookup error is sent for ORIGIN/trips.
     */
    private void goOffline(String locale) {
        a = Host.start(null).get();
        CookieManager.getInstance().setCookie(WebRules.ORIGIN, "NEXT_LOCALE=" + locale);
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WebView web = Host.web(a);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onReceivedError(web, Host.request(WebRules.ORIGIN + "/trips", true), Host.error(WebViewClient.ERROR_HOST_LOOKUP));
    }

    @Test
    public void offlineScreenSpeaksTheCookiesLanguageAboveTheOthers() {
        goOffline("hi");
        assertEquals("आप ऑफ़लाइन हैं", text(R.id.fd_off_title));
        assertEquals(word("offline_body_hi"), text(R.id.fd_off_body));
        assertEquals(word("offline_note_hi"), text(R.id.fd_off_note));
        assertEquals(word("retry_hi"), text(R.id.fd_off_retry));
        String others = text(R.id.fd_off_others);
        // Each of the three other languages must show its title, body and retry text inside the
        // single others view.
        for (String lang : new String[] { "regular", "en", "pa" }) {
            for (String key : new String[] { "offline_title_", "offline_body_", "retry_" }) {
                assertTrue(key + lang, others.contains(word(key + lang)));
            }
        }
        // The cookie's own language is shown above, so its title must not repeat in the list.
        assertFalse(others.contains(word("offline_title_hi")));
    }

    @Test
    public void unknownLanguageGivesTheRegularText() {
        // No resources with a fr suffix are used here, so the screen falls back to the regular
        // strings.
        goOffline("fr");
        assertEquals("You are offline", text(R.id.fd_off_title));
        assertEquals(word("retry_regular"), text(R.id.fd_off_retry));
    }
}
