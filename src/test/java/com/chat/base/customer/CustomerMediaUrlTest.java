/*
 * Checks that CustomerMediaUrl.normalize rewrites owned file URLs, whether on localhost, loopback
 * with a port, the media host in any case, or a bare relative path, to the canonical https media
 * host under /api, keeping query and fragment, and that fileId returns the id. Foreign, malformed
 * or extended URLs come back unchanged with an empty id, and null gives null.
 */
package com.chat.base.customer;

import static com.chat.base.customer.CustomerMediaUrl.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class CustomerMediaUrlTest {
    private static final String ID = "123e4567-e89b-12d3-a456-426614174000";
    private static final String FILES = "/v1/chat/files/";
    private static final String CANONICAL = "https://media.example/api" + FILES + ID;

    @Test
    public void ownedFileUrlsAreRewrittenToTheMediaHost() {
        assertEquals(CANONICAL + "?w=1#f", normalize("http://localhost" + FILES + ID + "?w=1#f"));
        assertEquals(CANONICAL, normalize("http://127.0.0.1:8080/api" + FILES + ID));
        assertEquals(CANONICAL, normalize("HTTPS://MEDIA.EXAMPLE" + FILES + ID));
        assertEquals(CANONICAL, normalize(FILES.substring(1) + ID));
        assertEquals(ID, fileId("/api" + FILES + ID));
    }

    @Test
    public void foreignOrMalformedUrlsPassThroughWithoutAFileId() {
        // The list covers another host, another scheme, user info, an underscore in the host, a
        // scheme-relative URL, an extra path segment, a space before the id, and the empty string.
        for (String url : new String[]{"https://other.example" + FILES + ID, "ftp://media.example" + FILES + ID,
                "https://user@media.example" + FILES + ID, "https://media_x.example" + FILES + ID, "//media.example" + FILES + ID,
                "https://media.example" + FILES + ID + "/x", "https://media.example" + FILES + " " + ID, ""}) {
            assertEquals(url, normalize(url));
            // The URL is the assertion message, so a failure names the case.
            assertEquals(url, "", fileId(url));
        }
        assertNull(normalize(null));
    }
}
