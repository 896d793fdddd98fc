/*
 * Snapshots the logged-in uid, token and session generation when constructed, then asks the server
 * for account status through a copied HTTP client. The response, along with the live config, goes
 * to AccountStatusGate.decide, which yields a Decision for the Result callback. isCurrent guards
 * start and logout so a check begun under one session cannot act on a later one. cancel aborts the
 * request started by start.
 */
package com.chat.base.net;

import com.alibaba.fastjson.JSON;
import com.chat.base.app.BusinessAuthorizationStore;
import com.chat.base.config.AccountStatusGate;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;

public final class AccountStatusCheck {
    /**
     * Captured once at construction; uid, token and generation are later compared with the live
     * config.
     */
    public final String uid = WKConfig.getInstance().getUid();
    public final String token = WKConfig.getInstance().getToken();
    private final long generation = WKConfig.getInstance().getSessionGeneration();
    private Call<Status> call;

    public boolean isCurrent() {
        WKConfig config = WKConfig.getInstance();
        // Empty or null credentials, or a logout in progress, make the check stale.
        return !config.isLoggingOut() && uid != null && !uid.isEmpty() && token != null && !token.isEmpty() && uid.equals(config.getUid()) && token.equals(config.getToken()) && generation == config.getSessionGeneration();
    }

    public void cancel() { if (call != null) call.cancel(); }

    public void start(Result result) {
        // A stale check answers STALE at once without any network call.
        if (!isCurrent()) { result.complete(AccountStatusGate.Decision.STALE); return; }
        // Dedicated client without cache or shared interceptors so the check hits the server directly.
        OkHttpClient.Builder builder = OkHttpUtils.getInstance().getOkHttpClient().newBuilder().cache(null).callTimeout(12, TimeUnit.SECONDS);
        builder.interceptors().clear();
        builder.networkInterceptors().clear();
        // The shared Retrofit is copied with the new client, and the request sends the snapshot
        // token and uid rather than the live values.
        call = RetrofitUtils.getInstance().getRetrofit().newBuilder().client(builder.build()).build().create(Service.class).status(token, uid);
        call.enqueue(new Callback<Status>() {
            @Override public void onResponse(Call<Status> originalCall, Response<Status> response) {
                Status body = response.body();
                String error = "";
                // Reads "code" from a JSON error body, and any read or parse failure leaves it
                // empty.
                if (response.errorBody() != null) { try { error = JSON.parseObject(response.errorBody().string()).getString("code"); } catch (Exception ignored) { } }
                // A missing body or status becomes status 1 and not allowed. allowed is true only
                // when account_status is present and allowed is TRUE, so {allowed:true} alone
                // still yields false.
                deliver(result, response.code(), body == null ? null : body.uid, body == null || body.account_status == null ? 1 : body.account_status, body != null && body.account_status != null && Boolean.TRUE.equals(body.allowed), error);
            }
            // A transport failure is reported as code 0, status 1, not allowed.
            @Override public void onFailure(Call<Status> originalCall, Throwable error) { deliver(result, 0, null, 1, false, ""); }
        });
    }

    private void deliver(Result result, int code, String actual, int status, boolean allowed, String error) {
        WKConfig config = WKConfig.getInstance();
        // decide gets both the snapshot and the current session values, so it can tell whether the
        // session changed during the request.
        result.complete(AccountStatusGate.decide(uid, token, generation, config.getUid(), config.getToken(), config.getSessionGeneration(), config.isLoggingOut(), code, actual, status, allowed, error));
    }

    public void logout() {
        // Acts only for a still-current session, clearing that uid's stored authorizations before
        // the forced logout runs with the snapshot token.
        if (!isCurrent()) return;
        BusinessAuthorizationStore.clearForUid(uid);
        EndpointManager.getInstance().invoke("wk_force_logout", token);
    }

    public interface Result { void complete(AccountStatusGate.Decision decision); }
    /**
     * Boxed types let fields missing from the JSON stay null, which start relies on.
     */
    public static final class Status { public String uid; public Integer account_status; public Boolean allowed; }
    interface Service { @GET("user/account/status") @Headers("Cache-Control: no-cache, no-store") Call<Status> status(@Header("token") String token, @Header("uid") String uid); }
}
