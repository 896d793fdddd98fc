/*
 * Tests RongYanShortDramaLinks. canonical builds a player link from a series id and an episode id,
 * destination parses a link back into those ids or gives null, and candidate says whether a URL is
 * on the short-drama path. The site's origin is taken from the canonical link's host.
 */
package com.chat.base.webview;

import static com.chat.base.webview.RongYanShortDramaLinks.*;
import static org.junit.Assert.*;

import org.junit.Test;

import java.net.URI;

public class RongYanShortDramaLinksTest {
    private static final String[] IDS = {"12", "3"};
    private static final String LINK = canonical(IDS);
    private static final String SITE = "https://" + URI.create(LINK).getHost();
    private static final String FRAGMENT = "#/pages/player/index?id=12&episode_id=3";

    @Test
    public void destinationReadsTheIdsOfAPlayerLink() {
        assertArrayEquals(IDS, destination(LINK));
        // An explicit ":443" and a path without the slash after "shortdrama" are still accepted.
        assertArrayEquals(IDS, destination(SITE + ":443/shortdrama" + FRAGMENT));
        String[] largest = {"9".repeat(18), "9".repeat(18)};
        assertArrayEquals(largest, destination(canonical(largest)));
        // candidate accepts plain http, which destination refuses.
        assertTrue(candidate(SITE.replace("https", "http") + "/shortdrama"));
        assertNull(canonical(null));
    }

    @Test
    public void destinationRejectsEveryOtherShape() {
        // Each link breaks one rule: http, port 8443, userinfo, a query, no fragment, an extra
        // path segment, another host, a leading zero, 19 digits, episode 0, or an extra fragment
        // parameter.
        for (String link : new String[]{null, LINK.replace("https://", "http://"), SITE + ":8443/shortdrama/" + FRAGMENT,
                SITE.replace("//", "//u@") + "/shortdrama/" + FRAGMENT, SITE + "/shortdrama/?x=1" + FRAGMENT, SITE + "/shortdrama/",
                SITE + "/shortdrama/x/" + FRAGMENT, "https://other.example/shortdrama/" + FRAGMENT,
                LINK.replace("id=12", "id=012"), LINK.replace("id=12", "id=" + "1".repeat(19)),
                LINK.replace("episode_id=3", "episode_id=0"), LINK + "&t=1"}) {
            assertNull(link, destination(link));
        }
        assertFalse(candidate(null) || candidate(SITE + "/shortdramas"));
    }
}
