package cn.telrenix.im.crystalgift.DB;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.telrenix.im.crystalgift.entity.CrystalGiftState;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chat.base.WKBaseApplication;
import com.chat.base.config.WKConfig;

/**
 * The last known status of each gift for the signed-in user (kept per uid), so chat rows show it
 * without asking the server. A state is keyed by gift id and tagged with the message that carried
 * the gift; a save without a message id keeps the stored one.
 */
public class CrystalGiftStateStore {
    private CrystalGiftStateStore() {
    }

    private static class CrystalGiftStateStoreBinder {
        private static final CrystalGiftStateStore STORE = new CrystalGiftStateStore();
    }

    public static CrystalGiftStateStore getInstance() {
        return CrystalGiftStateStoreBinder.STORE;
    }

    private SharedPreferences preferences() {
        return WKBaseApplication.getInstance().getContext().getSharedPreferences("crystal_gift_state", Context.MODE_PRIVATE);
    }

    private static String key(String giftId) {
        return WKConfig.getInstance().getUid() + "/" + giftId;
    }

    public synchronized void save(String giftId, int status, String statusName, String messageId) {
        if (TextUtils.isEmpty(giftId)) return;
        CrystalGiftState old = getState(giftId, messageId);
        JSONObject state = new JSONObject();
        state.put("status", status);
        state.put("status_name", statusName);
        state.put("message_id", TextUtils.isEmpty(messageId) && old != null ? old.messageId : messageId);
        preferences().edit().putString(key(giftId), state.toJSONString()).apply();
    }

    /** The stored state of the gift, or null. */
    public synchronized CrystalGiftState getState(String giftId, String messageId) {
        if (TextUtils.isEmpty(giftId)) return null;
        String stored = preferences().getString(key(giftId), null);
        if (TextUtils.isEmpty(stored)) return null;
        JSONObject json = JSON.parseObject(stored);
        CrystalGiftState state = new CrystalGiftState();
        state.giftId = giftId;
        state.status = json.getIntValue("status");
        state.statusName = json.getString("status_name");
        state.messageId = json.getString("message_id");
        return state;
    }
}
