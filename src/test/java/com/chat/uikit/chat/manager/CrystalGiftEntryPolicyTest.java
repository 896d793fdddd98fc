/*
 * Checks CrystalGiftEntryPolicy: only status 200 opens the composer, a null, empty or whitespace
 * failure text gets the fixed setup notice, and any other text passes through unchanged.
 */
package com.chat.uikit.chat.manager;

import static com.chat.uikit.chat.manager.CrystalGiftEntryPolicy.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class CrystalGiftEntryPolicyTest {
    @Test
    public void only200OpensAndBlankFailuresGetTheNotice() {
        assertTrue(shouldOpenComposer(200));
        assertFalse(shouldOpenComposer(201) || shouldOpenComposer(0));
        for (String blank : new String[]{null, "", " \n"}) assertEquals("金豆赠送尚未完成服务配置，请稍后再试", failureMessage(blank));
        assertEquals("余额不足", failureMessage("余额不足"));
    }
}
