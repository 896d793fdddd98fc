/*
 * Shows a received crystal gift and lets the user open it. The constructor stores the gift
 * content, channel and message id, and onCreate fetches the gift detail to decide whether the open
 * button is enabled and which labels to show. A tap on the open image (or on the action text,
 * which forwards to it) spins the image while the open request runs. On success it starts the
 * detail activity with an optional claim receipt, reports the code to the listener and dismisses.
 * Every network callback first checks isShowing(), so a dialog closed early ignores late replies.
 */
package cn.telrenix.im.crystalgift.dialog;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telrenix.im.crystalgift.DB.CrystalGiftStateStore;
import cn.telrenix.im.crystalgift.R;
import cn.telrenix.im.crystalgift.entity.CrystalGiftDetail;
import cn.telrenix.im.crystalgift.entity.CrystalGiftStatus;
import cn.telrenix.im.crystalgift.entity.GoldBeanLabels;
import cn.telrenix.im.crystalgift.msgModel.CrystalGiftContent;
import cn.telrenix.im.crystalgift.service.CrystalGiftModel;
import cn.telrenix.im.crystalgift.service.CrystalGiftReceiptHandoff;
import cn.telrenix.im.crystalgift.view.CrystalGiftDetailActivity;

import com.chat.base.config.WKApiConfig;
import com.chat.base.config.WKConfig;
import com.chat.base.glide.GlideUtils;
import com.chat.base.utils.WKToastUtils;
import com.lorvevan.wukongim.entity.WKChannel;

public class ReceiveCrystalGiftDialog extends Dialog {
    /**
     * Used for strings, Glide loads, intents and the real-name prompt, so it must be able to start
     * activities.
     */
    public Context currentContext;
    private LinearLayout rootLayout;
    int keyboardHeight;
    CrystalGiftContent wkCrystalGiftContent;
 WKChannel wkChannel;
 boolean isSend;
    /**
     * Passed both to the state store when the gift cannot be claimed and to the detail activity as
     * "messageID".
     */
    public String messageId;
    /**
     * Optional; set by the caller before a successful open, and only called on success, with the
     * 200 code, just before dismiss.
     */
    public CrystalGiftReceiveListener crystalGiftReceiveListener;
    public String quantityCrystalGift;
    public ReceiveCrystalGiftDialog(Context context, CrystalGiftContent giftContent, boolean isSend, String  messageId, WKChannel wkChannel) {
        super(context);
        currentContext = context;
        wkCrystalGiftContent = giftContent;
        this.wkChannel = wkChannel;
        this.isSend = isSend;
        this.messageId = messageId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_receive_crystal_gift_dialog);

        TextView titleTextView = findViewById(R.id.receive_title_t_v);
        TextView descriptionTextView = findViewById(R.id.receive_describe_t_v);
        TextView goldBeanActionTextView = findViewById(R.id.gold_bean_action_t_v);
        ImageView openCrystalGiftImageView = findViewById(R.id.open_crystal_gift_i_v);
        ImageView closeCrystalGiftImageView = findViewById(R.id.close_crystal_gift_i_v);
        ImageView userImageView = findViewById(R.id.user_image_av_i_v);
        // Disabled until the detail request proves the gift is claimable, so a tap cannot open a
        // gift whose state is not yet known.
        openCrystalGiftImageView.setEnabled(false);
        goldBeanActionTextView.setText(R.string.crystal_gift_no_receive);

        CrystalGiftModel.getInstance().crystalGiftDetail(wkCrystalGiftContent.giftId, (int code, String msg, CrystalGiftDetail giftDetail) -> {
            // The reply can arrive after the user closed the dialog; touching its views then would
            // update a window that is gone.
            if (!isShowing()) return;
            if (code == 200) {
                openCrystalGiftImageView.setEnabled(giftDetail.my_gift_status == CrystalGiftStatus.CLAIMABLE);
                goldBeanActionTextView.setText(giftDetail.my_gift_status == CrystalGiftStatus.CLAIMABLE ? currentContext.getString(R.string.gold_bean_claim_action) : giftDetail.my_gift_status_name);
                titleTextView.setText(giftDetail.title);
                descriptionTextView.setText(giftDetail.my_gift_status == CrystalGiftStatus.CLAIMABLE ? giftDetail.describe : giftDetail.my_gift_status_name);
                // Only final states are stored, keyed by giftId with the message id, so a
                // claimable gift is fetched again next time.
                if (giftDetail.my_gift_status != CrystalGiftStatus.CLAIMABLE) {
                    CrystalGiftStateStore.getInstance().save(wkCrystalGiftContent.giftId, giftDetail.my_gift_status, giftDetail.my_gift_status_name, messageId);
                }

                // With no uid a default avatar is drawn; otherwise the avatar URL gets a 24×24
                // size query, e.g. "<avatar url>?width=24&height=24".
                if (TextUtils.isEmpty(giftDetail.uid)) {
                    GlideUtils.getInstance().showAvatarImg(currentContext, "", "", userImageView);
                } else {
                    String url = WKApiConfig.getAvatarUrl(giftDetail.uid);
                    GlideUtils.getInstance().showImg(currentContext, url + "?width=24&height=24", userImageView, 5);
                }

            }
        });

        openCrystalGiftImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabled at once so a second tap cannot send a second open request while this
                // one runs.
                openCrystalGiftImageView.setEnabled(false);

                // Spins about the Y axis from 360° through 180° to 0° once per second and repeats
                // until the reply cancels it.
                ObjectAnimator anim = ObjectAnimator.ofFloat(openCrystalGiftImageView, "rotationY", 360f,180f,0f);
                anim.setDuration(1000);
                anim.setRepeatCount(ObjectAnimator.INFINITE);
                anim.start();

                // If the dialog was dismissed between the tap and here, the spin is stopped and no
                // request is sent.
                if (!isShowing()) { anim.cancel(); return; }
                CrystalGiftModel.getInstance().openCrystalGiftWithDetail(wkCrystalGiftContent.giftId,(int code, String msg, CrystalGiftDetail giftDetail)  ->{
                    anim.cancel();
                    if (!isShowing()) return;
                    // Re-enabled before the error branches so the user can retry after a failure
                    // toast or the real-name prompt.
                    openCrystalGiftImageView.setEnabled(true);
                    if (code != 200) {
                        // Code 4601 leads to the real-name prompt instead of a toast, and this
                        // dialog stays open behind it.
                        if (code == 4601) {
                            showRealNameRequiredDialog();
                            return;
                        }
                        WKToastUtils.getInstance().showToast(GoldBeanLabels.notice(msg));
                        return;
                    }

                    Intent giftDetailsIntent = new Intent(currentContext, CrystalGiftDetailActivity.class);
                    giftDetailsIntent.putExtra("giftId", wkCrystalGiftContent.giftId);
                    giftDetailsIntent.putExtra("messageID", messageId);
                    // encode may return null; then the activity gets only the gift and message
                    // ids, without receipt, session or time.
                    String receipt = CrystalGiftReceiptHandoff.encode(giftDetail, wkCrystalGiftContent.giftId);
                    if (receipt != null) {
                        giftDetailsIntent.putExtra("crystal_claim_receipt", receipt);
                        giftDetailsIntent.putExtra(
                                "crystal_claim_session",
                                CrystalGiftReceiptHandoff.session(
                                        WKConfig.getInstance().getUid(),
                                        WKConfig.getInstance().getToken()));
                        // elapsedRealtime counts from boot and is not wall-clock time, so the
                        // reader can only compare it with another elapsedRealtime value from the
                        // same boot.
                        giftDetailsIntent.putExtra("crystal_claim_at", SystemClock.elapsedRealtime());
                    }
                    currentContext.startActivity(giftDetailsIntent);
                    if (crystalGiftReceiveListener != null) {
                        crystalGiftReceiveListener.onResult(code);
                    }
                    dismiss();
                });
            }
        });

        // Tapping the action text acts like tapping the open image, but only while the image is
        // enabled, so it follows the same claimable and busy guards.
        goldBeanActionTextView.setOnClickListener(v -> {
            if (openCrystalGiftImageView.isEnabled()) {
                openCrystalGiftImageView.performClick();
            }
        });
        closeCrystalGiftImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Full screen with a transparent window background, so only the layout's own drawables are
        // seen.
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Asks the user to complete real-name verification. The positive button starts that screen by
     * explicit class name in this app's package and also dismisses the gift dialog. The negative
     * button only closes the alert.
     */
    private void showRealNameRequiredDialog() {
        new AlertDialog.Builder(currentContext)
                .setMessage(R.string.crystal_gift_real_name_required)
                .setNegativeButton(R.string.crystal_gift_real_name_cancel, null)
                .setPositiveButton(R.string.crystal_gift_go_to_real_name, (dialog, which) -> {
                    Intent intent = new Intent();
                    intent.setClassName(currentContext.getPackageName(), "com.chat.uikit.user.security.RealNameVerificationActivity");
                    currentContext.startActivity(intent);
                    dismiss();
                })
                .show();
    }

    public interface CrystalGiftReceiveListener {
        void onResult(int code);
    }


}
