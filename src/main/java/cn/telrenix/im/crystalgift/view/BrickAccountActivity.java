/*
 * Shows the brick account balance and its ledger, and reloads both on a tap of the refresh view or
 * on change notifications. initData registers an endpoint listener under a per-instance id and
 * starts the first load. load sends two independent requests, account and ledger, and each
 * callback updates only its own views. render rebuilds every ledger row from scratch each time.
 * onDestroy removes the listener and any pending reload.
 */
package cn.telrenix.im.crystalgift.view;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.telrenix.im.crystalgift.R;
import cn.telrenix.im.crystalgift.databinding.ActBrickAccountLayoutBinding;
import cn.telrenix.im.crystalgift.entity.BrickAccount;
import cn.telrenix.im.crystalgift.entity.BrickLedgerEntry;
import cn.telrenix.im.crystalgift.entity.BrickLedgerPage;
import cn.telrenix.im.crystalgift.entity.BrickQuantity;
import cn.telrenix.im.crystalgift.service.CrystalGiftModel;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.utils.WKToastUtils;

import java.util.Collections;
import java.util.List;

/** Brick account balance with its ledger rows and a manual refresh. */
public class BrickAccountActivity extends WKBaseActivity<ActBrickAccountLayoutBinding>
{
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is needed so removeCallbacks can find and cancel an already
     * scheduled reload.
     */
    private final Runnable refreshBalance = this::load;
    /**
     * identityHashCode makes the id differ between live instances, so a second open activity does
     * not replace this one's registration and onDestroy removes only its own.
     */
    private final String changeListenerId = "crystal_balance_" + System.identityHashCode(this);

    @Override protected ActBrickAccountLayoutBinding getViewBinding() { return ActBrickAccountLayoutBinding.inflate(getLayoutInflater()); }
    @Override protected void setTitle(TextView titleTv) { titleTv.setText("金豆"); }
    @Override protected void initListener() { wkVBinding.refreshTv.setOnClickListener(v -> load()); }

    @Override
    protected void initData()
    {
        // Coalesce bursts of change notifications into a single reload after a short delay.
        EndpointManager.getInstance().setMethod(changeListenerId, "crystal_gift_detail_changed", object -> {
            // Removing before posting restarts the 200 ms window: notifications at 0, 50 and 100
            // ms cancel each other and produce one load at about 300 ms.
            refreshHandler.removeCallbacks(refreshBalance);
            refreshHandler.postDelayed(refreshBalance, 200L);
            return null;
        });
        load();
    }

    @Override
    protected void onDestroy()
    {
        // The listener is removed first so no new reload can be queued, then every pending message
        // on the handler is cleared.
        EndpointManager.getInstance().remove(changeListenerId);
        refreshHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The two requests are not ordered, so balance and ledger may appear in either order. A failed
     * account call keeps the previous balance text; a failed ledger call clears the rows.
     */
    private void load()
    {
        CrystalGiftModel.getInstance().account(new IRequestResultListener<BrickAccount>() {
            @Override public void onSuccess(BrickAccount account)
            {
                wkVBinding.availableTv.setText(BrickQuantity.display(account.available_quantity));
                wkVBinding.frozenTv.setText("冻结金豆：" + BrickQuantity.display(account.frozen_quantity));
            }

            @Override public void onFail(int code, String msg)
            {
                WKToastUtils.getInstance().showToast(TextUtils.isEmpty(msg) ? "金豆账户暂时无法加载" : msg);
            }
        });
        CrystalGiftModel.getInstance().ledger(new IRequestResultListener<BrickLedgerPage>() {
            @Override public void onSuccess(BrickLedgerPage page)
            {
                // A null page or null list is treated as an empty ledger, which shows the empty
                // text.
                render(page == null || page.list == null ? Collections.emptyList() : page.list);
            }

            @Override public void onFail(int code, String msg)
            {
                // Stale rows from an earlier load are cleared before the failure toast, so the
                // list never shows old data beside an error.
                render(Collections.emptyList());
                WKToastUtils.getInstance().showToast(TextUtils.isEmpty(msg) ? "金豆流水暂时无法加载" : msg);
            }
        });
    }

    private void render(List<BrickLedgerEntry> items)
    {
        wkVBinding.ledgerContainer.removeAllViews();
        wkVBinding.emptyTv.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (BrickLedgerEntry item : items)
        {
            View row = inflater.inflate(R.layout.item_brick_ledger, wkVBinding.ledgerContainer, false);
            TextView scene = row.findViewById(R.id.sceneTv);
            TextView delta = row.findViewById(R.id.deltaTv);
            TextView detail = row.findViewById(R.id.timeTv);
            // Label precedence is remark, then reason, then a label derived from the scene code
            // when both are empty.
            String reason = TextUtils.isEmpty(item.remark) ? item.reason : item.remark;
            if (TextUtils.isEmpty(reason)) reason = displayScene(item.scene);
            scene.setText(reason);
            delta.setText("可用 " + BrickQuantity.signed(item.available_delta) + "\n冻结 "
                    + BrickQuantity.signed(item.frozen_delta));
            // An ISO-style timestamp has its 'T' separator turned into a space, and a null time
            // leaves the first line blank before the before-to-after balances.
            detail.setText((item.created_at == null ? "" : item.created_at.replace('T', ' '))
                    + "\n可用 " + BrickQuantity.display(item.available_before) + " → " + BrickQuantity.display(item.available_after)
                    + "  ·  冻结 " + BrickQuantity.display(item.frozen_before) + " → " + BrickQuantity.display(item.frozen_after));
            wkVBinding.ledgerContainer.addView(row);
        }
    }

    /**
     * Substring checks run in this order, so a scene containing both CLAIM and REFUND gets the
     * claim label; null and unmatched scenes share the generic label.
     */
    private String displayScene(String scene)
    {
        if (scene == null) return "金豆变动";
        if (scene.contains("CLAIM")) return "领取金豆红包";
        if (scene.contains("SEND")) return "发送金豆红包";
        if (scene.contains("REFUND")) return "红包过期返还";
        if (scene.contains("FREEZE")) return "金豆冻结变动";
        if (scene.contains("ADJUST")) return "金豆账户调整";
        return "金豆变动";
    }
}
