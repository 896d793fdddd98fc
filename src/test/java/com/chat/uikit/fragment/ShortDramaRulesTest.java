/*
 * Checks that ShortDramaTrust and RongYanShortDramaLinks agree on one origin. A share link's ids
 * come back out of destination, and canonical rebuilds the same link even from an entry written
 * without its trailing slash; a route on another host gives null. For media on ORIGIN, the path
 * must stay under /shortdrama with no dot segment, literal or percent-encoded.
 */
package com.chat.uikit.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.chat.base.webview.RongYanShortDramaLinks;

import org.junit.Test;

import java.util.Collections;
import java.util.Set;

public class ShortDramaRulesTest {

    @Test
    public void sharedLinksAndThePageShareOneOrigin() {
        String link = ShortDramaTrust.shareLink("12", "3");
        assertTrue(ShortDramaTrust.allowed(ShortDramaTrust.ENTRY));
        assertArrayEquals(new String[]{"12", "3"}, RongYanShortDramaLinks.destination(link));
        assertEquals(link, RongYanShortDramaLinks.canonical(RongYanShortDramaLinks.destination(
                ShortDramaTrust.ORIGIN + "/shortdrama#/pages/player/index?id=12&episode_id=3")));
        assertNull(RongYanShortDramaLinks.destination("https://api.video-site.example/shortdrama/#/pages/player/index?id=12&episode_id=3"));
    }

    @Test
    public void mediaOnTheServiceOriginStaysInTheShortDramaPath() {
        Set<String> origins = Collections.singleton(ShortDramaTrust.ORIGIN);
        // A query string after a path under /shortdrama is accepted.
        assertTrue(ShortDramaTrust.allowedMedia(ShortDramaTrust.ORIGIN + "/shortdrama/v/1.m3u8?t=1", origins));
        assertFalse(ShortDramaTrust.allowedMedia(ShortDramaTrust.ORIGIN + "/shortdrama/../x", origins));
        assertFalse(ShortDramaTrust.allowedMedia(ShortDramaTrust.ORIGIN + "/shortdrama/%2e%2e/x", origins));
        assertFalse(ShortDramaTrust.allowedMedia(ShortDramaTrust.ORIGIN + "/api/x", origins));
        // On an allowed origin other than ORIGIN, any path is accepted, even one with "..".
        assertTrue(ShortDramaTrust.allowedMedia("https://cdn.example/any/../x.mp4", Collections.singleton("https://cdn.example")));
    }
}
