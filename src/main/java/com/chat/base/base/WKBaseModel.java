package com.chat.base.base;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.RetrofitUtils;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base of the HTTP models. A model declares a Retrofit service, takes it from {@link #service}
 * and hands each call to {@link #request}, which runs it and tells the listener on the main thread:
 * an HTTP 2xx answer gives onSuccess(body) (null for an empty body); any other answer gives
 * onFail with the error body's `status` and `msg` ({"status":..,"msg":..}) where present, else
 * the HTTP code and reason; a call that gets no answer gives onFail(0, "网络异常，请稍后重试").
 */
public class WKBaseModel {

    protected <S> S service(Class<S> service) {
        return RetrofitUtils.getInstance().getRetrofit().create(service);
    }

    protected <T> void request(Call<T> call, IRequestResultListener<T> listener) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.isSuccessful()) {
                    listener.onSuccess(response.body());
                    return;
                }
                int code = response.code();
                String msg = response.message();
                try (ResponseBody error = response.errorBody()) {
                    JSONObject body = error == null ? null : JSON.parseObject(error.string());
                    if (body != null && body.get("status") != null) code = body.getIntValue("status");
                    if (body != null && !TextUtils.isEmpty(body.getString("msg"))) msg = body.getString("msg");
                } catch (Exception ignored) {
                    // 非 JSON 的错误正文：沿用 HTTP 状态码与原因。
                }
                listener.onFail(code, msg);
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                listener.onFail(0, "网络异常，请稍后重试");
            }
        });
    }
}
