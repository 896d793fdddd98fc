package cn.telrenix.im.crystalgift.service;

import android.text.TextUtils;

import cn.telrenix.im.crystalgift.DB.CrystalGiftStateStore;
import cn.telrenix.im.crystalgift.entity.BrickAccount;
import cn.telrenix.im.crystalgift.entity.BrickLedgerPage;
import cn.telrenix.im.crystalgift.entity.CrystalGiftDetail;
import cn.telrenix.im.crystalgift.entity.CrystalGiftState;
import cn.telrenix.im.crystalgift.entity.CrystalGiftStatus;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.CrystalGiftChanged;
import com.chat.base.net.IRequestResultListener;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The gold-bean API. Gift calls answer an {@link ICrystalGiftListener}: detail and open give 200
 * with the detail, or the server's code (4601: real name required) and message; send gives 1 on
 * success, or the server's code (3: balance too low) and message. Account, ledger and exchange
 * calls answer plain {@link IRequestResultListener}s (a refused exchange fails with 422).
 */
public class CrystalGiftModel extends WKBaseModel {
    /** History page size, as CrystalExchangeActivity counts pages. */
    public static final int HISTORY_PAGE_SIZE = 20;

    private CrystalGiftModel() {
    }

    private static class CrystalGiftModelBinder {
        private static final CrystalGiftModel MODEL = new CrystalGiftModel();
    }

    public static CrystalGiftModel getInstance() {
        return CrystalGiftModelBinder.MODEL;
    }

    public interface ICrystalGiftListener {
        void onResult(int code, String msg, CrystalGiftDetail giftDetail);
    }

    interface CrystalGiftService {
        @POST("crystal/gifts")
        Call<JSONObject> send(@Body JSONObject body);

        @GET("crystal/gifts/{gift_id}")
        Call<CrystalGiftDetail> detail(@Path("gift_id") String giftId);

        @POST("crystal/gifts/{gift_id}/open")
        Call<CrystalGiftDetail> open(@Path("gift_id") String giftId);

        @GET("crystal/account")
        Call<BrickAccount> account();

        @GET("crystal/ledger")
        Call<BrickLedgerPage> ledger();

        @GET("crystal/exchange/summary")
        Call<JSONObject> exchangeSummary();

        @POST("crystal/exchange")
        Call<JSONObject> submitExchange(@Body JSONObject body);

        @GET("crystal/exchange/history")
        Call<JSONObject> exchangeHistory(@Query("status") String status, @Query("page") int page, @Query("page_size") int pageSize);
    }

    private CrystalGiftService api() {
        return service(CrystalGiftService.class);
    }

    public void sendCrystalGift(JSONObject body, ICrystalGiftListener listener) {
        request(api().send(body), new IRequestResultListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject answer = result == null ? new JSONObject() : result;
                listener.onResult(1, answer.getString("msg"), answer.toJavaObject(CrystalGiftDetail.class));
            }

            @Override
            public void onFail(int code, String msg) {
                listener.onResult(code, msg, null);
            }
        });
    }

    public void crystalGiftDetail(String giftId, ICrystalGiftListener listener) {
        gift(TextUtils.isEmpty(giftId) ? null : api().detail(giftId), listener);
    }

    public void openCrystalGiftWithDetail(String giftId, ICrystalGiftListener listener) {
        gift(TextUtils.isEmpty(giftId) ? null : api().open(giftId), listener);
    }

    private void gift(Call<CrystalGiftDetail> call, ICrystalGiftListener listener) {
        if (call == null) {
            listener.onResult(404, "金豆信息不完整", null);
            return;
        }
        request(call, new IRequestResultListener<CrystalGiftDetail>() {
            @Override
            public void onSuccess(CrystalGiftDetail result) {
                if (result == null) listener.onResult(500, "金豆详情为空", null);
                else listener.onResult(200, "", result);
            }

            @Override
            public void onFail(int code, String msg) {
                listener.onResult(code, msg, null);
            }
        });
    }

    /**
     * A gift changed on the server: reload it, keep a settled status for the chat rows (and tell
     * them), then deliver the bare gift id to the crystal_gift_detail_changed listeners.
     */
    public void refreshChangedGift(String giftId) {
        if (TextUtils.isEmpty(giftId)) return;
        crystalGiftDetail(giftId, (code, msg, detail) -> {
            if (code == 200 && detail.my_gift_status != CrystalGiftStatus.CLAIMABLE) {
                CrystalGiftState old = CrystalGiftStateStore.getInstance().getState(giftId, null);
                if (old == null || CrystalGiftStatus.needsRefresh(old.status)) {
                    CrystalGiftStateStore.getInstance().save(giftId, detail.my_gift_status, detail.my_gift_status_name, null);
                    EndpointManager.getInstance().invoke("refresh_crystal_gift", new CrystalGiftChanged(giftId));
                }
            }
            EndpointManager.getInstance().invokes("crystal_gift_detail_changed", giftId);
        });
    }

    public void account(IRequestResultListener<BrickAccount> listener) {
        request(api().account(), listener);
    }

    public void ledger(IRequestResultListener<BrickLedgerPage> listener) {
        request(api().ledger(), listener);
    }

    public void exchangeSummary(IRequestResultListener<JSONObject> listener) {
        request(api().exchangeSummary(), listener);
    }

    public void submitExchange(JSONObject body, IRequestResultListener<JSONObject> listener) {
        request(api().submitExchange(body), listener);
    }

    /** One history page (1-based, HISTORY_PAGE_SIZE rows); an empty status lists every status. */
    public void exchangeHistory(String status, int page, IRequestResultListener<JSONObject> listener) {
        request(api().exchangeHistory(status == null ? "" : status, page, HISTORY_PAGE_SIZE), listener);
    }
}
