/*
 * Lets the user send a crystal gift to the selected channel. onCreate mirrors the typed quantity
 * into a preview label and validates it when Send is tapped. It then opens a confirm dialog, whose
 * listener receives the pay password and posts one send request. The sendInFlight flag and the
 * disabled button keep at most one request running; its callback clears them whatever the result.
 * Only a code of 1 announces the send through EndpointManager and closes the dialog.
 */
package cn.telrenix.im.crystalgift.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telrenix.im.crystalgift.R;
import cn.telrenix.im.crystalgift.entity.BrickQuantity;
import cn.telrenix.im.crystalgift.entity.CrystalGiftDetail;
import cn.telrenix.im.crystalgift.entity.GoldBeanLabels;
import cn.telrenix.im.crystalgift.service.CrystalGiftModel;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.utils.StringUtils;
import com.chat.base.utils.WKDialogUtils;
import com.chat.base.utils.WKToastUtils;
import com.lorvevan.wukongim.entity.WKChannel;

import java.util.Objects;
import java.util.UUID;

public class SendCrystalGiftDialog extends Dialog {
    public Context dialogContext ;
    public WKChannel selectChannel ;
    public String TAG = "SendCrystalGiftDialog";
    /**
     * True from the moment a request is posted until its callback runs; each path that could start
     * a send checks it first.
     */
    private boolean sendInFlight;

    public SendCrystalGiftDialog(Context context, WKChannel selectChannel) {
        super(context);
        dialogContext = context;
        this.selectChannel = selectChannel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_send_crystal_gift_view_dialog);

        EditText quantityEditText = findViewById(R.id.quantity_et);
        EditText remarkEditText = findViewById(R.id.remark_et);
        TextView quantityTextView = findViewById(R.id.quantity_t_v);
        TextView sendButtonTextView = findViewById(R.id.send_button);
        ImageView closeCrystalGiftImageView = findViewById(R.id.close_i_v);

        quantityEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Copies the raw text each time it changes, so the label shows the input even
                // before it is validated.
                quantityTextView.setText(s.toString());
            }
        });



        sendButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sendInFlight) return;
                // An empty field gets a dialog; a non-empty but bad value gets the toast below
                // instead.
                if (Objects.requireNonNull(quantityEditText.getText()).toString().isEmpty()) {
                    WKDialogUtils.getInstance().showSingleBtnDialog(dialogContext,"",dialogContext.getString(R.string.crystal_gift_quantity_empty),"",null);

                    return;
                }
                // Returns the quantity as a positive decimal string, or null when it is not valid;
                // the toast says more than 0 with at most two decimals.
                String bricks = BrickQuantity.positiveDecimal(quantityEditText.getText().toString());
                if (bricks == null) {
                    WKToastUtils.getInstance().showToast("金豆数量需大于0，最多支持2位小数");
                    return;
                }
                ConfirmCrystalGiftDialog inputDialog = new ConfirmCrystalGiftDialog(dialogContext, bricks);
                // One id per tap on Send; both request_id and business_no come from it, e.g.
                // "abc…" gives business_no "android-brick-abc…".
                String operationId = UUID.randomUUID().toString();
                inputDialog.confirmListener = (String payPassword)  ->{
                    // Checked again because the confirm dialog can fire after another send has
                    // started, or after a send from another confirm dialog closed this one.
                    if (sendInFlight || !isShowing()) return;
                    sendInFlight = true;
                    // Disabled with a busy label so a tap cannot queue a second send while the
                    // request runs.
                    sendButtonTextView.setEnabled(false);
                    sendButtonTextView.setText("发送中…");

                    JSONObject body = new JSONObject();
                    body.put("request_id", operationId);
                    body.put("business_no", "android-brick-" + operationId);
                    // The same channel id is sent as both channel_id and recipient_uid; one
                    // envelope of type 1 holds the whole quantity.
                    body.put("channel_id", selectChannel.channelID);
                    body.put("channel_type", selectChannel.channelType);
                    // An empty remark is replaced by the default remark string, so the server
                    // always receives a non-empty remark.
                    body.put("remark", StringUtils.isEmpty(remarkEditText.getText().toString()) ? dialogContext.getString(R.string.crystal_gift_input_remark) : remarkEditText.getText().toString());
                    body.put("envelope_type", 1);
                    body.put("total_quantity", bricks);
                    body.put("count", 1);
                    body.put("pay_password", payPassword);
                    body.put("recipient_uid", selectChannel.channelID);
                    CrystalGiftModel.getInstance().sendCrystalGift(body, (int code, String msg, CrystalGiftDetail giftDetail) ->{
                        // Reset before any branch, so the button works again after every outcome,
                        // including errors and the balance prompt.
                        sendInFlight = false;
                        sendButtonTextView.setEnabled(true);
                        sendButtonTextView.setText(R.string.crystal_gift_send_button);
                        // On code 3 the balance prompt may take over; when it shows, the toast is
                        // skipped. If it does not show, the toast runs as usual.
                        if (code == 3 && CrystalGiftBalancePrompt.showIfNeeded(dialogContext, msg)) return;
                        WKToastUtils.getInstance().showToast(GoldBeanLabels.notice(msg));
                        // Any code other than 1 leaves the dialog open after the toast, so the
                        // user can change the input and try again.
                        if (code != 1) return;
                        EndpointManager.getInstance().invoke("crystal_gift_sent",selectChannel);
                        dismiss();
                    });
                };
                inputDialog.show();
            }
        });

        closeCrystalGiftImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Returns false, so touches on the gift layout are not consumed and reach whatever handles
        // them next.
        findViewById(R.id.crystal_gift_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false; // 返回false表示事件没有被消费
            }
        });


        // Same full-screen, transparent window setup as the receive dialog, so the layout draws
        // its own background.
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }
}
