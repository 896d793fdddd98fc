/*
 * Unit tests, without any activity, for the static rules in ShortDramaTrust and for the small
 * helpers ShortDramaSession, ShortDramaManifestFlight, ShortDramaVisibility.decision and
 * DreamAssetBalancePresentation. Each test feeds literal inputs and checks the answer, looping
 * over a table of rejected values where there are several.
 */
package com.chat.uikit.fragment;

import static com.chat.uikit.fragment.ShortDramaTrust.*;
import static org.junit.Assert.*;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

public class ShortDramaTest {
    private static final String CDN = "https://cdn.example";

    @Test
    public void configurationNeedsTheExactEntry() {
        // configured needs the flag true and exactly ENTRY; manifestValid needs a real Boolean,
        // not the string "true", and refuses the http form of the entry.
        assertTrue(configured(true, ENTRY) && manifestValid(Boolean.TRUE, ENTRY));
        assertFalse(configured(false, ENTRY) || configured(true, ENTRY + "?x=1"));
        assertFalse(manifestValid("true", ENTRY) || manifestValid(true, ENTRY.replace("https:", "http:")));
    }

    @Test
    public void serverFieldsOverrideTheBuiltinUnlessBothAreAbsent() {
        // When the first two arguments are both null, the third decides. Otherwise they decide
        // alone: true with ENTRY gives true even when the third is false, while true with null, or
        // false with ENTRY, gives false.
        assertTrue(effective(null, null, true) && effective(true, ENTRY, false));
        assertFalse(effective(null, null, false) || effective(true, null, true) || effective(false, ENTRY, true));
    }

    @Test
    public void canonicalOriginAcceptsOnlyBareHttpsSiteRoots() {
        // Upper-case letters are lowered, and the default port 443 and a bare trailing slash are
        // dropped.
        assertEquals(CDN, canonicalOrigin("https://CDN.Example:443/"));
        assertEquals(CDN, canonicalOrigin(CDN));
        // Rejects http, any other port, user info, a query, a fragment, a path, an underscore in
        // the host, and null.
        for (String value : new String[]{"http://cdn.example", CDN + ":8443", "https://u@cdn.example", CDN + "/?v=1", CDN + "/#f",
                CDN + "/media", "https://cdn_x.example", null}) {
            assertNull(value, canonicalOrigin(value));
        }
    }

    @Test
    public void mediaNeedsAnAllowedOriginAndTheDramaPath() {
        HashSet<String> origins = new HashSet<>(Arrays.asList(CDN, ORIGIN));
        // CDN accepts any path with a query after it and a spelled-out default port; on ORIGIN,
        // only paths under the entry are accepted.
        assertTrue(allowedMedia("https://CDN.example:443/any/path.mp4?sig=1", origins) && allowedMedia(ENTRY + "v/1.mp4", origins));
        // A fragment is refused even on an allowed origin, as are other hosts, http, other ports,
        // user info and null.
        for (String value : new String[]{ORIGIN + "/api/v/1.mp4", CDN + "/a.mp4#t=1", "https://other.example/a.mp4",
                "http://cdn.example/a.mp4", CDN + ":8443/a.mp4", "https://u@cdn.example/a.mp4", null}) {
            assertFalse(value, allowedMedia(value, origins));
        }
    }

    @Test
    public void pagesMustStayUnderTheEntry() {
        // The entry with the default port written out is still accepted; only :8443 in its place
        // is refused.
        String ported = ORIGIN + ":443/shortdrama/";
        assertTrue(allowed(ENTRY) && allowed(ported + "list#/pages/index"));
        for (String value : new String[]{null, ENTRY + "?x=1", ENTRY.replace("https:", "http:"), ported.replace(":443", ":8443"),
                ENTRY.replace("//", "//u@"), ORIGIN + "/shortdrama", ENTRY + "../admin",
                ENTRY + "%2e%2e/admin", "https://other.example/shortdrama/"}) {
            assertFalse(value, allowed(value));
        }
    }

    @Test
    public void shareLinksCarryCanonicalIdsAndAreAllowed() {
        String link = shareLink("12", "3");
        assertEquals(ENTRY + "#/pages/player/index?id=12&episode_id=3", link);
        assertTrue(allowed(link));
        // A leading zero in the drama id, or a missing episode id, gives no link.
        String[][] bad = {{"012", "3"}, {"12", null}};
        for (String[] ids : bad) assertNull(Arrays.toString(ids), shareLink(ids[0], ids[1]));
    }

    @Test
    public void shareTitlesDropUnsafeTextAndHiddenMarkers() {
        // The second argument is text the title must not contain. An empty title becomes the
        // default name, 120 characters pass and 121 do not, and a newline or the hidden text gives
        // null. An empty or null second argument hides nothing.
        assertEquals("第1集", shareTitle("第1集", "tok"));
        assertEquals("融言短剧", shareTitle("", "tok"));
        assertEquals("x".repeat(120), shareTitle("x".repeat(120), null));
        for (String title : new String[]{"x".repeat(121), null, "a\nb", "标题tok"}) assertNull(title, shareTitle(title, "tok"));
        assertEquals("标题tok标题tok", shareTitle("标题tok", "") + shareTitle("标题tok", null));
    }

    @Test
    public void sessionMatchesOnlyTheCapturedTokenAndGeneration() {
        // A fresh session matches nothing; a captured token matches only with its own generation.
        ShortDramaSession session = new ShortDramaSession();
        assertFalse(session.matches(null, 0));
        session.capture("tok", 4);
        assertTrue(session.matches("tok", 4));
        assertFalse(session.matches("tok", 5) || session.matches("other", 4) || session.matches(null, 4));
        // Capturing an empty token leaves nothing that can match.
        session.capture("", 4);
        assertFalse(session.matches("", 4));
        // After clear, even the last captured pair no longer matches.
        session.capture("tok", -1);
        session.clear();
        assertFalse(session.matches("tok", -1));
    }

    @Test
    public void manifestFlightAllowsOneFetchAndVoidsCancelledOnes() {
        // The first begin returns 1, and a begin while a fetch is in flight returns 0. finish
        // succeeds only for the current id and only once, cancel voids the id in flight, and the
        // next begin returns a larger id.
        ShortDramaManifestFlight flight = new ShortDramaManifestFlight();
        int first = flight.begin();
        assertEquals(1, first);
        assertEquals(0, flight.begin());
        assertFalse(flight.finish(first + 1));
        assertTrue(flight.finish(first));
        assertFalse(flight.finish(first) || flight.owns(first));
        int second = flight.begin();
        flight.cancel();
        assertFalse(flight.owns(second) || flight.finish(second));
        int third = flight.begin();
        assertTrue(third > second && flight.owns(third));
    }

    @Test
    public void visibilityNeedsTheEntryAndAnEchoOfTheClient() throws JSONException {
        // Written with single quotes for readability; visible() turns them into double quotes.
        String ok = "{'code':1,'data':{'enabled':true,'entry_url':'" + ENTRY + "','revision':7,"
                + "'client':{'platform':'android','version':'1.2.0','build':'120'}}}";
        // Each pair is a replacement applied to ok: the unchanged text, and revision 0 or
        // 2147483646, must still be visible.
        String[][] good = {{"", ""}, {":7", ":0"}, {":7", ":2147483646"}};
        // Rejected: code or enabled as strings, an http entry, a fractional, negative or
        // 2147483647 revision, a client echo naming another platform, version or build, and a
        // renamed client or data key.
        String[][] bad = {{":1", ":'1'"}, {":true", ":'true'"}, {"'https:", "'http:"}, {":7", ":7.5"}, {":7", ":-1"},
                {":7", ":2147483647"}, {"android", "ios"}, {"1.2.0", "1.2.1"}, {"120", "121"},
                {"client", "clients"}, {"data", "payload"}};
        for (String[] change : good) assertTrue(change[1], visible(ok.replace(change[0], change[1])));
        for (String[] change : bad) assertFalse(change[1], visible(ok.replace(change[0], change[1])));
    }

    /**
     * Decides with this app's version "1.2.0" and build "120", which the client block in ok must
     * echo.
     */
    private static boolean visible(String json) throws JSONException {
        return ShortDramaVisibility.decision(new JSONObject(json.replace('\'', '"')), "1.2.0", "120");
    }

    @Test
    public void missingBalancesShowDashesAndReadAsUnavailable() {
        // A blank balance shows "--", and the accessibility text calls that asset unavailable
        // instead of reading out a number.
        DreamAssetBalancePresentation crystal = DreamAssetBalancePresentation.from("12.5", "");
        DreamAssetBalancePresentation ember = DreamAssetBalancePresentation.from(" ", "7");
        assertEquals("12.5 -- -- 7", crystal.crystalText + " " + crystal.emberText + " " + ember.crystalText + " " + ember.emberText);
        assertEquals("智网资产：金豆 12.5，火种暂不可用", crystal.accessibilityText);
        assertEquals("智网资产：金豆暂不可用，火种 7", ember.accessibilityText);
    }
}
