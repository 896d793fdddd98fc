/*
 * Checks that RegistrationInputPolicy.canSubmit passes only when every condition holds at once.
 * submit fixes the code at "123456" and varies the other inputs one at a time.
 */
package com.chat.login.ui;

import static org.junit.Assert.*;

import org.junit.Test;

public class RegistrationInputPolicyTest {
    private static boolean submit(String country, String account, String password, String name, boolean agreed, boolean loading) {
        return RegistrationInputPolicy.canSubmit(country, account, "123456", password, name, agreed, loading);
    }

    @Test
    public void everyConditionMustHold() {
        String phone = "13800138000";
        assertTrue(submit("86", phone, "password", "张三", true, false));
        // A 20-character password passes, and so does a 7-digit number under country code 1.
        assertTrue(submit("1", "5551234", "p".repeat(20), "张三", true, false));
        // Under 86, a 10-digit number fails where the 11-digit one passes.
        assertFalse(submit("86", "1380013800", "password", "张三", true, false));
        assertFalse(submit("1", "", "password", "张三", true, false) || submit("1", null, "password", "张三", true, false));
        // Passwords of 7 and 21 characters, and null, are refused; 8 and 20 pass.
        for (String password : new String[]{"p".repeat(7), "p".repeat(21), null}) {
            assertFalse(submit("86", phone, password, "张三", true, false));
        }
        assertFalse(submit("86", phone, "password", " ", true, false) || submit("86", phone, "password", null, true, false));
        // Fails if the terms are not agreed, or while a request is loading.
        assertFalse(submit("86", phone, "password", "张三", false, false) || submit("86", phone, "password", "张三", true, true));
    }
}
