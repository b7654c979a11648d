/*
 * Job 15: the rules in WebRules that the other jobs rest on, one group per rule family, each case
 * a branch of its own.
 */
package com.torralia.fueldetails;

import static com.torralia.fueldetails.WebRules.ORIGIN;
import static com.torralia.fueldetails.WebRules.START_URL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torralia.fueldetails.WebRules.Nav;

import org.junit.Test;

public class WebRulesTest {

    @Test
    public void appUrlsAreTheOriginExactlyOrBelowIt() {
        for (String url : new String[] { ORIGIN, ORIGIN + "/trips", ORIGIN + "?a=1", ORIGIN + "#top" }) {
            assertTrue(url, WebRules.isAppUrl(url));
        }
        for (String url : new String[] { null, ORIGIN + ".evil.example", ORIGIN + ":8443/", ORIGIN + "@evil.example",
                ORIGIN + "/a b", ORIGIN + "/a\\b", "http://app-portal.example/", "https://localhost/" }) {
            assertFalse(url, WebRules.isAppUrl(url));
        }
        assertTrue(WebRules.isAppOrigin(ORIGIN));
        assertTrue(WebRules.isAppOrigin(ORIGIN + "/"));
        assertFalse(WebRules.isAppOrigin(ORIGIN + "/trips"));
        assertTrue(WebRules.isLocalUrl("https://localhost/index.html"));
        assertFalse(WebRules.isLocalUrl("https://localhost.evil.example/"));
    }

    @Test
    public void pathsTellMarketingAndRootPages() {
        assertEquals("/", WebRules.pathOf(ORIGIN + "?x=1"));
        assertEquals("/a", WebRules.pathOf(ORIGIN + "/a#b?c"));
        assertNull(WebRules.pathOf("https://other.example/a"));
        for (String path : new String[] { "/", "/features", "/features/fleet" }) {
            assertTrue(path, WebRules.isMarketingUrl(ORIGIN + path));
        }
        assertFalse(WebRules.isMarketingUrl(ORIGIN + "/featuresX"));
        assertFalse(WebRules.isMarketingUrl("https://other.example/"));
        for (String path : new String[] { "", "/login/", "/dashboard?tab=2", "/change-password", "/mobile" }) {
            assertTrue(path, WebRules.isRootUrl(ORIGIN + path));
        }
        assertFalse(WebRules.isRootUrl(ORIGIN + "/login//"));
        assertFalse(WebRules.isRootUrl(ORIGIN + "/trips/7"));
    }

    @Test
    public void classifySortsEveryNavigation() {
        assertEquals(Nav.APP, WebRules.classify(ORIGIN + "/trips", true));
        assertEquals(Nav.MARKETING, WebRules.classify(ORIGIN + "/features", true));
        assertEquals(Nav.APP, WebRules.classify(ORIGIN + "/features", false));
        assertEquals(Nav.APP, WebRules.classify("about:srcdoc", false));
        assertEquals(Nav.BLOCK, WebRules.classify("https://other.example/", false));
        assertEquals(Nav.BLOCK, WebRules.classify("https://localhost/", true));
        for (String url : new String[] { "HTTPS://other.example/", "tel:+911234", "intent://x#Intent;end", "market://details?id=a" }) {
            assertEquals(url, Nav.EXTERNAL, WebRules.classify(url, true));
        }
        for (String url : new String[] { null, "", "javascript:alert(1)", "file:///etc/hosts", "1tel:1", ":x", "no-scheme" }) {
            assertEquals(url, Nav.BLOCK, WebRules.classify(url, true));
        }
    }

    @Test
    public void retryReloadsOnlyASafeAppPage() {
        assertEquals(ORIGIN + "/trips", WebRules.retryUrl(ORIGIN + "/trips", "get", ORIGIN + "/a"));
        assertEquals(ORIGIN + "/a", WebRules.retryUrl(ORIGIN + "/trips", "POST", ORIGIN + "/a"));
        assertEquals(ORIGIN + "/a", WebRules.retryUrl(ORIGIN + "/features", "GET", ORIGIN + "/a"));
        assertEquals(START_URL, WebRules.retryUrl("https://other.example/", "GET", ORIGIN + "/"));
        assertEquals(START_URL, WebRules.retryUrl(null, null, null));
    }

    @Test
    public void languageIsTheFirstKnownNextLocale() {
        assertEquals("regular", WebRules.language(null));
        assertEquals("hi", WebRules.language("a=1; NEXT_LOCALE=fr; NEXT_LOCALE=hi"));
        assertEquals("pa", WebRules.language("NEXT_LOCALE= pa "));
        assertEquals("regular", WebRules.language("XNEXT_LOCALE=en; NEXT_LOCALE=EN"));
    }

    @Test
    public void mimeTypesAreCleanedAndOnlyKnownOnesGiveAnExtension() {
        assertEquals("application/octet-stream", WebRules.cleanMime(null));
        assertEquals("text/csv", WebRules.cleanMime(" Text/CSV; charset=utf-8"));
        assertEquals("application/octet-stream", WebRules.cleanMime("text"));
        assertEquals("application/octet-stream", WebRules.cleanMime("text/c v"));
        assertEquals("xlsx", WebRules.extensionForMime("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
        assertEquals("xml", WebRules.extensionForMime("text/xml"));
        assertNull(WebRules.extensionForMime("application/x-msdownload"));
    }

    @Test
    public void fileNamesAreCleaned() {
        assertEquals("c.pdf", WebRules.cleanFileName("a/b\\c.pdf", null));
        assertEquals("a b", WebRules.cleanFileName(" \ta \n\u00a0 b ", null));
        assertEquals("ab", WebRules.cleanFileName("a\u0000\u0085b", null));
        assertEquals("gnp.exe", WebRules.cleanFileName("\u202Egnp.exe", null));
        assertEquals("a-b-", WebRules.cleanFileName("a:b?", null));
        assertEquals("env", WebRules.cleanFileName("..env. ", null));
        assertEquals("download.pdf", WebRules.cleanFileName(null, "application/pdf"));
        assertEquals("report.txt", WebRules.cleanFileName("report.txt", "application/pdf"));
        assertEquals("a.tar-gz.zip", WebRules.cleanFileName("a.tar-gz", "application/zip"));

        String cut = WebRules.cleanFileName("x".repeat(120) + ".pdf", null);
        assertEquals("x".repeat(96) + ".pdf", cut);
        String emoji = WebRules.cleanFileName("\uD83D\uDE80".repeat(120), null);
        assertEquals(100, emoji.codePointCount(0, emoji.length()));
    }

    @Test
    public void contentDispositionNamesPreferUtf8FilenameStar() {
        assertNull(WebRules.fileNameFromContentDisposition(null));
        assertNull(WebRules.fileNameFromContentDisposition("attachment"));
        assertNull(WebRules.fileNameFromContentDisposition("attachment; filename=\"\""));
        assertEquals("my file.pdf", WebRules.fileNameFromContentDisposition(
                "attachment; filename=\"plain.pdf\"; filename*=UTF-8''my%20file.pdf"));
        assertEquals("plain.pdf", WebRules.fileNameFromContentDisposition(
                "attachment; filename*=ISO-8859-1''x.pdf; filename=plain.pdf"));
        assertEquals("plain.pdf", WebRules.fileNameFromContentDisposition(
                "attachment; filename*=UTF-8''bad%4; FILENAME=\"plain.pdf\""));
        assertEquals("plain.pdf", WebRules.fileNameFromContentDisposition(
                "attachment; filename*=UTF-8''caf\u00e9.pdf; filename=plain.pdf"));
        assertEquals("a\"b.pdf", WebRules.fileNameFromContentDisposition("inline; filename=\"a\\\"b.pdf\""));
        assertEquals("\u20ac.pdf", WebRules.fileNameFromContentDisposition("attachment; filename*=utf-8''%E2%82%AC.pdf"));
    }
}
