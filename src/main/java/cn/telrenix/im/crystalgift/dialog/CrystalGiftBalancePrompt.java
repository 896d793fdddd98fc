package cn.telrenix.im.crystalgift.dialog;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import cn.telrenix.im.crystalgift.entity.GoldBeanLabels;

import com.chat.base.endpoint.EndpointManager;
import com.chat.base.utils.WKDialogUtils;

/** The prompt for a send refused for want of gold beans: the reason, and a way to the account. */
public final class CrystalGiftBalancePrompt {
    private CrystalGiftBalancePrompt() {
    }

    /** Shows the prompt over a live activity; false (nothing shown) otherwise. */
    public static boolean showIfNeeded(Context context, String msg) {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) return false;
        WKDialogUtils.getInstance().showDialog(context, "金豆余额不足",
                TextUtils.isEmpty(msg) ? "金豆余额不足" : GoldBeanLabels.notice(msg), true, "取消", "查看金豆", 0, 0,
                index -> {
                    if (index == 1) EndpointManager.getInstance().invoke("open_brick_account", context);
                });
        return true;
    }
}
