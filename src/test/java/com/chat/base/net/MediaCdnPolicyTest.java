/*
 * Tests fix the request rules of MediaCdnPolicy: which GETs on the API origin count as negotiable
 * media, when advertise tags a request with the capability and cohort headers, how fallback swaps
 * those for a fallback marker, and which headers externalRead strips. Requests are built with
 * OkHttp's Request.Builder, and each case checks the static policy methods directly.
 */
package com.chat.base.net;

import static com.chat.base.net.MediaCdnPolicy.*;
import static org.junit.Assert.*;

import org.junit.Test;

import okhttp3.Request;

public class MediaCdnPolicyTest {
    private static final String API = "https://api.service.example";
    private static final String UUID = "123e4567-e89b-12d3-a456-426614174000";
    /**
     * OkHttp requests are immutable, so this preview GET can serve as the base request for every
     * test.
     */
    private static final Request MEDIA = get(API + "/v1/file/preview/a/b.jpg");

    private static Request get(String url) {
        return new Request.Builder().url(url).build();
    }

    @Test
    public void onlyMediaAndAvatarGetsOnTheApiOriginNegotiate() {
        assertTrue(negotiated(MEDIA));
        assertTrue(negotiated(get(API + ":443/v1/groups/g1/avatar")));
        // Each URL differs from a negotiable one in a single respect: an avatar path with an extra
        // segment, plain http, port 8443, userinfo, or another host. Passing the URL as the
        // message names the failing case.
        for (String url : new String[]{API + "/v1/users/a/b/avatar",
                "http://api.service.example/v1/file/preview/a", API + ":8443/v1/file/preview/a",
                "https://u:p@api.service.example/v1/file/preview/a", "https://api-edge.service.example/v1/file/preview/a"}) {
            assertFalse(url, negotiated(get(url)));
        }
        // The same URL sent as HEAD is refused, so the method matters as well as the path.
        assertFalse(negotiated(MEDIA.newBuilder().head().build()));
        assertTrue(legacyCover(get(API + "/v1/users/42/profile_cover")));
        assertFalse(legacyCover(get(API + "/v1/users/42/avatar")) || legacyCover(get(API + ":8443/v1/users/42/profile_cover")));
    }

    @Test
    public void advertisingNeedsAUuidCohortAndStopsOnceFallenBack() {
        Request advertised = advertise(MEDIA, UUID);
        assertEquals("1", advertised.header(CAPABILITY));
        assertEquals(UUID, advertised.header(COHORT));
        // assertSame checks that a cohort that is not a UUID, or a null cohort, returns the very
        // same request object with nothing added.
        assertSame(MEDIA, advertise(MEDIA, "not-a-uuid"));
        assertSame(MEDIA, advertise(MEDIA, null));
        Request cover = get(API + "/v1/users/42/profile_cover");
        // A profile cover is not negotiable, so even a valid cohort leaves it untouched.
        assertSame(cover, advertise(cover, UUID));
        Request fallen = fallback(advertised);
        assertNull(fallen.header(CAPABILITY));
        assertNull(fallen.header(COHORT));
        assertEquals("1", fallen.header(FALLBACK));
        // Once the fallback marker is set, advertise no longer adds the markers.
        assertSame(fallen, advertise(fallen, UUID));
    }

    @Test
    public void externalReadsDropCredentialsAndMarkers() {
        String[] dropped = {"token", "uid", "Cookie", "Authorization", CAPABILITY, COHORT, FALLBACK};
        Request.Builder builder = MEDIA.newBuilder().header("Range", "bytes=0-1");
        // header() replaces any earlier value, so each name ends up with exactly one value, "1".
        for (String name : dropped) builder.header(name, "1");
        Request external = externalRead(builder.build());
        for (String name : dropped) assertNull(name, external.header(name));
        // Range is not in the dropped set, so a partial read still asks for the same bytes.
        assertEquals("bytes=0-1", external.header("Range"));
    }
}
