package com.chat.base.net;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;
import com.chat.base.config.WKApiConfig;

import retrofit2.Retrofit;

/**
 * The app's Retrofit: base address {@link WKApiConfig#baseUrl}, the shared OkHttp client, fastjson
 * for bodies (entities' public fields, JSONObject, String; Void and ResponseBody are Retrofit's
 * own), and answers delivered on the main thread.
 */
public class RetrofitUtils {

    private final Retrofit retrofit;

    private RetrofitUtils() {
        retrofit = new Retrofit.Builder()
                .baseUrl(WKApiConfig.baseUrl)
                .client(OkHttpUtils.getInstance().getOkHttpClient())
                .addConverterFactory(Retrofit2ConverterFactory.create())
                .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                .build();
    }

    private static class RetrofitUtilsBinder {
        private static final RetrofitUtils UTILS = new RetrofitUtils();
    }

    public static RetrofitUtils getInstance() {
        return RetrofitUtilsBinder.UTILS;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }
}
