/*
 * Builds a small form in code and posts the trimmed real name as {"real_name": name} through
 * Retrofit. The button stays disabled while a request is in flight. Success shows a toast and
 * closes the screen; failure re-enables the button and shows the server's message.
 */
package com.chat.uikit.user.security;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseActivity;
import com.chat.base.base.WKBaseModel;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.utils.WKToastUtils;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/** Real-name verification: the user's real name goes to the server (POST user/realname). */
public class RealNameVerificationActivity extends WKBaseActivity<ViewBinding> {
    /**
     * Created only in getViewBinding; initListener reads them, so getViewBinding must run first.
     */
    EditText nameEt;
    Button submitBtn;

    interface RealNameService {
        @POST("user/realname")
        Call<JSONObject> submit(@Body JSONObject body);
    }

    private static class RealNameModel extends WKBaseModel {
        /**
         * Builds the Retrofit call from RealNameService and passes it, with the listener, to the
         * base model's request.
         */
        void submit(String realName, IRequestResultListener<JSONObject> listener) {
            JSONObject body = new JSONObject();
            body.put("real_name", realName);
            request(service(RealNameService.class).submit(body), listener);
        }
    }

    @Override
    protected ViewBinding getViewBinding() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, rounded; at density 2.75 this gives 44 px.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        nameEt = new EditText(this);
        nameEt.setHint("请输入真实姓名");
        nameEt.setSingleLine(true);
        root.addView(nameEt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        submitBtn = new Button(this);
        submitBtn.setText("提交认证");
        root.addView(submitBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // ViewBinding has one method, getRoot, so a lambda returning the built layout stands in
        // for a generated binding.
        return () -> root;
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText("实名认证");
    }

    @Override
    protected void initListener() {
        submitBtn.setOnClickListener(v -> {
            // Trimming means a name made only of spaces is rejected just like an empty one.
            String name = nameEt.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                WKToastUtils.getInstance().showToast("请输入真实姓名");
                return;
            }
            // Disabled until the server answers, so repeated taps do not send the same request
            // twice.
            submitBtn.setEnabled(false);
            new RealNameModel().submit(name, new IRequestResultListener<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                    WKToastUtils.getInstance().showToast("实名认证已完成");
                    finish();
                }

                @Override
                public void onFail(int code, String msg) {
                    // Only failure re-enables the button; on success the activity finishes
                    // instead.
                    submitBtn.setEnabled(true);
                    WKToastUtils.getInstance().showToast(msg);
                }
            });
        });
    }
}
