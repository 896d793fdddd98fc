/*
 * Modal dialog for paying a send: onCreate fills the quantity text from bricks, cancel just
 * dismisses, and pay checks that a password was typed before dismissing and passing it on.
 */
package cn.telrenix.im.crystalgift.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import cn.telrenix.im.crystalgift.R;

import com.chat.base.utils.WKToastUtils;

/** Confirms a gold-bean send: shows the quantity and asks for the pay password. */
public class ConfirmCrystalGiftDialog extends Dialog {
    public interface IConfirmListener {
        void onConfirm(String payPassword);
    }

    /**
     * Public and set by the caller after construction; when left null, a confirmed password is
     * dropped after the dialog closes.
     */
    public IConfirmListener confirmListener;
    private final String bricks;

    public ConfirmCrystalGiftDialog(Context context, String bricks) {
        super(context);
        this.bricks = bricks;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; requesting a window feature after content is set makes
        // Android throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm_crystal_gift);
        TextView quantityTv = findViewById(R.id.confirm_quantity_t_v);
        EditText passwordEt = findViewById(R.id.pay_password_et);
        quantityTv.setText(getContext().getString(R.string.crystal_gift_confirm_quantity, bricks));
        findViewById(R.id.confirm_cancel_t_v).setOnClickListener(v -> dismiss());
        findViewById(R.id.confirm_pay_t_v).setOnClickListener(v -> {
            String password = passwordEt.getText().toString();
            // An empty field keeps the dialog open with a toast, so onConfirm never receives an
            // empty password.
            if (TextUtils.isEmpty(password)) {
                WKToastUtils.getInstance().showToast(getContext().getString(R.string.crystal_gift_input_pay_password));
                return;
            }
            dismiss();
            if (confirmListener != null) confirmListener.onConfirm(password);
        });
    }
}
