/*
 * Wires the crystal gift module into the chat app through one lazily created singleton. init must
 * run before any of its handlers fire. It stores the Context weakly for later use and listens for
 * a "crystal_gift_changed" command, which makes the gift model refresh that gift. It registers the
 * message content class and an item view provider, then sets three endpoint handlers: one opens
 * the gift detail screen, one builds a personal-center menu entry and one opens the brick account
 * screen. The menu entry's click action and the account handler both read the weakly held Context
 * that init stored.
 */
package cn.telrenix.im.crystalgift;

import android.content.Context;
import android.content.Intent;

import cn.telrenix.im.crystalgift.msgModel.CrystalGiftContent;
import cn.telrenix.im.crystalgift.provider.CrystalGiftMessageProvider;
import cn.telrenix.im.crystalgift.service.CrystalGiftModel;
import cn.telrenix.im.crystalgift.view.BrickAccountActivity;
import cn.telrenix.im.crystalgift.view.CrystalGiftDetailActivity;

import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.CrystalGiftMenu;
import com.chat.base.endpoint.entity.PersonalInfoMenu;
import com.chat.base.msgitem.WKMsgItemViewManager;
import com.lorvevan.wukongim.WKIM;

import java.lang.ref.WeakReference;

public class CrystalGiftApplication {
    private CrystalGiftApplication() {

    }

    public static CrystalGiftApplication getInstance() {
        return CrystalGiftApplicationBinder.instance;
    }

    /**
     * Holder idiom: the JVM creates the instance only when getInstance first touches this nested
     * class, and class initialization makes that creation thread-safe.
     */
    private static class CrystalGiftApplicationBinder {
        static final CrystalGiftApplication instance = new CrystalGiftApplication();
    }

    /**
     * Held weakly so this singleton does not keep the Context alive; readers must handle get()
     * returning null once it has been collected.
     */
    private WeakReference<Context> mContext;

    /**
     * Each call replaces the stored Context and repeats every registration below.
     */
    public void init(Context context) {
        mContext = new WeakReference<>(context);
        WKIM.getInstance().getCMDManager().addCmdListener("crystal_gift_changed", wkcmd -> {
            // Commands that arrive without a parameter object are ignored.
            if ("crystal_gift_changed".equals(wkcmd.cmdKey) && wkcmd.paramJsonObject != null) {
                CrystalGiftModel.getInstance().refreshChangedGift(wkcmd.paramJsonObject.optString("gift_id"));
            }
        });
        WKIM.getInstance().getMsgManager().registerContentMsg(CrystalGiftContent.class);
        WKMsgItemViewManager.getInstance().addChatItemViewProvider(9, new CrystalGiftMessageProvider());

        EndpointManager.getInstance().setMethod("crystal_gift_detail",
                object -> {
                    // Any argument that is not a CrystalGiftMenu is ignored, and the handler
                    // returns null in every case. The menu's billId is passed under the "giftId"
                    // extra.
                    if (object instanceof CrystalGiftMenu) {
                        CrystalGiftMenu crystalGiftMenu = (CrystalGiftMenu) object;
                        Intent intent = new Intent(crystalGiftMenu.activity, CrystalGiftDetailActivity.class);
                        intent.putExtra("giftId", crystalGiftMenu.billId);
                        crystalGiftMenu.activity.startActivity(intent);
                    }
                    return null;
                }
        );

        EndpointManager.getInstance().setMethod("personal_center_brick",
                "personal_center",
                995,
                object -> new PersonalInfoMenu(
                        com.chat.base.R.drawable.ry_me_crystal,
                        "金豆",
                        "余额、冻结与流水",
                        () -> {
                            // If the stored Context was collected, the tap does nothing. NEW_TASK
                            // is always added because this Context need not be an Activity.
                            Context targetContext = mContext.get();
                            if (targetContext == null) {
                                return;
                            }
                            Intent intent = new Intent(targetContext, BrickAccountActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            targetContext.startActivity(intent);
                        }
                )
        );

        EndpointManager.getInstance().setMethod("open_brick_account",
                object -> {
                    // A Context passed in takes priority over the stored one. The handler returns
                    // false only when neither is available and true after it starts the screen.
                    Context targetContext = object instanceof Context ? (Context) object : mContext.get();
                    if (targetContext == null) {
                        return false;
                    }
                    Intent intent = new Intent(targetContext, BrickAccountActivity.class);
                    // Starting an activity from a non-Activity Context requires NEW_TASK, while an
                    // Activity can start one in its own task.
                    if (!(targetContext instanceof android.app.Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    targetContext.startActivity(intent);
                    return true;
                }
        );
    }
}
