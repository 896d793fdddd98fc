/*
 * Runs AccountStatusCheck against the test server, then pins the rules of
 * AccountStatusGate.decide. run() starts a check and idles the main looper until its callback
 * supplies a decision, failing after 10 s. signIn stores a fresh session, so a check created
 * before it is compared against a newer token. reset() clears blocked uids and the stored session
 * after each test, so every test starts signed out and unblocked.
 */
package com.chat.base.net;

import static com.chat.base.config.AccountStatusGate.Decision.ALLOWED;
import static com.chat.base.config.AccountStatusGate.Decision.BLOCKED;
import static com.chat.base.config.AccountStatusGate.Decision.STALE;
import static com.chat.base.config.AccountStatusGate.Decision.UNKNOWN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.chat.base.config.AccountStatusGate;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.entity.UserInfoEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

import stubs.server.PoolRoutes;
import stubs.server.StandInTestRunner;
import stubs.server.StandIns;

/**
 * The account check against the stand-in, as a caller would run it (the app has none yet), then
 * the gate's rules.
 */
@RunWith(StandInTestRunner.class)
public class AccountStatusCheckTest {

    @After
    public void reset() {
        PoolRoutes.BLOCKED.clear();
        WKConfig.getInstance().clearInfo();
    }

    @Test
    public void allowsBlocksAnswersStaleAndItsLogoutEndsTheSession() throws Exception {
        String uid = signIn("checked");
        assertEquals(ALLOWED, run(new AccountStatusCheck()));
        AccountStatusCheck old = new AccountStatusCheck();
        // Signing in again replaces the token, so the check built before it answers STALE.
        signIn("checked");
        assertEquals(STALE, run(old));

        PoolRoutes.BLOCKED.add(uid);
        AccountStatusCheck check = new AccountStatusCheck();
        assertEquals(BLOCKED, run(check));
        // A forced logout naming some other token leaves this session's token in place.
        EndpointManager.getInstance().invoke("wk_force_logout", "another-token");
        assertEquals(check.token, WKConfig.getInstance().getToken());
        // The blocked check's own logout clears the token and marks the config as logging out.
        check.logout();
        assertEquals("", WKConfig.getInstance().getToken());
        assertTrue(WKConfig.getInstance().isLoggingOut());
    }

    @Test
    public void gateDecidesOnlyOnTheServersWordAboutTheSameSession() {
        // In each case the check captured uid u1, token t1 and generation 1. A changed live token
        // or generation, or a logout in progress, gives STALE before the reply matters. 401
        // blocks, and 403 blocks only with the account_disabled reason. A code of 0 or 503, or a
        // body for another uid, gives UNKNOWN. A 200 for the same uid blocks when status is 2,
        // even though allowed is true.
        assertEquals(STALE, decide("u1", "t2", 1, false, 200, "u1", 1, true));
        assertEquals(STALE, decide("u1", "t1", 2, false, 200, "u1", 1, true));
        assertEquals(STALE, decide("u1", "t1", 1, true, 200, "u1", 1, true));
        assertEquals(BLOCKED, decide("u1", "t1", 1, false, 401, null, 1, false));
        assertEquals(BLOCKED, AccountStatusGate.decide("u1", "t1", 1, "u1", "t1", 1, false, 403, null, 1, false, "account_disabled"));
        assertEquals(UNKNOWN, decide("u1", "t1", 1, false, 403, null, 1, false));
        assertEquals(UNKNOWN, decide("u1", "t1", 1, false, 0, null, 1, false));
        assertEquals(UNKNOWN, decide("u1", "t1", 1, false, 503, null, 1, false));
        assertEquals(UNKNOWN, decide("u1", "t1", 1, false, 200, "u2", 1, true));
        assertEquals(BLOCKED, decide("u1", "t1", 1, false, 200, "u1", 2, true));
    }

    /**
     * Fixes the captured session to u1, t1 and 1, and the reason to empty.
     */
    private static AccountStatusGate.Decision decide(String liveUid, String liveToken, long liveGen, boolean loggingOut,
                                                     int code, String bodyUid, int status, boolean allowed) {
        return AccountStatusGate.decide("u1", "t1", 1, liveUid, liveToken, liveGen, loggingOut, code, bodyUid, status, allowed, "");
    }

    private static AccountStatusGate.Decision run(AccountStatusCheck check) throws InterruptedException {
        AtomicReference<AccountStatusGate.Decision> decision = new AtomicReference<>();
        check.start(decision::set);
        for (long end = System.currentTimeMillis() + 10_000; decision.get() == null; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) fail("no decision");
        }
        return decision.get();
    }

    private static String signIn(String name) {
        String[] session = StandIns.im().signIn(name);
        UserInfoEntity user = new UserInfoEntity();
        user.uid = session[0];
        user.token = session[1];
        WKConfig.getInstance().saveUserInfo(user);
        return user.uid;
    }
}
