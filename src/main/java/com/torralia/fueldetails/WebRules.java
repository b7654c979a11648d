/*
 * Decides how URLs seen by the WebView are treated, and turns untrusted download headers and MIME
 * types into usable file names. startsWithOrigin underlies isAppUrl and isLocalUrl. pathOf builds
 * on isAppUrl and feeds isMarketingUrl and isRootUrl, and classify and retryUrl combine these into
 * navigation and retry decisions. For downloads, fileNameFromContentDisposition pulls a raw name
 * out through param and percentDecode. cleanFileName then strips that name and may add an
 * extension from extensionForMime, which normalizes through cleanMime first. Every method is
 * static and keeps no state, so calls can come in any order.
 */
package com.torralia.fueldetails;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * URL, MIME and file-name rules for the WebView. A URL belongs to the app only
 * when it is exactly ORIGIN or continues with '/', '?' or '#'; lookalike hosts,
 * explicit ports, credentials and embedded spaces are not app URLs.
 */
public final class WebRules {

    /**
     * Every app-URL test compares against this exact string as a prefix, so changing it changes
     * which pages stay inside the WebView.
     */
    public static final String ORIGIN = "https://app-portal.example";
    /**
     * retryUrl falls back to this page when neither candidate URL qualifies.
     */
    public static final String START_URL = ORIGIN + "/dashboard";
    public static final String LOCAL_ORIGIN = "https://localhost";
    /**
     * Counted in code points, not bytes or chars, by the final step of cleanFileName.
     */
    private static final int MAX_NAME = 100;

    private WebRules() {}

    /** Rejects control characters, spaces and backslashes. */
    private static boolean cleanChars(String s) {
        // The test c <= 0x20 covers every ASCII control character plus the space, and 0x7f is DEL.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c <= 0x20 || c == 0x7f || c == '\\') return false;
        }
        return true;
    }

    private static boolean startsWithOrigin(String url, String origin) {
        // Checking characters first means a space or backslash anywhere rejects the URL, even when
        // its prefix matches.
        if (url == null || !cleanChars(url)) return false;
        if (url.equals(origin)) return true;
        // The character right after the prefix must be a separator. For example, ORIGIN + ".other"
        // and ORIGIN + ":8443" fail because '.' and ':' are not in "/?#", and ORIGIN + "@host"
        // fails too. The length check keeps charAt inside the string.
        return url.startsWith(origin) && url.length() != origin.length()
                && "/?#".indexOf(url.charAt(origin.length())) >= 0;
    }

    /** Same origin as ORIGIN, default port only. */
    public static boolean isAppUrl(String url) {
        return startsWithOrigin(url, ORIGIN);
    }

    /** Exactly the ORIGIN and nothing beneath it. */
    public static boolean isAppOrigin(String url) {
        // Only the bare origin, with or without a single trailing slash, matches; any path, query
        // or fragment does not.
        return ORIGIN.equals(url) || (ORIGIN + "/").equals(url);
    }

    /** URLs under LOCAL_ORIGIN. */
    public static boolean isLocalUrl(String url) {
        return startsWithOrigin(url, LOCAL_ORIGIN);
    }

    /** Path without query/fragment, "/" when empty; null for non-app URLs. */
    public static String pathOf(String url) {
        if (!isAppUrl(url)) return null;
        // What follows the origin is empty or starts with '/', '?' or '#', because isAppUrl has
        // just passed.
        String rest = url.substring(ORIGIN.length());
        int cut = rest.length();
        int q = rest.indexOf('?');
        int f = rest.indexOf('#');
        if (q >= 0) cut = Math.min(cut, q);
        if (f >= 0) cut = Math.min(cut, f);
        // Whichever of '?' or '#' comes first ends the path, so "/a#b?c" gives "/a". ORIGIN +
        // "?x=1" leaves an empty path, which is reported as "/".
        rest = rest.substring(0, cut);
        return rest.isEmpty() ? "/" : rest;
    }

    /** The home page and the feature pages. */
    public static boolean isMarketingUrl(String url) {
        String path = pathOf(url);
        if (path == null) return false;
        // Only the exact "/features" or paths below "/features/" match, so "/featuresX" is not a
        // marketing page.
        return path.equals("/") || path.equals("/features") || path.startsWith("/features/");
    }

    /** Stable app roots: never an object id, file route, upload, or export. */
    public static boolean isRootUrl(String url) {
        String path = pathOf(url);
        if (path == null) return false;
        // One trailing slash is dropped so "/login/" counts, while "/" itself is kept. "/login//"
        // becomes "/login/" and still fails.
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return path.equals("/")
                || path.equals("/login")
                || path.equals("/dashboard")
                || path.equals("/change-password")
                || path.equals("/mobile");
    }

    private static String schemeOf(String url) {
        int colon = url.indexOf(':');
        // With no colon, or a colon at index 0, the scheme is "", and classify then blocks the
        // URL.
        if (colon <= 0) return "";
        String scheme = url.substring(0, colon);
        for (int i = 0; i < scheme.length(); i++) {
            char c = scheme.charAt(i);
            boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
            // The first character must be a letter; later ones may also be digits, '+', '-' or
            // '.'. Any other character makes the whole scheme "".
            boolean rest = i > 0 && ((c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.');
            if (!letter && !rest) return "";
        }
        // Lower-casing lets "HTTPS:" and "Tel:" match the lower-case cases in classify.
        return scheme.toLowerCase(Locale.ROOT);
    }

    /**
     * Navigation policy. App URLs stay in the WebView, except marketing pages in
     * the main frame; subframes may only load app URLs or about:blank/srcdoc;
     * main-frame URLs with a listed scheme are external, everything else blocked.
     */
    public static Nav classify(String url, boolean isMainFrame) {
        if (url == null || url.isEmpty()) return Nav.BLOCK;
        // App URLs are settled before any scheme check, so they never reach the external list.
        if (isAppUrl(url)) return isMainFrame && isMarketingUrl(url) ? Nav.MARKETING : Nav.APP;
        if (!isMainFrame) {
            // In subframes, even listed external schemes are blocked rather than handed off.
            return url.equals("about:blank") || url.equals("about:srcdoc") ? Nav.APP : Nav.BLOCK;
        }
        // Local-origin URLs are never handed off as external links.
        if (isLocalUrl(url)) return Nav.BLOCK;
        // Plain http and https links to other hosts count as external. Unlisted schemes such as
        // javascript: or file: fall to BLOCK.
        switch (schemeOf(url)) {
            case "https": case "http": case "mailto": case "tel": case "sms":
            case "smsto": case "whatsapp": case "upi": case "geo":
            case "tg": case "intent": case "market":
                return Nav.EXTERNAL;
            default: return Nav.BLOCK;
        }
    }

    public enum Nav { APP, MARKETING, EXTERNAL, BLOCK }

    /**
     * The failed URL when it was a non-marketing app GET, else the recovered URL
     * when it is a non-marketing app URL, else START_URL.
     */
    public static String retryUrl(String failed, String method, String recovered) {
        // A failed non-GET or marketing URL is not reloaded. For example, a failed POST to ORIGIN
        // + "/login" with a recovered URL of ORIGIN + "/dashboard" returns the dashboard. With
        // both URLs null, isAppUrl is false for each, giving START_URL.
        if ("GET".equalsIgnoreCase(method) && isAppUrl(failed) && !isMarketingUrl(failed))
            return failed;
        if (isAppUrl(recovered) && !isMarketingUrl(recovered)) return recovered;
        return START_URL;
    }

    /** Language from the NEXT_LOCALE cookie; "regular" when missing or unknown. */
    public static String language(String cookieHeader) {
        if (cookieHeader == null) return "regular";
        // The first NEXT_LOCALE entry with an allowed value wins, and an unknown value does not
        // stop the search. For example, "a=1; NEXT_LOCALE=fr; NEXT_LOCALE=hi" gives "hi".
        for (String part : cookieHeader.split(";")) {
            String p = part.trim();
            if (p.startsWith("NEXT_LOCALE=")) {
                String v = p.substring("NEXT_LOCALE=".length()).trim();
                if (v.equals("regular") || v.equals("en") || v.equals("hi") || v.equals("pa")) return v;
            }
        }
        return "regular";
    }

    /** MIME values are untrusted; keep only a type/subtype suitable for control UI. */
    public static String cleanMime(String mime) {
        if (mime == null) return "application/octet-stream";
        int semi = mime.indexOf(';');
        // Parameters after ';' are dropped and case is folded, so "Text/CSV; charset=utf-8"
        // becomes "text/csv".
        String base = (semi >= 0 ? mime.substring(0, semi) : mime).trim().toLowerCase(Locale.ROOT);
        // Anything not shaped exactly as type/subtype, including an empty string, becomes
        // octet-stream, which maps to no extension.
        if (!base.matches("[a-z0-9][a-z0-9.+-]*/[a-z0-9][a-z0-9.+-]*")) return "application/octet-stream";
        return base;
    }

    /** Conservative allowlist; executables and shortcut files never infer extensions. */
    public static String extensionForMime(String mime) {
        // Unlisted types return null, so cleanFileName appends nothing for them.
        switch (cleanMime(mime)) {
            case "application/pdf": return "pdf";
            case "text/plain": return "txt";
            case "text/csv": return "csv";
            case "application/json": return "json";
            case "application/xml": case "text/xml": return "xml";
            case "application/zip": return "zip";
            case "image/png": return "png";
            case "image/jpeg": return "jpg";
            case "image/webp": return "webp";
            case "image/gif": return "gif";
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet": return "xlsx";
            case "application/vnd.ms-excel": return "xls";
            case "application/vnd.openxmlformats-officedocument.wordprocessingml.document": return "docx";
            default: return null;
        }
    }

    static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        // A name with no dot, a leading dot only (".env") or a trailing dot has no extension.
        if (dot <= 0 || dot == name.length() - 1) return null;
        String ext = name.substring(dot + 1);
        // Extensions over 10 characters or with other characters, such as "tar-gz", count as none,
        // so cleanFileName may then append a MIME-based extension.
        if (ext.length() > 10 || !ext.matches("[A-Za-z0-9]+")) return null;
        return ext;
    }

    /** Strips leading and trailing spaces and dots. */
    private static String trimSpacesAndDots(String s) {
        int start = 0;
        int end = s.length();
        while (start < end && (s.charAt(start) == ' ' || s.charAt(start) == '.')) start++;
        while (end > start && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '.')) end--;
        return s.substring(start, end);
    }

    /**
     * File name without path, control, invisible or reserved characters, with an
     * extension from the MIME type when missing, at most MAX_NAME code points.
     */
    public static String cleanFileName(String raw, String mime) {
        if (raw == null) raw = "";
        // Only the last segment after either separator is kept, so "a/b\\c.pdf" becomes "c.pdf".
        int slash = Math.max(raw.lastIndexOf('/'), raw.lastIndexOf('\\'));
        if (slash >= 0) raw = raw.substring(slash + 1);
        StringBuilder out = new StringBuilder();
        // Walking by code point keeps surrogate pairs together, so each character is tested whole.
        for (int i = 0; i < raw.length();) {
            int cp = raw.codePointAt(i);
            i += Character.charCount(cp);
            // Runs of whitespace collapse to one space. Leading whitespace is dropped because
            // nothing has been appended yet.
            if (
                            cp == 0x09 || cp == 0x0A || cp == 0x0B || cp == 0x0C
                            || cp == 0x0D || Character.isSpaceChar(cp)) {
                if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') out.append(' ');
                continue;
            }
            // The remaining C0 and C1 control characters are removed outright rather than
            // replaced.
            if (cp < 0x20 || (cp >= 0x7F && cp < 0xA0)) continue;
            if (invisible(cp)) continue;
            // Reserved characters are replaced by '-' rather than dropped, so "a:b" becomes "a-b".
            if ("<>:\"|?*".indexOf(cp) >= 0) out.append('-');
            else out.appendCodePoint(cp);
        }
        // Trimming here means the result never starts with a dot, and never ends with a dot or
        // space.
        String name = trimSpacesAndDots(out.toString());
        if (name.isEmpty()) name = "download";

        String typedExt = extensionForMime(mime);
        String current = extensionOf(name);
        // An existing valid extension is kept even if it disagrees with the MIME type. So "report"
        // with application/pdf becomes "report.pdf", while "report.txt" stays as it is.
        if (typedExt != null && current == null) name = name + "." + typedExt;

        // For example, a 120-code-point base plus ".pdf" reserves 4, cuts the base to 96 code
        // points, and yields exactly 100.
        if (name.codePointCount(0, name.length()) > MAX_NAME) {
            String ext = extensionOf(name);
            int reserve = ext == null ? 0 : ext.length() + 1;
            String base = ext == null ? name : name.substring(0, name.length() - reserve);
            int cpLimit = MAX_NAME - reserve;
            // offsetByCodePoints makes the cut fall on a code point boundary. Re-trimming stops
            // the cut part from ending in a space or dot just before the extension.
            String trimmed = trimSpacesAndDots(base.substring(0, base.offsetByCodePoints(
                    0, Math.min(cpLimit, base.codePointCount(0, base.length())))));
            if (trimmed.isEmpty()) trimmed = "download";
            name = ext == null ? trimmed : trimmed + "." + ext;
        }
        return name;
    }

    /** Subset of RFC 6266 and RFC 5987: UTF-8 filename*, then filename. */
    public static String fileNameFromContentDisposition(String header) {
        if (header == null) return null;
        // filename* is preferred, and only with a UTF-8 charset, so "UTF-8''my%20file.pdf" gives
        // "my file.pdf". Any decoding failure falls back to the plain filename parameter.
        String star = param(header, "filename*");
        if (star != null) {
            int t = star.indexOf("''");
            if (t > 0 && star.substring(0, t).equalsIgnoreCase("utf-8")) {
                String decoded = percentDecode(star.substring(t + 2));
                if (decoded != null && !decoded.isEmpty()) return decoded;
            }
        }
        String name = param(header, "filename");
        return name != null && !name.isEmpty() ? name : null;
    }

    /**
     * Scanning starts at the first ';', so the disposition type before it is never taken as a
     * parameter, and the first matching key is returned.
     */
    private static String param(String header, String wanted) {
        int pos = 0;
        while (pos < header.length()) {
            int semi = header.indexOf(';', pos);
            if (semi < 0) return null;
            pos = semi + 1;
            while (pos < header.length() && header.charAt(pos) == ' ') pos++;
            int eq = header.indexOf('=', pos);
            if (eq < 0) return null;
            String key = header.substring(pos, eq).trim();
            pos = eq + 1;
            String value;
            // Inside quotes a backslash escapes the next character, and a lone backslash at the
            // very end is kept as is. An unclosed quote runs to the end of the header.
            if (pos < header.length() && header.charAt(pos) == '"') {
                StringBuilder out = new StringBuilder();
                pos++;
                while (pos < header.length()) {
                    char c = header.charAt(pos);
                    if (c == '\\') {
                        if (pos + 1 < header.length()) c = header.charAt(++pos);
                    } else if (c == '"') {
                        pos++;
                        break;
                    }
                    out.append(c);
                    pos++;
                }
                value = out.toString();
            } else {
                int end = header.indexOf(';', pos);
                if (end < 0) end = header.length();
                value = header.substring(pos, end).trim();
                pos = end;
            }
            // Keys are matched ignoring case, so "FILENAME" also matches.
            if (key.equalsIgnoreCase(wanted)) return value;
        }
        return null;
    }

    private static String percentDecode(String value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '%') {
                // A truncated escape such as "%4" at the end, a bad hex digit, or any raw
                // non-ASCII character rejects the whole value.
                if (i + 2 >= value.length()) return null;
                int hi = hex(value.charAt(++i));
                int lo = hex(value.charAt(++i));
                if (hi < 0 || lo < 0) return null;
                bytes.write(hi * 16 + lo);
            } else if (c < 0x80) bytes.write(c);
            else return null;
        }
        // Byte sequences that are not valid UTF-8 are replaced during decoding rather than causing
        // a failure.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
    private static int hex(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }
    private static boolean invisible(int cp) {
        return (cp >= 0x200B && cp <= 0x200F)
                || (cp >= 0x202A && cp <= 0x202E)
                || (cp >= 0x2066 && cp <= 0x2069)
                || cp == 0x061C || cp == 0xFEFF || cp == 0x2028 || cp == 0x2029;
    }
}
