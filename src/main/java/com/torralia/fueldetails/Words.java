/*
 * Looks up UI text in the language the web app picked through its NEXT_LOCALE cookie. language
 * reads the WebView cookie for WebRules.ORIGIN, and get builds resource names from a key and that
 * language. Lookup falls back to the regular variant and then to the raw key.
 */
package com.torralia.fueldetails;

import android.content.Context;
import android.webkit.CookieManager;

/** Localized text from string resources named key_language. */
final class Words {

    private Words() {}

    static final String[] LANGS = { "regular", "en", "hi", "pa" };

    /** Next locale from WebView cookies; invalid/unavailable means neutral. */
    static String language() {
        // Any runtime failure while reading cookies yields the neutral language, so text lookup
        // never throws from here.
        try {
            return WebRules.language(
                    CookieManager.getInstance().getCookie(WebRules.ORIGIN));
        } catch (RuntimeException ignored) {
            return "regular";
        }
    }

    static String get(Context context, String key) {
        return get(context, key, language());
    }

    static String get(Context context, String key, String language) {
        // The string resource is found by name at run time, and 0 means it was not found; key
        // "retry" with language "hi" looks up "retry_hi".
        int id = context.getResources().getIdentifier(
                key + "_" + language, "string", context.getPackageName());
        if (id == 0) id = context.getResources().getIdentifier(
                key + "_regular", "string", context.getPackageName());
        if (id == 0) return key; // unknown key - visibly wrong, never a crash
        return context.getString(id);
    }
}
