/*
 * Shows one crystal gift's detail: title, description, the viewer's received quantity, a status
 * tip and the claim records. initData reads giftId and messageID from the intent, registers a
 * change listener filtered to this giftId and calls loadDetail. loadDetail allows only one request
 * at a time; its result listener renders the views, stores a changed non-claimable status in
 * CrystalGiftStateStore, broadcasts refresh_crystal_gift and may schedule a poll. On a load, a
 * claim receipt carried in the intent can supply the detail in place of a network request.
 * Notifications that arrive during a request are remembered and replayed once afterwards.
 */
package cn.telrenix.im.crystalgift.view;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.telrenix.im.crystalgift.DB.CrystalGiftStateStore;
import cn.telrenix.im.crystalgift.R;
import cn.telrenix.im.crystalgift.adapter.CrystalGiftRecordAdapter;
import cn.telrenix.im.crystalgift.adapter.CrystalGiftRecordItem;
import cn.telrenix.im.crystalgift.databinding.ActGroupSendCrystalGiftDetailLayoutBinding;
import cn.telrenix.im.crystalgift.entity.CrystalGiftDetail;
import cn.telrenix.im.crystalgift.entity.CrystalGiftRecord;
import cn.telrenix.im.crystalgift.entity.CrystalGiftState;
import cn.telrenix.im.crystalgift.entity.CrystalGiftStatus;
import cn.telrenix.im.crystalgift.entity.GoldBeanLabels;
import cn.telrenix.im.crystalgift.service.CrystalGiftInteractionPolicy;
import cn.telrenix.im.crystalgift.service.CrystalGiftModel;
import cn.telrenix.im.crystalgift.service.CrystalGiftReceiptHandoff;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.WKApiConfig;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.CrystalGiftChanged;
import com.chat.base.glide.GlideUtils;
import com.chat.base.utils.StringUtils;
import com.chat.base.utils.WKToastUtils;

import java.util.ArrayList;
import java.util.List;

public class CrystalGiftDetailActivity extends WKBaseActivity<ActGroupSendCrystalGiftDetailLayoutBinding> {

    String giftId;
    CrystalGiftRecordAdapter adapter;
    /**
     * Together with giftId it keys the stored local state for this gift.
     */
    String messageID;
    private final Handler detailRefreshHandler = new Handler(Looper.getMainLooper());
    private final String changeListenerId = "crystal_detail_" + System.identityHashCode(this);
    private final Runnable detailRefreshRunnable = this::loadDetail;
    /**
     * Holds elapsedRealtime from the first PROCESSING result; 0 means no PROCESSING result has
     * been seen yet.
     */
    private long detailRefreshStartedAt;
    /**
     * Guards loadDetail so polls and notifications never start overlapping requests.
     */
    private boolean detailRequestInFlight;
    /**
     * Set when a change notification arrives mid-request, so exactly one extra load follows that
     * request however many notifications came in.
     */
    private boolean refreshAgain;
    @Override
    protected ActGroupSendCrystalGiftDetailLayoutBinding getViewBinding() {
        return ActGroupSendCrystalGiftDetailLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView tvTitle) {
        tvTitle.setText("");
    }

    @Override
    protected void initView() {
        wkVBinding.recyclerRecordView.setNestedScrollingEnabled(false);
        // Starts empty; each successful result replaces its contents through setList.
        adapter = new CrystalGiftRecordAdapter(new ArrayList<>(), this);
        initAdapter(wkVBinding.recyclerRecordView, adapter);
    }

    @Override
    protected void initListener() {
        wkVBinding.crystalGiftDetailIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        wkVBinding.crystalGiftReceiveQuantityTitleTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WKToastUtils.getInstance().showToast("金豆数量由星语金豆账户统一记录");

            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        Intent intent = getIntent();
        giftId = intent.getStringExtra("giftId");
        messageID = intent.getStringExtra("messageID");
        wkVBinding.crystalGiftReceiveTV.setText("正在加载金豆详情…");
        // Without a giftId no listener is registered and no request is made, so only the error
        // text is shown.
        if (TextUtils.isEmpty(giftId)) {
            wkVBinding.crystalGiftReceiveTV.setText("金豆信息不完整，无法加载详情");
            return;
        }
        EndpointManager.getInstance().setMethod(changeListenerId, "crystal_gift_detail_changed", object -> {
            // Only a payload equal to this giftId counts. Work is posted to the main handler,
            // which either loads now or flags a reload if a request is running.
            if (giftId != null && giftId.equals(object)) detailRefreshHandler.post(() -> { if (detailRequestInFlight) refreshAgain = true; else loadDetail(); });
            return null;
        });
        loadDetail();
    }

    private void loadDetail() {
        // Cancelling the queued poll here stops a scheduled refresh from firing right after a
        // notification-triggered load.
        if (detailRequestInFlight || isFinishing() || TextUtils.isEmpty(giftId)) return;
        detailRequestInFlight = true; detailRefreshHandler.removeCallbacks(detailRefreshRunnable);
        CrystalGiftModel.ICrystalGiftListener listener = (code, msg, giftDetail) -> {
            // Cleared first, on success and on failure alike, so the replay at the end of this
            // callback and later polls can start a new request.
            detailRequestInFlight = false;
        if (code == 200) {
            String title = GoldBeanLabels.packetTitle(giftDetail.title);
            String describe = giftDetail.describe;
            int myGiftStatus = giftDetail.my_gift_status;
            String recordTitle = GoldBeanLabels.systemLabel(giftDetail.record_title);
            String tipDesc = GoldBeanLabels.systemLabel(giftDetail.end_desc);
            String myQuantity = giftDetail.my_quantity;
            String myQuantityTitle = GoldBeanLabels.systemLabel(giftDetail.my_quantity_title);
            // This is a string comparison, so only null or the exact text "0" hides both quantity
            // rows.
            if (myQuantity == null || "0".equals(myQuantity)) {
                wkVBinding.crystalGiftReceiveQuantityLayout.setVisibility(View.GONE);
                wkVBinding.crystalGiftReceiveQuantityTitleLayout.setVisibility(View.GONE);
            } else {
                wkVBinding.crystalGiftReceiveQuantityLayout.setVisibility(View.VISIBLE);
                wkVBinding.crystalGiftReceiveQuantityTitleLayout.setVisibility(View.VISIBLE);
                wkVBinding.crystalGiftReceiveQuantityTV.setText(myQuantity);
                wkVBinding.crystalGiftReceiveQuantityTitleTV.setText(myQuantityTitle);
            }

            wkVBinding.crystalGiftTipLayout.setVisibility(View.GONE);
            // The tip is visible only for CLAIMABLE, PROCESSING and INVALID. PROCESSING and
            // INVALID use fixed resource strings, and every other status falls back to the
            // server's end_desc.
            if (myGiftStatus == CrystalGiftStatus.CLAIMABLE || myGiftStatus == CrystalGiftStatus.PROCESSING || myGiftStatus == CrystalGiftStatus.INVALID) {
                wkVBinding.crystalGiftTipLayout.setVisibility(View.VISIBLE);
            }
            if (myGiftStatus == CrystalGiftStatus.PROCESSING)
                wkVBinding.remarkTipTV.setText(R.string.crystal_gift_processing_tip);
            else if (myGiftStatus == CrystalGiftStatus.INVALID)
                wkVBinding.remarkTipTV.setText(R.string.crystal_gift_invalid_tip);
            else
                wkVBinding.remarkTipTV.setText(tipDesc);

            // A status is persisted and broadcast only when nothing is stored yet or the stored
            // status still needsRefresh, so a stored status that no longer needs refresh is left
            // as is and no repeat broadcast is sent.
            if (myGiftStatus != CrystalGiftStatus.CLAIMABLE) {
                CrystalGiftState oldState = CrystalGiftStateStore.getInstance().getState(giftId, messageID);
                if (oldState == null || CrystalGiftStatus.needsRefresh(oldState.status)) {
                    CrystalGiftChanged changed = new CrystalGiftChanged(giftId);
                    CrystalGiftStateStore.getInstance().save(giftId, giftDetail.my_gift_status, giftDetail.my_gift_status_name, messageID);
                    EndpointManager.getInstance().invoke("refresh_crystal_gift", changed);
                }
            }
            // An empty uid falls back to the default avatar; otherwise the avatar URL is requested
            // at 24x24.
            if (TextUtils.isEmpty(giftDetail.uid)) {
                GlideUtils.getInstance().showAvatarImg(this, "", "", wkVBinding.userImageAvIV);
            } else {
                String headUrl = WKApiConfig.getAvatarUrl(giftDetail.uid);
                GlideUtils.getInstance().showImg(this, headUrl + "?width=24&height=24", wkVBinding.userImageAvIV, 5);
            }
            wkVBinding.crystalGiftDetailTitleTV.setText(title);
            wkVBinding.crystalGiftDetailDescideTV.setText(describe);
            wkVBinding.crystalGiftReceiveTV.setText(recordTitle);
            List<CrystalGiftRecordItem> crystalGiftRecordItems = getCrystalGiftRecordItems(giftDetail);
            adapter.setList(crystalGiftRecordItems);
            wkVBinding.recordEmptyTV.setVisibility(crystalGiftRecordItems.isEmpty() ? View.VISIBLE : View.GONE);
            wkVBinding.recyclerRecordView.setVisibility(crystalGiftRecordItems.isEmpty() ? View.GONE : View.VISIBLE);
            // The start time is set once and never reset here, so elapsed counts from the first
            // PROCESSING result. Example: first PROCESSING at 10000 ms and a later result at 14500
            // ms pass 4500 to the policy; if it agrees, loadDetail runs again 1500 ms later.
            if (myGiftStatus == CrystalGiftStatus.PROCESSING && detailRefreshStartedAt == 0) detailRefreshStartedAt = SystemClock.elapsedRealtime();
            long elapsed = detailRefreshStartedAt == 0 ? 0 : SystemClock.elapsedRealtime() - detailRefreshStartedAt;
            if (CrystalGiftInteractionPolicy.shouldRefreshDetail(myGiftStatus, elapsed)) detailRefreshHandler.postDelayed(detailRefreshRunnable, 1500L);
        } else {
            // On failure the views keep whatever the last successful result showed.
            WKToastUtils.getInstance().showToast(GoldBeanLabels.notice(msg));
        }
            // Runs after both outcomes, replaying one load for notifications that came in during
            // the request.
            if (refreshAgain) { refreshAgain = false; detailRefreshHandler.post(detailRefreshRunnable); }
        };
        // A claim receipt handed over by the launching screen is consumed once instead of fetching the detail.
        Intent routeIntent = getIntent();
        String receiptToken = routeIntent.getStringExtra("crystal_claim_receipt");
        // The extra is removed once read, so later polls and notification loads on the same intent
        // find no token and fetch from the network.
        routeIntent.removeExtra("crystal_claim_receipt");
        // take gets the token, giftId, the launcher's session, a session built from the current
        // uid and token, the launch time (-1 when absent) and the current elapsed time; a non-null
        // result counts as a 200 result.
        CrystalGiftDetail claimed = CrystalGiftReceiptHandoff.take(receiptToken, giftId, routeIntent.getStringExtra("crystal_claim_session"),
                CrystalGiftReceiptHandoff.session(WKConfig.getInstance().getUid(), WKConfig.getInstance().getToken()),
                routeIntent.getLongExtra("crystal_claim_at", -1L), SystemClock.elapsedRealtime());
        // A handed-over detail runs through the same listener synchronously, so the in-flight flag
        // is cleared before loadDetail returns.
        if (claimed != null) listener.onResult(200, "", claimed);
        else CrystalGiftModel.getInstance().crystalGiftDetail(giftId, listener);
    }


    @Override
    protected void onDestroy() {
        // The listener is removed before super.onDestroy, and the pending poll is cancelled, so no
        // new poll or notification-driven load is queued from here.
        EndpointManager.getInstance().remove(changeListenerId);
        detailRefreshHandler.removeCallbacks(detailRefreshRunnable); super.onDestroy();
    }

    /**
     * Builds adapter items in server order, appending the unit to each quantity; a null or empty
     * record list gives an empty list.
     */
    private static List<CrystalGiftRecordItem> getCrystalGiftRecordItems(CrystalGiftDetail giftDetail) {
        List<CrystalGiftRecord> recordList = giftDetail.record_list;
        List<CrystalGiftRecordItem> list = new ArrayList<>();
        if (!StringUtils.isEmpty(recordList)) {
            for (int i = 0; i < recordList.size(); i++) {
                CrystalGiftRecord record = recordList.get(i);
                list.add(new CrystalGiftRecordItem(record.created_at, record.uid, record.user_name, record.quantity + "金豆"));
            }
        }
        return list;
    }
}
