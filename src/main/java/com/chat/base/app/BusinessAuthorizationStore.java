package com.chat.base.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.chat.base.WKBaseApplication;

/**
 * Business authorizations granted to signed-in users, kept per uid (keys "<uid>:<name>" in the
 * prefs file "business_authorization"). A forced logout clears those of its uid.
 */
public final class BusinessAuthorizationStore {
    private static final String PREFS = "business_authorization";

    private BusinessAuthorizationStore() {
    }

    public static void clearForUid(String uid) {
        Context context = WKBaseApplication.getInstance().getContext();
        if (TextUtils.isEmpty(uid) || context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) if (key.startsWith(uid + ":")) editor.remove(key);
        editor.apply();
    }
}
