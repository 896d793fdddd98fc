/*
 * Builds the whole exchange screen in code and moves amounts in either direction between the
 * crystal balance and the packet balance, based on the `crystal_available`, `packet_available` and
 * `packet_frozen` summary fields. `initView` creates the views and restores any request left
 * unconfirmed in preferences. `onResume` starts a 15-second loop that reloads the summary and the
 * first history page, and `onPause` stops it. The loaded summary drives the balance labels, the
 * minimum hint, the validation in `send` and whether submit is enabled. `send` stores each request
 * under a per-user key before submitting, so an unanswered request can be resent with the same
 * `request_id`. History loads are paged, and a generation counter drops replies that arrive after
 * a newer load started.
 */
package cn.telrenix.im.crystalgift.view;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import cn.telrenix.im.crystalgift.R;
import cn.telrenix.im.crystalgift.databinding.ActCrystalExchangeBinding;
import cn.telrenix.im.crystalgift.service.CrystalGiftModel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.WKConfig;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.utils.WKToastUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class CrystalExchangeActivity extends WKBaseActivity<ActCrystalExchangeBinding> {
    /**
     * These labels stay at "—" until `renderSummary` fills them from a loaded summary.
     */
    private TextView crystalBalance, packetBalance, frozenBalance, minimum, state;
    private EditText amount;
    private Button inTab, outTab, submit, more;
    private LinearLayout history;
    /**
     * `direction` holds either "CRYSTAL_IN" or "CRYSTAL_OUT`" and picks which summary fields
     * apply. An empty `filter` asks the history endpoint for every status.
     */
    private String direction = "CRYSTAL_IN", filter = "";
    /**
     * `summary` stays null until the first successful summary load, and both `send` and the "all"
     * button do nothing while it is null.
     */
    private JSONObject summary;
    /**
     * `sending` blocks tab switching and a second submit while a request is in flight. `active` is
     * true only between `onResume` and `onPause`.
     */
    private boolean sending, active;
    /**
     * `page` is the last history page requested. `generation` is bumped by every history load, so
     * only the newest reply is applied.
     */
    private int page = 1, generation = 0;
    /**
     * Posting to the main looper keeps the refresh loop on the UI thread, where it touches views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            // The refresh loop stops rescheduling itself once the screen is no longer active.
            if (!active) return;
            loadSummary();
            // History is refreshed only on the first page. A non-appending load clears the list,
            // so refreshing after "load more" would replace the appended pages with just the
            // current page.
            if (page == 1) loadHistory(false);
            // Reposting itself every 15000 ms keeps a single chain running, because `onResume`
            // removes pending callbacks before starting a new one.
            handler.postDelayed(this, 15000);
        }
    };
    @Override
    protected ActCrystalExchangeBinding getViewBinding() { return ActCrystalExchangeBinding.inflate(getLayoutInflater()); }
    @Override
    protected void setTitle(TextView titleTv) { titleTv.setText("金豆兑换"); }
    /**
     * Converts dp to pixels using the screen density, rounded. For example, density 3 makes
     * `dp(16)` equal 48 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(String value, int size) { TextView view = new AppCompatTextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(Color.rgb(0,76,85)); return view; }
    private GradientDrawable rounded(int color, int radius) { GradientDrawable shape = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(dp(radius)); return shape; }
    /**
     * Both gradient stops use the same color, so the shape renders as a solid fill with rounded
     * corners.
     */
    private GradientDrawable blue(int radius) { GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.rgb(0,108,101), Color.rgb(0,108,101)}); shape.setCornerRadius(dp(radius)); return shape; }
    private Button button(String title) {
        Button button = new Button(this);
        button.setText(title);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(null, Typeface.BOLD);
        button.setPadding(dp(10), 0, dp(10), 0);
        // `ColorStateList` uses the first state that matches. Disabled text is grey, a selected
        // tab gets white text on the filled background, and every other case gets the teal
        // default.
        button.setTextColor(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_selected}, new int[]{}}, new int[]{Color.rgb(86,116,119), Color.WHITE, Color.rgb(0,108,101)}));
        // `StateListDrawable` also takes the first matching entry, so disabled must come before
        // selected and pressed, and the empty state set must stay last as the fallback.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled}, rounded(Color.rgb(230,250,246), 10));
        states.addState(new int[]{android.R.attr.state_selected}, blue(24));
        states.addState(new int[]{android.R.attr.state_pressed}, rounded(Color.rgb(181,240,230), 10));
        states.addState(new int[]{}, rounded(Color.rgb(230,250,246), 10));
        // The background tint is cleared so the theme's button tint does not recolor the state
        // drawables.
        button.setBackgroundTintList(null);
        button.setBackground(states);
        // Minimum sizes are zeroed so the buttons can shrink to the 40dp and 50dp heights set by
        // their layout params.
        button.setMinHeight(0); button.setMinimumHeight(0); button.setMinWidth(0); button.setMinimumWidth(0);
        return button;
    }
    private LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private LinearLayout row() { LinearLayout layout = new LinearLayout(this); layout.setGravity(Gravity.CENTER_VERTICAL); return layout; }
    private LinearLayout card(LinearLayout parent) {
        LinearLayout layout = column(); layout.setPadding(dp(16), dp(16), dp(16), dp(16)); layout.setBackground(rounded(Color.WHITE, 12));
        // -1 and -2 are `MATCH_PARENT` and `WRAP_CONTENT`. Each card is appended to the parent
        // with a 12dp top gap and returned so callers can fill it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(12); parent.addView(layout, params); return layout;
    }
    private void sectionTitle(LinearLayout parent, String value) {
        LinearLayout titleRow = row(); View accent = new View(this); accent.setBackground(blue(2));
        LinearLayout.LayoutParams accentParams = new LinearLayout.LayoutParams(dp(4), dp(18)); accentParams.rightMargin = dp(10); titleRow.addView(accent, accentParams);
        TextView title = text(value, 19); title.setTypeface(null, Typeface.BOLD); titleRow.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        parent.addView(titleRow, new LinearLayout.LayoutParams(-1, -2));
    }
    /**
     * Tab selection mirrors `direction`. It is called again after `direction` changes, including
     * after a restored request.
     */
    private void updateTabs() { inTab.setSelected("CRYSTAL_IN".equals(direction)); outTab.setSelected("CRYSTAL_OUT".equals(direction)); }
    /**
     * Adds a placeholder image and label to the history list. `loadHistory` calls it when a load
     * leaves the list with no rows.
     */
    private void showEmptyHistory() {
        LinearLayout empty = column(); empty.setGravity(Gravity.CENTER); empty.setPadding(0, dp(12), 0, dp(4));
        ImageView image = new ImageView(this); image.setImageResource(R.drawable.crystal_exchange_empty); image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        empty.addView(image, new LinearLayout.LayoutParams(dp(184), dp(82)));
        TextView label = text("暂无兑换记录", 14); label.setTextColor(Color.rgb(86,116,119)); empty.addView(label);
        history.addView(empty, new LinearLayout.LayoutParams(-1, -2));
    }
    private void toast(String message) { WKToastUtils.getInstance().showToast(message); }
    /**
     * Strips trailing zeros for display, so "1.500" shows as "1.5". Null or unparseable input
     * throws inside the try and shows "—".
     */
    private String display(String value) { try { return new BigDecimal(value).stripTrailingZeros().toPlainString(); } catch (Exception ignored) { return "—"; } }
    /**
     * Shows at least two decimals but keeps any extra precision. For example, "12" gives "12.00"
     * and "1.2345" stays "1.2345". "100" strips to 1E+2 with scale -2, and max(2, -2) = 2 gives
     * "100.00".
     */
    private String displayBalance(String value) { try { BigDecimal amount = new BigDecimal(value).stripTrailingZeros(); return amount.setScale(Math.max(2, amount.scale())).toPlainString(); } catch (Exception ignored) { return "—"; } }
    /**
     * The key includes the user id, so a pending request saved by one account is not restored or
     * resent for another.
     */
    private String storeKey() { return "exchange.pending." + WKConfig.getInstance().getUid(); }
    @Override
    protected void initView() {
        LinearLayout root = wkVBinding.content;
        // The title bar comes from the base activity layout and may be absent, hence the null
        // checks. Its parent is tinted too so the whole header area matches.
        View bar = findViewById(com.chat.base.R.id.titleBarLayout);
        if (bar != null) { bar.setBackgroundColor(Color.rgb(230, 250, 246)); if (bar.getParent() instanceof View) ((View) bar.getParent()).setBackgroundColor(Color.rgb(230, 250, 246)); }
        View status = findViewById(com.chat.base.R.id.statusBarView);
        if (status != null) status.setBackgroundColor(Color.rgb(230, 250, 246));
        LinearLayout tab = row(); tab.setPadding(dp(1), dp(1), dp(1), dp(1));
        GradientDrawable tabBackground = rounded(Color.rgb(247,251,255), 24); tabBackground.setStroke(dp(1), Color.WHITE); tab.setBackground(tabBackground);
        inTab = button("金豆 → 红包余额"); outTab = button("红包余额 → 金豆");
        inTab.setTextSize(14); outTab.setTextSize(14);
        tab.addView(inTab, new LinearLayout.LayoutParams(0, dp(40), 1)); tab.addView(outTab, new LinearLayout.LayoutParams(0, dp(40), 1));
        root.addView(tab, new LinearLayout.LayoutParams(-1, -2));
        // Sets the initial tab highlight for the default "CRYSTAL_IN" direction.
        inTab.setOnClickListener(v -> choose("CRYSTAL_IN")); outTab.setOnClickListener(v -> choose("CRYSTAL_OUT")); updateTabs();

        LinearLayout balance = card(root);
        GradientDrawable balanceBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.rgb(230,250,246), Color.rgb(230,250,246), Color.rgb(230,250,246)}); balanceBackground.setCornerRadius(dp(12)); balanceBackground.setStroke(dp(1), Color.WHITE); balance.setBackground(balanceBackground);
        LinearLayout crystalRow = row(); ImageView gem = new ImageView(this); gem.setImageResource(R.drawable.crystal_exchange_gem); gem.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); LinearLayout.LayoutParams gemParams = new LinearLayout.LayoutParams(dp(88), dp(88)); gemParams.rightMargin = dp(10); crystalRow.addView(gem, gemParams);
        LinearLayout crystalText = column(); TextView crystalLabel = text("金豆余额", 17); crystalLabel.setTypeface(null, Typeface.BOLD); crystalText.addView(crystalLabel);
        crystalBalance = text("—", 38); crystalBalance.setTextColor(Color.rgb(0,108,101)); crystalBalance.setTypeface(null, Typeface.BOLD); crystalBalance.setMaxLines(2); TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(crystalBalance, 16, 38, 1, TypedValue.COMPLEX_UNIT_SP); crystalText.addView(crystalBalance, new LinearLayout.LayoutParams(-1, -2)); crystalRow.addView(crystalText, new LinearLayout.LayoutParams(0, -2, 1)); balance.addView(crystalRow);
        LinearLayout balances = row(); LinearLayout.LayoutParams ledgerParams = new LinearLayout.LayoutParams(-1, -2); ledgerParams.topMargin = dp(10); balance.addView(balances, ledgerParams);
        // `balanceColumn` returns the value label, and `renderSummary` writes the packet and
        // frozen balances into it.
        packetBalance = balanceColumn(balances, "金豆红包余额"); frozenBalance = balanceColumn(balances, "冻结中");

        LinearLayout form = card(root); sectionTitle(form, "兑换数量");
        LinearLayout inputBox = row(); GradientDrawable inputShape = rounded(Color.WHITE, 9); inputShape.setStroke(dp(1), Color.rgb(230,250,246)); inputBox.setBackground(inputShape); inputBox.setPadding(dp(12), dp(5), dp(5), dp(5)); LinearLayout.LayoutParams inputBoxParams = new LinearLayout.LayoutParams(-1, dp(54)); inputBoxParams.topMargin = dp(14); form.addView(inputBox, inputBoxParams);
        amount = new EditText(this); amount.setSingleLine(true); amount.setTextSize(16); amount.setTextColor(Color.rgb(0,76,85)); amount.setHintTextColor(Color.rgb(86,116,119)); amount.setPadding(0,0,dp(8),0); amount.setBackground(null); amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); amount.setHint("请输入兑换数量"); inputBox.addView(amount, new LinearLayout.LayoutParams(0, -1, 1));
        Button all = button("全部"); inputBox.addView(all, new LinearLayout.LayoutParams(dp(60), -1));
        // Fills the box with the available balance for the current direction, truncated down to
        // the summary precision so it never exceeds the balance. For example, "10.129" at
        // precision 2 becomes "10.12". It does nothing before a summary loads, and shows a toast
        // if the field is missing or not numeric.
        all.setOnClickListener(v -> { if (summary != null) { try { amount.setText(new BigDecimal(summary.getString(direction.equals("CRYSTAL_IN")?"crystal_available":"packet_available")).setScale(summary.getIntValue("precision"), RoundingMode.DOWN).stripTrailingZeros().toPlainString()); } catch (Exception ignored) { toast("余额暂不可用，请稍后重试"); } } });
        LinearLayout helper = row(); LinearLayout.LayoutParams helperParams = new LinearLayout.LayoutParams(-1, -2); helperParams.topMargin = dp(10); form.addView(helper, helperParams); minimum = text("最低兑换数量：加载中", 12); minimum.setTextColor(Color.rgb(86,116,119)); helper.addView(minimum, new LinearLayout.LayoutParams(0, -2, 1)); TextView ratio = text("兑换比例 1:1", 12); ratio.setTextColor(Color.rgb(86,116,119)); helper.addView(ratio);
        // Submit replaces the background from `button()` with one that has only disabled and
        // default states, so it has no selected or pressed look.
        submit = button("提交申请"); submit.setTextColor(Color.WHITE); StateListDrawable submitRipple = new StateListDrawable(); submitRipple.addState(new int[]{-android.R.attr.state_enabled}, rounded(Color.rgb(181,240,230), 10)); submitRipple.addState(new int[]{}, blue(10)); submit.setBackground(submitRipple); submit.setTextSize(18); LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(-1, dp(50)); submitParams.topMargin = dp(16); form.addView(submit, submitParams); submit.setOnClickListener(v -> send());
        state = text("", 13); state.setTextColor(Color.rgb(86,116,119)); LinearLayout.LayoutParams stateParams = new LinearLayout.LayoutParams(-1, -2); stateParams.topMargin = dp(8); form.addView(state, stateParams);

        LinearLayout notice = card(root); sectionTitle(notice, "兑换说明");
        String[] rules = {"金豆与金豆红包余额按 1:1 双向兑换。", "提交后由管理员审核，通过后自动到账。", "红包余额换回金豆时，申请金额暂时冻结；拒绝后解除冻结。", "审核前未到账的红包余额不能用于发红包。"};
        for (int i = 0; i < rules.length; i++) {
            LinearLayout rule = row(); rule.setGravity(Gravity.TOP); TextView number = text(String.valueOf(i + 1), 14); number.setTypeface(null, Typeface.BOLD); number.setGravity(Gravity.CENTER); number.setTextColor(Color.rgb(0,108,101)); number.setBackground(rounded(Color.rgb(230,250,246), 14)); LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(dp(26), dp(26)); numberParams.rightMargin = dp(10); rule.addView(number, numberParams);
            TextView ruleText = text(rules[i], 13); ruleText.setLineSpacing(dp(3), 1); ruleText.setPadding(0, dp(3), 0, 0); rule.addView(ruleText, new LinearLayout.LayoutParams(0, -2, 1)); LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(-1, -2); ruleParams.topMargin = dp(10); notice.addView(rule, ruleParams);
        }

        LinearLayout recordPanel = card(root); LinearLayout headerRow = row(); LinearLayout titleColumn = column(); sectionTitle(titleColumn, "兑换记录"); headerRow.addView(titleColumn, new LinearLayout.LayoutParams(0, -2, 1)); recordPanel.addView(headerRow);
        Spinner filterSpinner = new Spinner(this); filterSpinner.setBackground(rounded(Color.rgb(230,250,246), 18)); filterSpinner.setPadding(dp(6),0,dp(6),0); filterSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"全部 ▾","待审核 ▾","已通过 ▾","已拒绝 ▾","到账中 ▾","到账失败 ▾","待核对 ▾"})); headerRow.addView(filterSpinner, new LinearLayout.LayoutParams(dp(110), dp(34)));
        // Spinner positions map in order onto the status codes matching the labels above. Changing
        // the filter restarts at page 1 with a list-clearing load.
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { filter = new String[]{"", "PENDING", "APPROVED", "REJECTED", "PROCESSING", "FAILED", "MANUAL_REVIEW"}[position]; page = 1; loadHistory(false); } @Override public void onNothingSelected(AdapterView<?> parent) {} });
        // "Load more" disables itself before bumping the page so rapid taps cannot skip pages.
        // `loadHistory` re-enables it from the reply, or restores the page on failure.
        history = column(); recordPanel.addView(history, new LinearLayout.LayoutParams(-1, -2)); more = button("加载更多"); more.setVisibility(View.GONE); LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(-1, dp(40)); moreParams.topMargin = dp(10); recordPanel.addView(more, moreParams); more.setOnClickListener(v -> { more.setEnabled(false); page++; loadHistory(true); });

        // Restore an unconfirmed request so it can be retried with the same request_id
        String saved = getPreferences(MODE_PRIVATE).getString(storeKey(), "");
        // Restores the saved direction and amount, so `send` will match them against the cached
        // request and resend it unchanged. A malformed saved value is ignored.
        if (!saved.isEmpty()) try { JSONObject pending = JSONObject.parseObject(saved); direction = pending.getString("direction"); amount.setText(pending.getString("amount")); state.setText("上一笔提交结果待确认，请重试原申请或查看记录。"); } catch (Exception ignored) {}
        // Runs again because restoring may have changed `direction`.
        updateTabs();
    }

    /**
     * Adds a divider and a titled column to the balances row, sharing the width equally via weight
     * 1. It returns the value label so it can be updated later.
     */
    private TextView balanceColumn(LinearLayout parent, String title) {
        LinearLayout item = row(); View line = new View(this); line.setBackgroundColor(Color.rgb(230,250,246)); LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(dp(1), dp(36)); lineParams.rightMargin = dp(14); item.addView(line, lineParams);
        LinearLayout column = column(); column.addView(text(title, 13)); TextView value = text("—", 22); value.setTypeface(null, Typeface.BOLD); value.setMaxLines(2); TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(value, 12, 22, 1, TypedValue.COMPLEX_UNIT_SP); column.addView(value, new LinearLayout.LayoutParams(-1, -2));
        item.addView(column, new LinearLayout.LayoutParams(0, -2, 1)); parent.addView(item, new LinearLayout.LayoutParams(0, -2, 1)); return value;
    }

    /**
     * Switching is refused while sending. Otherwise the amount is cleared and the minimum hint is
     * re-rendered for the new direction.
     */
    private void choose(String next) { if (sending) return; direction = next; updateTabs(); amount.setText(""); renderSummary(); }
    /**
     * Removing callbacks before posting stops repeated resumes from starting a second refresh
     * chain. The first run happens immediately.
     */
    @Override protected void onResume() { super.onResume(); active = true; handler.removeCallbacks(refresh); handler.post(refresh); }
    /**
     * Clearing `active` as well as removing callbacks stops a run that is already executing from
     * rescheduling itself.
     */
    @Override protected void onPause() { active = false; handler.removeCallbacks(refresh); super.onPause(); }
    /**
     * A failed load only shows the message, and the previous summary stays in use. A late success
     * after the activity is finishing is dropped.
     */
    private void loadSummary() { CrystalGiftModel.getInstance().exchangeSummary(new IRequestResultListener<JSONObject>() { @Override public void onSuccess(JSONObject result) { if (isFinishing()) return; summary = result; renderSummary(); } @Override public void onFail(int code,String msg) { if (state != null) state.setText(msg); } }); }
    /**
     * Submit is enabled only when nothing is in flight and the summary's `enabled` flag is true.
     * This is also how submit gets re-enabled after a reply.
     */
    private void renderSummary() { if (summary == null) return; crystalBalance.setText(displayBalance(summary.getString("crystal_available"))); packetBalance.setText(displayBalance(summary.getString("packet_available"))); frozenBalance.setText(displayBalance(summary.getString("packet_frozen"))); minimum.setText("最低兑换数量：" + display(summary.getString(direction.equals("CRYSTAL_IN")?"minimum_in":"minimum_out"))); submit.setEnabled(!sending && summary.getBooleanValue("enabled")); if (!summary.getBooleanValue("enabled")) state.setText("兑换服务暂未开放，请稍后再试"); }
    /**
     * The amount must fully match up to 16 integer digits and up to 18 fraction digits, which
     * rejects inputs such as "1e3" that `BigDecimal` accepts. It must also be positive and at or
     * above the direction's minimum. Its scale after stripping zeros must not exceed `precision`:
     * at precision 1, "1.50" becomes 1.5 and passes, while "1.55" is rejected.
     */
    private void send() { if (sending || summary == null) return; String value = amount.getText().toString().trim(); try { BigDecimal parsed = new BigDecimal(value); BigDecimal min = new BigDecimal(summary.getString(direction.equals("CRYSTAL_IN")?"minimum_in":"minimum_out")); if (!value.matches("[0-9]{1,16}(\\.[0-9]{1,18})?") || parsed.signum() <= 0 || parsed.stripTrailingZeros().scale() > summary.getIntValue("precision") || parsed.compareTo(min) < 0) { toast("请检查兑换数量和最低门槛"); return; } } catch (Exception ignored) { toast("请输入有效兑换数量"); return; }
        // Each new request gets a fresh random `request_id`.
        JSONObject request = new JSONObject(); request.put("direction", direction); request.put("amount", value); request.put("request_id", UUID.randomUUID().toString());
        // If a request is cached, it replaces the new one wholesale, so its original `request_id`
        // is resent. The entered direction and amount must match it numerically ("5" equals
        // "5.00"), otherwise the user is told to retry the original first.
        String cached = getPreferences(MODE_PRIVATE).getString(storeKey(), ""); if (!cached.isEmpty()) { request = JSONObject.parseObject(cached); if (!direction.equals(request.getString("direction")) || new BigDecimal(value).compareTo(new BigDecimal(request.getString("amount"))) != 0) { toast("上一笔结果待确认，请先重试原申请"); return; } }
        // The request is persisted before the network call, so a crash or lost reply leaves it for
        // `initView` to restore. Submit stays disabled until a callback clears `sending`.
        getPreferences(MODE_PRIVATE).edit().putString(storeKey(), request.toJSONString()).apply(); sending = true; submit.setEnabled(false); state.setText("正在提交…");
        // On success the cache is dropped and the form is cleared. Summary and history reload from
        // page 1.
        CrystalGiftModel.getInstance().submitExchange(request, new IRequestResultListener<JSONObject>() { @Override public void onSuccess(JSONObject result) { sending = false; getPreferences(MODE_PRIVATE).edit().remove(storeKey()).apply(); state.setText("申请已提交，请在兑换记录中查看处理结果"); amount.setText(""); page = 1; loadSummary(); loadHistory(false); }
            // A 422 reply drops the cached request so a new one can be made. Any other failure
            // keeps it, so the next submit resends the same `request_id`. `renderSummary` then
            // re-enables submit.
            @Override public void onFail(int code,String msg) { sending = false; if (code == 422) { getPreferences(MODE_PRIVATE).edit().remove(storeKey()).apply(); state.setText(msg); } else state.setText(msg + "\n可重试原申请，避免重复提交。"); renderSummary(); } });
    }
    /**
     * Null or unrecognised statuses, including "MANUAL_REVIEW", fall through to the same label.
     */
    private String status(String value) { switch (value == null ? "" : value) { case "PENDING": return "待审核"; case "APPROVED": return "已通过"; case "REJECTED": return "已拒绝"; case "PROCESSING": return "审核通过，到账中"; case "FAILED": return "到账失败"; default: return "待核对"; } }
    private void loadHistory(boolean append) {
        // The generation and the page are captured at call time. A later load invalidates this
        // reply, and `hasMore` is computed against the page actually requested.
        if (history == null) return; final int current = ++generation; final int requested = page;
        // Stale replies are dropped. A non-appending load clears the list first. `created_at` is
        // in seconds, so it is multiplied by 1000 for `Date`, and the remark line is added only
        // when present. `hasMore` compares rows covered so far against the total: with page size
        // 20, page 2 and a count of 45, 40 < 45 shows the button.
        CrystalGiftModel.getInstance().exchangeHistory(filter, page, new IRequestResultListener<JSONObject>() { @Override public void onSuccess(JSONObject result) { if (current != generation || isFinishing()) return; if (!append) history.removeAllViews(); JSONArray list = result.getJSONArray("list"); if (list != null) for (int i = 0; i < list.size(); i++) { JSONObject item = list.getJSONObject(i); TextView record = text(("CRYSTAL_IN".equals(item.getString("direction"))?"金豆 → 红包余额":"红包余额 → 金豆") + "    " + status(item.getString("status")) + "\n" + display(item.getString("amount")) + "\n" + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(item.getLongValue("created_at") * 1000)) + (item.getString("remark") == null ? "" : "\n" + item.getString("remark")), 15); record.setPadding(dp(12),dp(12),dp(12),dp(12)); history.addView(record); } if (history.getChildCount()==0) showEmptyHistory(); boolean hasMore = requested * CrystalGiftModel.HISTORY_PAGE_SIZE < result.getIntValue("count"); more.setEnabled(hasMore); more.setVisibility(hasMore ? View.VISIBLE : View.GONE); }
            // A failed append rolls the page back (never below 1) and re-enables the button so the
            // same page can be retried. Stale failures are ignored.
            @Override public void onFail(int code,String msg) { if (current != generation) return; if (append) { page = Math.max(1, page - 1); more.setEnabled(true); } state.setText(msg); } });
    }
}
