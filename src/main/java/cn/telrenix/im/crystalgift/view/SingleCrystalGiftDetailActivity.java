/*
 * Shows the claim details of one gift, named by the giftId extra, and keeps them current. initData
 * registers a listener for "crystal_gift_detail_changed" and then calls loadDetail, which asks
 * CrystalGiftModel for the detail and fills the header, the tip, the user's quantity and the
 * record list. Only one request runs at a time. A change event that arrives during a request sets
 * a flag so the callback reloads once more. While CrystalGiftInteractionPolicy allows it, the
 * callback also schedules another load after 1.5 s. onDestroy removes the listener and any pending
 * load.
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
import cn.telrenix.im.crystalgift.databinding.ActSendCrystalGiftDetailLayoutBinding;
import cn.telrenix.im.crystalgift.entity.CrystalGiftDetail;
import cn.telrenix.im.crystalgift.entity.CrystalGiftRecord;
import cn.telrenix.im.crystalgift.entity.CrystalGiftStatus;
import cn.telrenix.im.crystalgift.entity.GoldBeanLabels;
import cn.telrenix.im.crystalgift.service.CrystalGiftInteractionPolicy;
import cn.telrenix.im.crystalgift.service.CrystalGiftModel;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.utils.WKTimeUtils;
import com.chat.base.utils.WKToastUtils;

import java.util.ArrayList;
import java.util.List;

public class SingleCrystalGiftDetailActivity extends WKBaseActivity<ActSendCrystalGiftDetailLayoutBinding> {
    String giftId;
    String messageID;
    CrystalGiftRecordAdapter adapter;
    /**
     * Change events and delayed polls are posted here, so they run on the main thread.
     */
    private final Handler detailRefreshHandler = new Handler(Looper.getMainLooper());
    /**
     * The identity hash makes the key differ for each screen instance, so onDestroy removes only
     * this screen's listener.
     */
    private final String changeListenerId = "crystal_detail_" + System.identityHashCode(this);
    /**
     * A single runnable instance lets removeCallbacks cancel a pending poll before a new request
     * starts.
     */
    private final Runnable detailRefreshRunnable = this::loadDetail;
    /**
     * Set from the start of a request until its callback runs, and loadDetail returns early while
     * it is set.
     */
    private boolean detailRequestInFlight;
    /**
     * Any number of change events during one request collapse into a single reload after that
     * request ends.
     */
    private boolean refreshAgain;
    /**
     * Holds 0 until the first PROCESSING response arrives and is never reset, so the elapsed time
     * keeps growing across polls.
     */
    private long detailRefreshStartedAt;

    @Override
    protected ActSendCrystalGiftDetailLayoutBinding getViewBinding() {
        return ActSendCrystalGiftDetailLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView tvTitle) {
        tvTitle.setText("");
    }

    @Override
    protected void initView() {
        wkVBinding.recyclerRecordView.setNestedScrollingEnabled(false);
        // The adapter starts empty, and each successful load replaces its list through setList.
        adapter = new CrystalGiftRecordAdapter(new ArrayList<>(), SingleCrystalGiftDetailActivity.this);
        initAdapter(wkVBinding.recyclerRecordView, adapter);
    }

    @Override
    protected void initListener() {
        wkVBinding.crystalGiftDetailIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        Intent intent = getIntent();
        giftId = intent.getStringExtra("giftId");
        // messageID is used only when the status is saved to CrystalGiftStateStore, and it may be
        // null.
        messageID = intent.getStringExtra("messageID");
        wkVBinding.crystalGiftReceiveTV.setText("正在加载金豆详情…");
        // Without a giftId, no listener is registered and no request is sent.
        if (TextUtils.isEmpty(giftId)) {
            wkVBinding.crystalGiftReceiveTV.setText("金豆信息不完整，无法加载详情");
            return;
        }
        // The event fires for any gift, so its payload is compared with giftId. A reload during a
        // request is deferred through refreshAgain rather than dropped by loadDetail's guard.
        EndpointManager.getInstance().setMethod(changeListenerId, "crystal_gift_detail_changed", object -> {
            if (giftId != null && giftId.equals(object)) {
                detailRefreshHandler.post(() -> {
                    if (detailRequestInFlight) {
                        refreshAgain = true;
                    } else {
                        loadDetail();
                    }
                });
            }
            return null;
        });
        loadDetail();
    }

    private void loadDetail() {
        if (detailRequestInFlight || isFinishing() || TextUtils.isEmpty(giftId)) return;
        detailRequestInFlight = true;
        // This cancels a poll that is already queued so it cannot start a second request. The
        // callback may schedule a new one.
        detailRefreshHandler.removeCallbacks(detailRefreshRunnable);
        CrystalGiftModel.getInstance().crystalGiftDetail(giftId, (code, msg, detail) -> {
            // The flag is cleared before any other work so that the refreshAgain reload at the end
            // can pass the guard.
            detailRequestInFlight = false;
            if (code == 200) {
                String title = GoldBeanLabels.packetTitle(detail.title);
                String describe = detail.describe;
                String   record_title = GoldBeanLabels.systemLabel(detail.record_title);
                int my_gift_status = detail.my_gift_status;
                String end_desc = GoldBeanLabels.systemLabel(detail.end_desc);
                String my_quantity = detail.my_quantity;
                String my_quantity_title = GoldBeanLabels.systemLabel(detail.my_quantity_title);

                // The quantity arrives as a string, and both null and "0" hide the quantity rows.
                if (my_quantity != null && !"0".equals(my_quantity)) {
                    wkVBinding.crystalGiftReceiveQuantityLayout.setVisibility(View.VISIBLE);
                    wkVBinding.crystalGiftReceiveQuantityTitleLayout.setVisibility(View.VISIBLE);
                    wkVBinding.crystalGiftReceiveQuantityTV.setText(my_quantity);
                    String updateTime = "";
                    if (detail.record_list != null && !detail.record_list.isEmpty()) {
                        // The time shown beside the quantity title comes from the first entry of
                        // record_list. It stays empty if that entry has no created_at.
                        CrystalGiftRecord lastRecord = detail.record_list.get(0);
                        if (lastRecord.created_at != null && !lastRecord.created_at.isEmpty()) {
                            updateTime = WKTimeUtils.getInstance().getTimeWithFormat(lastRecord.created_at, "yyyy-MM-dd HH:mm");
                        }
                    }
                    // With an empty title and no record time, the row shows only the default
                    // label. With a time, it shows the label, " · " and the formatted time.
                    String quantityTitle = my_quantity_title == null || my_quantity_title.isEmpty() ? "已领取金豆" : my_quantity_title;
                    wkVBinding.crystalGiftReceiveQuantityTitleTV.setText(updateTime.isEmpty() ? quantityTitle : quantityTitle + " · " + updateTime);
                }else{
                    wkVBinding.crystalGiftReceiveQuantityLayout.setVisibility(View.GONE);
                    wkVBinding.crystalGiftReceiveQuantityTitleLayout.setVisibility(View.GONE);
                }

                // Any status other than CLAIMABLE hides the tip and saves the status for this
                // gift. The two checks below then show the tip again for PROCESSING or INVALID, so
                // this hide must run first.
                if(my_gift_status!=CrystalGiftStatus.CLAIMABLE){
                    wkVBinding.crystalGiftTipLayout.setVisibility(View.GONE);
                    CrystalGiftStateStore.getInstance().save(giftId, detail.my_gift_status, detail.my_gift_status_name, messageID);
                }
                if(my_gift_status==CrystalGiftStatus.PROCESSING){
                    wkVBinding.crystalGiftTipLayout.setVisibility(View.VISIBLE);
                    wkVBinding.remarkTipTV.setText(R.string.crystal_gift_processing_tip);
                }else if(my_gift_status==CrystalGiftStatus.INVALID){
                    wkVBinding.crystalGiftTipLayout.setVisibility(View.VISIBLE);
                    wkVBinding.remarkTipTV.setText(R.string.crystal_gift_invalid_tip);
                }
                wkVBinding.crystalGiftDetailTitleTV.setText(title);
                wkVBinding.crystalGiftDetailDescideTV.setText(describe);
                // Null parts become empty strings, so a missing end_desc leaves only record_title.
                wkVBinding.crystalGiftReceiveTV.setText((record_title == null ? "" : record_title) + (end_desc == null ? "" : end_desc));
                List<CrystalGiftRecordItem> items = getCrystalGiftRecordItems(detail);
                adapter.setList(items);
                wkVBinding.recordEmptyTV.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                wkVBinding.recyclerRecordView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
                // The clock starts only on the first PROCESSING response, and later responses keep
                // that start time.
                if (my_gift_status == CrystalGiftStatus.PROCESSING && detailRefreshStartedAt == 0) {
                    detailRefreshStartedAt = SystemClock.elapsedRealtime();
                }
                // For example, if PROCESSING was first seen at 10 000 ms and this response arrives
                // at 14 500 ms, the policy receives 4 500.
                long elapsed = detailRefreshStartedAt == 0 ? 0 : SystemClock.elapsedRealtime() - detailRefreshStartedAt;
                if (CrystalGiftInteractionPolicy.shouldRefreshDetail(my_gift_status, elapsed)) {
                    detailRefreshHandler.postDelayed(detailRefreshRunnable, 1_500);
                }
            }else{
                // The failure path schedules no poll, so polling stops until a change event
                // arrives. The earlier content stays in place, and only the status line changes.
                wkVBinding.crystalGiftReceiveTV.setText("领取详情暂时无法加载，请稍后重试");
                WKToastUtils.getInstance().showToast(GoldBeanLabels.notice(msg));
            }
            // This runs after both success and failure. If a poll was also queued, the posted
            // load's removeCallbacks cancels it, so only one request follows.
            if (refreshAgain) {
                refreshAgain = false;
                detailRefreshHandler.post(detailRefreshRunnable);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // With the listener removed, events can no longer start loads after destroy, and removing
        // the runnable drops any queued poll.
        EndpointManager.getInstance().remove(changeListenerId);
        detailRefreshHandler.removeCallbacks(detailRefreshRunnable);
        super.onDestroy();
    }

    /**
     * Records that are null are skipped, and each quantity gets a label suffix. A null detail or
     * list gives an empty list, which shows the empty-state text.
     */
    private static List<CrystalGiftRecordItem> getCrystalGiftRecordItems(CrystalGiftDetail detail) {
        List<CrystalGiftRecordItem> items = new ArrayList<>();
        if (detail == null || detail.record_list == null) return items;
        for (CrystalGiftRecord record : detail.record_list) {
            if (record == null) continue;
            items.add(new CrystalGiftRecordItem(
                    record.created_at,
                    record.uid,
                    record.user_name,
                    record.quantity + "金豆"
            ));
        }
        return items;
    }
}
