package com.chat.base.net;

import android.content.Context;

/**
 * QA switch that forces the Dream H5 entry through the CF candidate pool, whatever the manifest
 * says: the boolean "enabled" in the preferences file "dream_cf_quality_test" (off by default).
 */
public final class DreamCFQualityTest {
    private DreamCFQualityTest() {
    }

    public static boolean enabled(Context context) {
        return context != null && context.getSharedPreferences("dream_cf_quality_test", Context.MODE_PRIVATE)
                .getBoolean("enabled", false);
    }
}
