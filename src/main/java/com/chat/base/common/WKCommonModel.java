package com.chat.base.common;

import com.chat.base.base.WKBaseModel;
import com.chat.base.config.WKConfig;
import com.chat.base.entity.DreamH5Nodes;
import com.chat.base.entity.WKAPPConfig;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.CommonResponse;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Common API calls: diagnostic log uploads (POST common/log/upload, a JSON body under the given
 * uid/token, ACK = HTTP 2xx with {"status":200}) and the Dream H5 node manifest.
 */
public class WKCommonModel extends WKBaseModel {

    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");

    private WKCommonModel() {
    }

    private static class CommonModelBinder {
        private static final WKCommonModel MODEL = new WKCommonModel();
    }

    public static WKCommonModel getInstance() {
        return CommonModelBinder.MODEL;
    }

    public interface IResultListener<T> {
        void onResult(T result);
    }

    interface CommonService {
        @POST("common/log/upload")
        Call<CommonResponse> uploadLog(@Header("uid") String uid, @Header("token") String token, @Body RequestBody body);

        @GET("common/dream_h5/nodes")
        Call<DreamH5Nodes> dreamH5Nodes();

        @GET("common/appconfig")
        Call<WKAPPConfig> appConfig();
    }

    /** Loads the server's app config into WKConfig (the short-drama tab reads it there). */
    public void getAppConfig() {
        request(service(CommonService.class).appConfig(), new IRequestResultListener<WKAPPConfig>() {
            @Override
            public void onSuccess(WKAPPConfig result) {
                if (result != null) WKConfig.getInstance().setAppConfig(result);
            }

            @Override
            public void onFail(int code, String msg) {
            }
        });
    }

    /** Uploads one verification-105 event, on the caller's thread. */
    public Response<CommonResponse> uploadVerification105Log(String uid, String token, String payload) throws IOException {
        return service(CommonService.class).uploadLog(uid, token, RequestBody.create(payload, JSON_TYPE)).execute();
    }

    /** Uploads a batch of customer diagnostics; the listener gets whether the server took it. */
    public void uploadCustomerDiagnostics(String uid, String token, String body, IResultListener<Boolean> listener) {
        request(service(CommonService.class).uploadLog(uid, token, RequestBody.create(body, JSON_TYPE)), new IRequestResultListener<CommonResponse>() {
            @Override
            public void onSuccess(CommonResponse result) {
                listener.onResult(result != null && result.status == 200);
            }

            @Override
            public void onFail(int code, String msg) {
                listener.onResult(false);
            }
        });
    }

    /**
     * Fetches the Dream H5 node manifest; the listener gets null on failure. Returns the cancel,
     * after which the listener is not called.
     */
    public Runnable getDreamH5Nodes(IResultListener<DreamH5Nodes> listener) {
        Call<DreamH5Nodes> call = service(CommonService.class).dreamH5Nodes();
        request(call, new IRequestResultListener<DreamH5Nodes>() {
            @Override
            public void onSuccess(DreamH5Nodes result) {
                if (!call.isCanceled()) listener.onResult(result);
            }

            @Override
            public void onFail(int code, String msg) {
                if (!call.isCanceled()) listener.onResult(null);
            }
        });
        return call::cancel;
    }
}
