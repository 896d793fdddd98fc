/*
 * Tests the HTTP layer through Model, a WKBaseModel subclass whose run() sends a Retrofit call and
 * stores either the decoded value or the failure, as code and message, in one reference. Routes
 * are registered on the test API server per test. Sign-in posts to user/login and stores the
 * session, and await idles the main looper until a condition holds. Covered are session headers
 * and 401 on a cleared session, the queue for verification 105 answers, and binary bodies through
 * the logging interceptor.
 */
package com.chat.base.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chat.base.WKBaseApplication;
import com.chat.base.base.WKBaseModel;
import com.chat.base.config.WKApiConfig;
import com.chat.base.config.WKBinder;
import com.chat.base.config.WKConfig;
import com.chat.base.entity.UserInfoEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import stubs.server.ApiServer;
import stubs.server.HttpRoutes;
import stubs.server.StandIns;
import stubs.server.StandInTestRunner;

@RunWith(StandInTestRunner.class)
public class HttpLayerTest {

    public static class Who {
        public String uid;
        public String name;
    }

    interface TestService {
        @GET("test/whoami")
        Call<Who> whoami();

        @POST("test/verify")
        Call<JSONObject> verify(@Body JSONObject answer);
    }

    /**
     * Results arrive through the listener, so callers poll the returned reference with await.
     */
    static class Model extends WKBaseModel {
        <T> AtomicReference<Object> run(Call<T> call) {
            AtomicReference<Object> result = new AtomicReference<>();
            request(call, new IRequestResultListener<T>() {
                @Override public void onSuccess(T value) { result.set(value); }
                @Override public void onFail(int code, String msg) { result.set(code + " " + msg); }
            });
            return result;
        }

        TestService api() {
            return service(TestService.class);
        }
    }

    private final Model model = new Model();

    @Test
    public void signedInRequestCarriesSessionAndAnswersListener() throws Exception {
        // The true flag makes the route require a session; the reply echoes the caller's uid and
        // the account's name.
        StandIns.api().route("GET", "/v1/test/whoami", true, call -> ApiServer.Reply.ok(
                "{\"uid\":\"" + call.uid + "\",\"name\":\"" + StandIns.api().accounts.nameByUid.get(call.uid) + "\"}"));
        // Cleared first, so the later wait shows that a sign-in loads the app config again.
        WKConfig.getInstance().setAppConfig(null);
        UserInfoEntity user = signIn("alice");
        AtomicReference<Object> answer = model.run(model.api().whoami());
        await(() -> answer.get() != null);
        assertEquals(user.uid, ((Who) answer.get()).uid);
        assertEquals("alice", ((Who) answer.get()).name);
        await(() -> WKConfig.getInstance().getAppConfig() != null); // the start loads the app config for the session

        // Without a stored session the same route answers 401, which reaches onFail as 401
        // unauthorized.
        WKConfig.getInstance().clearInfo();
        AtomicReference<Object> refused = model.run(model.api().whoami());
        await(() -> refused.get() != null);
        assertEquals("401 unauthorized", refused.get());
    }

    @Test
    public void verification105AnswerIsUploadedOnceAndDeletedOnAck() throws Exception {
        // The route echoes the posted body with status 400, so each answer() makes the client see
        // its own body as an error reply.
        StandIns.api().route("POST", "/v1/test/verify", false, call -> ApiServer.Reply.json(400, call.text()));
        UserInfoEntity user = signIn("bob");
        File queue = new File(WKBaseApplication.getInstance().getContext().getFilesDir(), "verification105");
        answer("code", "105");
        // The first 105 code must be uploaded once under this user, and its queue file deleted
        // after the ACK.
        await(() -> uploads(user.uid) == 1 && queued(queue) == 0);
        assertEquals("http_structured_code_candidate", JSON.parseObject(HttpRoutes.LOGS.get(user.uid).get(0)).getString("component"));
        answer("msg", "验证失败：105"); // within 10 minutes of the last: not recorded

        // Advancing the main looper by 11 minutes moves past that window.
        ShadowLooper.idleMainLooper(Duration.ofMinutes(11).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        UserInfoEntity stale = new UserInfoEntity();
        stale.uid = user.uid;
        stale.token = "expired";
        // A session with a refused token makes the upload fail, so the event stays queued.
        WKConfig.getInstance().saveUserInfo(stale);
        answer("msg", "验证失败：105");
        await(() -> queued(queue) == 1);
        // Gives any pending upload time to act before checking that the file is still queued.
        Thread.sleep(300);
        assertEquals(1, queued(queue)); // no ACK under a refused token: kept
        WKConfig.getInstance().saveUserInfo(user); // a new session flushes the queue
        await(() -> queued(queue) == 0 && uploads(user.uid) == 2);
        assertEquals("http_verification_text_match", JSON.parseObject(HttpRoutes.LOGS.get(user.uid).get(1)).getString("component"));
    }

    @Test
    public void binaryBodyPassesLogInterceptorByteForByte() throws Exception {
        byte[] image = new byte[70 * 1024];
        // The bytes include zero and non-text values, so any text decoding in the log interceptor
        // would change them.
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 31 + 0x89);
        StandIns.api().route("GET", "/v1/test/image", false, call -> new ApiServer.Reply(200, image, "image/png"));
        WKBinder.debugHttp = true;
        try (Response response = OkHttpUtils.getInstance().getOkHttpClient()
                .newCall(new Request.Builder().url(WKApiConfig.baseUrl + "test/image").build()).execute()) {
            assertEquals("image/png", response.header("Content-Type"));
            assertArrayEquals(image, response.body().bytes());
        } finally {
            WKBinder.debugHttp = false;
        }
    }

    private void answer(String key, String value) throws InterruptedException {
        JSONObject body = new JSONObject();
        body.put(key, value);
        AtomicReference<Object> result = model.run(model.api().verify(body));
        await(() -> result.get() != null);
    }

    /** Signs in through the sign-in stand-in and stores the session, as the login would. */
    public static UserInfoEntity signIn(String name) throws Exception {
        RequestBody body = RequestBody.create("{\"name\":\"" + name + "\"}", MediaType.get("application/json"));
        try (Response response = OkHttpUtils.getInstance().getOkHttpClient()
                .newCall(new Request.Builder().url(WKApiConfig.baseUrl + "user/login").post(body).build()).execute()) {
            // The login reply body is read straight into UserInfoEntity, so its fields must match
            // that class.
            UserInfoEntity user = JSON.parseObject(response.body().string(), UserInfoEntity.class);
            WKConfig.getInstance().saveUserInfo(user);
            return user;
        }
    }

    private static int uploads(String uid) {
        List<String> logs = HttpRoutes.LOGS.get(uid);
        // A uid with no uploads has no list, which counts as zero.
        return logs == null ? 0 : logs.size();
    }

    /** The events a diagnostics queue folder holds. */
    public static int queued(File dir) {
        // File.list returns null when the folder does not exist, which counts as empty.
        String[] files = dir.list((d, n) -> n.endsWith(".json"));
        return files == null ? 0 : files.length;
    }

    /** Idles the main looper until done holds, failing after about 5 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 500 passes of 10 ms give the 5 s bound; the assert turns a timeout into a failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
