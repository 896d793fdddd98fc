/*
 * Drives one viewer through a live session from start to finish. A watch request carrying the mint
 * origin and the viewer token starts in AUTHORIZING and puts a single TextureView into the host
 * surface. A PLAYING event moves the status to PLAYING, and watchStop removes the view. The same
 * session then refuses a viewer whose mint origin is the plain origin instead of the TLS one.
 * Later watches end in STOPPED events carrying VIEWER_REVOKED or INVALID_VIEWER_GRANT. All steps
 * share one host and one session, so their order matters.
 */
package com.chat.base.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.TextureView;

import java.util.UUID;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.server.StandInTestRunner;
import stubs.server.MediaRoutes;

/** Watching a session: playback grant over https from the session's mint origin, then the player. */
@RunWith(StandInTestRunner.class)
public class LiveViewerControllerTest {
    @Test public void watchesASessionAndStops() throws Exception {
        LiveHost host = new LiveHost(null);
        String mint = host.server.tlsOrigin();
        host.web.loadUrl(mint + "/live/watch");
        MediaRoutes.Session session = host.media.open(false);
        String viewer = UUID.randomUUID().toString();
        JSONObject started = host.send("watch", "viewerId", viewer, "sessionId", session.id, "mintOrigin", mint,
                "viewerToken", session.viewer());
        assertEquals("AUTHORIZING", started.getString("state"));
        host.until(() -> host.surface.getChildCount() == 1);
        assertTrue(host.surface.getChildAt(0) instanceof TextureView);
        host.event("PLAYING"); // the stream that the grant names plays
        assertEquals("PLAYING", host.send("watchStatus", "viewerId", viewer).getString("state"));

        JSONObject refused = host.send("watch", "viewerId", UUID.randomUUID().toString(), "sessionId", session.id,
                "mintOrigin", host.server.origin(), "viewerToken", session.viewer());
        // The token and session are valid here, so the refusal comes only from the origin that
        // differs from the TLS one.
        assertEquals("ORIGIN_MISMATCH", refused.getString("code"));

        assertEquals("STOPPED", host.send("watchStop", "viewerId", viewer).getString("code"));
        assertEquals(0, host.surface.getChildCount());
        // A second stop for the same viewer reports failure, since the first stop already ended
        // it.
        assertFalse(host.send("watchStop", "viewerId", viewer).getBoolean("success"));

        // Cleared so that the STOPPED event read below can only come from this watch.
        host.events.clear();
        // A token of the right length that the session did not issue is answered with
        // VIEWER_REVOKED, not with a grant.
        host.send("watch", "viewerId", UUID.randomUUID().toString(), "sessionId", session.id, "mintOrigin", mint,
                "viewerToken", "A".repeat(43));
        assertEquals("VIEWER_REVOKED", host.event("STOPPED").getString("code"));

        host.events.clear();
        // Withdrawing entitlement makes the grant invalid, even though the token is the session's
        // own.
        session.entitled = false;
        host.send("watch", "viewerId", UUID.randomUUID().toString(), "sessionId", session.id, "mintOrigin", mint,
                "viewerToken", session.viewer());
        assertEquals("INVALID_VIEWER_GRANT", host.event("STOPPED").getString("code"));
        host.close();
    }
}
