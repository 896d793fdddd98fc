/*
 * Runs the gold-bean jobs end to end between two users signed in through StandIns, driving real
 * dialogs, chat rows and screens under Robolectric, then checks the content codec and the
 * claim-receipt rules in isolation. Alice is the current user after setup. use() switches the app
 * to the other session and waits until the IM side reports it online. Balances and exchanges are
 * read and reviewed straight from CrystalGiftRoutes. Every asynchronous step is waited for with
 * await or until, which idle the main looper between polls, so assertions run only once the
 * awaited state is visible.
 */
package cn.telrenix.im.crystalgift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.telrenix.im.crystalgift.DB.CrystalGiftStateStore;
import cn.telrenix.im.crystalgift.adapter.CrystalGiftRecordAdapter;
import cn.telrenix.im.crystalgift.dialog.ConfirmCrystalGiftDialog;
import cn.telrenix.im.crystalgift.dialog.ReceiveCrystalGiftDialog;
import cn.telrenix.im.crystalgift.dialog.SendCrystalGiftDialog;
import cn.telrenix.im.crystalgift.entity.CrystalGiftDetail;
import cn.telrenix.im.crystalgift.entity.CrystalGiftStatus;
import cn.telrenix.im.crystalgift.msgModel.CrystalGiftContent;
import cn.telrenix.im.crystalgift.service.CrystalGiftModel;
import cn.telrenix.im.crystalgift.service.CrystalGiftReceiptHandoff;
import cn.telrenix.im.crystalgift.view.BrickAccountActivity;
import cn.telrenix.im.crystalgift.view.CrystalExchangeActivity;
import cn.telrenix.im.crystalgift.view.CrystalGiftDetailActivity;
import cn.telrenix.im.crystalgift.view.SingleCrystalGiftDetailActivity;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.CrystalGiftMenu;
import com.chat.base.endpoint.entity.PersonalInfoMenu;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.msg.ChatAdapter;
import com.chat.base.msgitem.WKUIChatMsgItemEntity;
import com.chat.uikit.user.security.RealNameVerificationActivity;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKMsg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import stubs.server.CrystalGiftRoutes;
import stubs.server.StandInTestRunner;
import stubs.server.StandIns;

/** The gold-bean jobs between two signed-in users (the app's user and a second one on the stand-ins), then their rules. */
@RunWith(StandInTestRunner.class)
public class CrystalGiftJobsTest {
    /**
     * Collects every new message from both users' sessions for the life of the test. A
     * CopyOnWriteArrayList lets the await loops iterate it while the listener adds to it without a
     * ConcurrentModificationException.
     */
    private final List<WKMsg> received = new CopyOnWriteArrayList<>();
    /**
     * Each session is the pair returned by signIn, with the uid at index 0 and the token at index
     * 1, as use() reads it.
     */
    private String[] alice, bob;
    /**
     * The activity that opens dialogs and hosts the chat rows, and whose started intents the tests
     * read back through shadowOf(host).
     */
    private AppCompatActivity host;

    @Before
    public void setUp() {
        // The listener is registered before either user signs in, so no gift or notice message can
        // arrive unseen.
        WKIM.getInstance().getMsgManager().addOnNewMsgListener("gift-test", received::add);
        // A base-36 nanoTime suffix gives each test fresh uids, so balances and gifts from one
        // test never carry over into another.
        String run = Long.toString(System.nanoTime(), 36);
        bob = StandIns.im().signIn("bob" + run);
        // Bob is only signed in, while Alice becomes the current app user. The balance checks
        // below imply each account starts at 100: 87.5 after sending 12.5, and 112.5 after
        // receiving it.
        alice = use(StandIns.im().signIn("alice" + run));
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void sendsGoldBeansAndTheRowAppearsForBoth() {
        // Captures the argument of the "crystal_gift_sent" endpoint. Its being set is how the test
        // knows the send finished.
        AtomicReference<Object> sentTo = new AtomicReference<>();
        EndpointManager.getInstance().setMethod("crystal_gift_sent", channel -> { sentTo.set(channel); return null; });
        SendCrystalGiftDialog dialog = new SendCrystalGiftDialog(host, new WKChannel(bob[0], (byte) 1));
        dialog.show();
        EditText quantity = dialog.findViewById(R.id.quantity_et);
        View send = dialog.findViewById(R.id.send_button);
        // An empty quantity is refused with an alert before any request is made.
        send.performClick();
        assertEquals("请输入金豆数量", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // 1.234 has three decimals, so the dialog shows the toast that requires a quantity above 0
        // with at most 2 decimals. The mirrored quantity_t_v still shows what was typed.
        quantity.setText("1.234");
        send.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("金豆数量需大于0，最多支持2位小数", ShadowToast.getTextOfLatestToast());
        assertEquals("1.234", ((TextView) dialog.findViewById(R.id.quantity_t_v)).getText().toString());

        // 500 exceeds the 100 starting balance. The insufficient-balance alert appears and the
        // send dialog stays open for another try.
        confirm(send, quantity, "500");
        until(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("金豆余额不足"));
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.remark_et)).setText("生日快乐");
        // 12.5 succeeds: the endpoint fires, the dialog closes and Alice's available balance drops
        // from 100 to 87.5.
        confirm(send, quantity, "12.5");
        until(() -> sentTo.get() != null && !dialog.isShowing());
        assertEquals(0, new BigDecimal("87.5").compareTo(CrystalGiftRoutes.account(alice[0]).available));
        // Alice sees her own gift in the chat whose channel is Bob's uid. The row's LinearLayout
        // gravity includes END, which places her message on the sending side.
        WKMsg mine = awaitGift(bob[0]);
        View row = row(mine);
        assertEquals(Gravity.END, ((LinearLayout) row).getGravity() & Gravity.END);
        assertEquals("生日快乐", text(row, R.id.crystalGiftDescribeTv));
        assertEquals("[金豆]", mine.baseContentMsgModel.getDisplayContent());

        // After switching to Bob, the same gift arrives in his chat with Alice, from Alice's uid.
        // Its row carries START gravity.
        use(bob);
        WKMsg theirs = awaitGift(alice[0]);
        assertEquals(alice[0], theirs.fromUID);
        View bobRow = row(theirs);
        assertEquals(Gravity.START, ((LinearLayout) bobRow).getGravity() & Gravity.START);
        assertEquals("生日快乐", text(bobRow, R.id.crystalGiftDescribeTv));
    }

    @Test
    public void recipientOpensTheGiftAfterRealNameVerification() {
        // The quantity 12.5 takes Bob from 100 to the 112.5 checked below.
        String giftId = sendGift("12.5");
        use(bob);
        View row = row(awaitGift(alice[0]));
        ReceiveCrystalGiftDialog dialog = tapRow(row);
        dialog.findViewById(R.id.open_crystal_gift_i_v).performClick();
        // Bob has no real name yet, so the open button shows the alert requiring verification
        // instead of claiming.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "完成实名认证后才能领取金豆".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The positive button starts RealNameVerificationActivity from the host. Its form is
        // filled by position: child 0 is the name field and child 1 submits. A finishing activity
        // marks success.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent realName = await(() -> shadowOf(host).getNextStartedActivity());
        assertEquals(RealNameVerificationActivity.class.getName(), realName.getComponent().getClassName());
        Activity verify = Robolectric.buildActivity(RealNameVerificationActivity.class, realName).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) verify.findViewById(com.chat.base.R.id.contentLayout)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("王小明");
        form.getChildAt(1).performClick();
        until(verify::isFinishing);

        // With Bob verified, opening again starts the detail screen with the gift id and a claim
        // receipt in its extras.
        ReceiveCrystalGiftDialog again = tapRow(row);
        again.findViewById(R.id.open_crystal_gift_i_v).performClick();
        Intent detail = await(() -> shadowOf(host).getNextStartedActivity());
        assertEquals(CrystalGiftDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(giftId, detail.getStringExtra("giftId"));
        assertNotNull(detail.getStringExtra("crystal_claim_receipt"));
        Activity screen = Robolectric.buildActivity(CrystalGiftDetailActivity.class, detail).setup().get();
        assertEquals("12.5", text(screen, R.id.crystal_gift_receive_quantity_t_v));
        assertEquals(1, records(screen).getData().size());
        assertEquals(0, new BigDecimal("112.5").compareTo(CrystalGiftRoutes.account(bob[0]).available));

        // Reopening an already claimed gift through the model reports CLAIMED. The unchanged 112.5
        // shows the 12.5 was not credited twice.
        AtomicReference<Integer> reopened = new AtomicReference<>();
        CrystalGiftModel.getInstance().openCrystalGiftWithDetail(giftId, (code, msg, d) -> reopened.set(d.my_gift_status));
        assertEquals(CrystalGiftStatus.CLAIMED, (int) await(reopened::get));
        assertEquals(0, new BigDecimal("112.5").compareTo(CrystalGiftRoutes.account(bob[0]).available));
    }

    @Test
    public void openingTheGiftShowsItsSenderTheGoldBeanNotice() throws Exception {
        // The gift is claimed directly over HTTP as Bob while the app stays signed in as Alice, so
        // the notice arrives on her side.
        claimAsBob(sendGift("3"));
        WKMsg notice = await(() -> {
            // Type 1011 is the claim notice, found in Alice's chat whose channel is Bob's uid.
            for (WKMsg msg : received) if (msg.type == 1011 && bob[0].equals(msg.channelID)) return msg;
            return null;
        });
        TextView text = row(notice).findViewById(com.chat.base.R.id.contentTv);
        // The expected text starts with the red-packet emoji, then Bob's name as the accounts
        // registry knows it.
        assertEquals("🧧" + StandIns.api().accounts.nameByUid.get(bob[0]) + "领取了金豆", text.getText().toString());
        // The emoji lies outside the Basic Multilingual Plane, so it takes chars 0 and 1 in
        // UTF-16. Exactly one ImageSpan over that range means it is drawn as an image.
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, 2, ImageSpan.class).length);
    }

    @Test
    public void groupAndOneToOneDetailsShowTheGiftAndItsRecords() throws Exception {
        String giftId = sendGift("8");
        claimAsBob(giftId);
        use(bob);
        // The endpoint starts the group detail screen synchronously, so the intent is read without
        // waiting.
        EndpointManager.getInstance().invoke("crystal_gift_detail", new CrystalGiftMenu(host, giftId));
        Intent group = shadowOf(host).getNextStartedActivity();
        assertEquals(CrystalGiftDetailActivity.class.getName(), group.getComponent().getClassName());
        Activity bobScreen = Robolectric.buildActivity(CrystalGiftDetailActivity.class, group).setup().get();
        until(() -> records(bobScreen).getData().size() == 1);
        assertEquals("共 8 金豆，已被领取。", text(bobScreen, R.id.crystal_gift_receive_t_v));
        // Each record shows its quantity with the unit appended, so 8 becomes "8金豆".
        assertEquals("8金豆", records(bobScreen).getData().get(0).quantity);

        use(alice);
        // Alice, the sender, opens the one-to-one detail screen. The received-quantity block is
        // GONE for her, since she did not receive anything.
        Intent single = new Intent(host, SingleCrystalGiftDetailActivity.class).putExtra("giftId", giftId);
        Activity aliceScreen = Robolectric.buildActivity(SingleCrystalGiftDetailActivity.class, single).setup().get();
        until(() -> records(aliceScreen).getData().size() == 1);
        assertEquals("共 8 金豆，已被领取。", text(aliceScreen, R.id.crystal_gift_receive_t_v));
        assertEquals(View.GONE, aliceScreen.findViewById(R.id.crystal_gift_receive_quantity_layout).getVisibility());
        // Once the single share is claimed, the local state store holds FINISHED for the gift. No
        // channel is passed.
        assertEquals(CrystalGiftStatus.FINISHED, CrystalGiftStateStore.getInstance().getState(giftId, null).status);
    }

    @Test
    public void accountAndLedgerOpenFromTheMenuAndTheEndpoint() {
        sendGift("12.5");
        PersonalInfoMenu menu = null;
        // Scans every item the "personal_center" endpoint returns for the menu entry whose text is
        // the gold-bean label.
        for (Object item : EndpointManager.getInstance().invokes("personal_center", null)) {
            if (item instanceof PersonalInfoMenu && "金豆".equals(((PersonalInfoMenu) item).text)) menu = (PersonalInfoMenu) item;
        }
        assertNotNull(menu);
        menu.iPersonalInfoMenuClick.onClick();
        // The menu click starts the account screen from the application context, so its intent is
        // read from the application shadow rather than from the host.
        Intent fromMenu = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BrickAccountActivity.class.getName(), fromMenu.getComponent().getClassName());
        // The endpoint returns TRUE and starts the same screen from the given activity.
        assertEquals(Boolean.TRUE, EndpointManager.getInstance().invoke("open_brick_account", host));
        Intent fromEndpoint = shadowOf(host).getNextStartedActivity();
        assertEquals(BrickAccountActivity.class.getName(), fromEndpoint.getComponent().getClassName());

        Activity account = Robolectric.buildActivity(BrickAccountActivity.class, fromEndpoint).setup().get();
        ViewGroup ledger = account.findViewById(R.id.ledgerContainer);
        // Two ledger rows are expected, newest first: the 12.5 gift just sent, then the opening
        // grant. The available 87.5 is 100 minus 12.5.
        until(() -> ledger.getChildCount() == 2);
        assertEquals("87.5", text(account, R.id.availableTv));
        assertEquals("冻结金豆：0", text(account, R.id.frozenTv));
        assertEquals("赠送金豆", text(ledger.getChildAt(0), R.id.sceneTv));
        assertEquals("可用 -12.5\n冻结 0", text(ledger.getChildAt(0), R.id.deltaTv));
        assertEquals("开户赠送金豆", text(ledger.getChildAt(1), R.id.sceneTv));
    }

    @Test
    public void exchangesBothWaysRetriesOnceAndListsTheHistory() {
        // A first submission whose answer was lost: the screen keeps it and retries it as it was.
        JSONObject lost = new JSONObject();
        lost.put("direction", "CRYSTAL_IN");
        lost.put("amount", "30");
        lost.put("request_id", UUID.randomUUID().toString());
        AtomicReference<Object> first = new AtomicReference<>();
        CrystalGiftModel.getInstance().submitExchange(lost, listener(first));
        await(first::get);
        RuntimeEnvironment.getApplication().getSharedPreferences(CrystalExchangeActivity.class.getName(), 0).edit()
                .putString("exchange.pending." + alice[0], lost.toJSONString()).commit();

        Activity screen = Robolectric.buildActivity(CrystalExchangeActivity.class).setup().get();
        View root = screen.findViewById(R.id.content);
        // "70.00" is the available balance after the first submission froze 30 of the 100.
        until(() -> find(root, "70.00") != null);
        // The screen restores the pending amount into its input.
        assertEquals("30", ((EditText) find(root, "30")).getText().toString());
        find(root, "提交申请").performClick();
        until(() -> find(root, "申请已提交，请在兑换记录中查看处理结果") != null);
        CrystalGiftRoutes.Account account = CrystalGiftRoutes.account(alice[0]);
        // Frozen stays at 30 after the retry rather than 60, so the server applied the repeated
        // request_id only once.
        assertEquals(0, new BigDecimal("30").compareTo(account.frozen));

        // Switches the direction to red-packet balance into gold beans. 1000 is refused as more
        // than that balance. 20 freezes 20 of it, and the submit button is enabled again
        // afterwards.
        find(root, "红包余额 → 金豆").performClick();
        EditText amount = (EditText) find(root, "请输入兑换数量");
        amount.setText("1000");
        find(root, "提交申请").performClick();
        until(() -> find(root, "红包余额不足") != null);
        amount.setText("20");
        find(root, "提交申请").performClick();
        until(() -> account.packetFrozen.compareTo(new BigDecimal("20")) == 0 && find(root, "提交申请").isEnabled());

        // Approves every exchange Alice filed. Available becomes 70 + 20 = 90, and the red-packet
        // available balance settles at 60.
        for (String id : CrystalGiftRoutes.exchangeIds(alice[0])) assertTrue(CrystalGiftRoutes.review(id, true, null));
        assertEquals(0, new BigDecimal("90").compareTo(account.available));
        assertEquals(0, new BigDecimal("60").compareTo(account.packetAvailable));
        Spinner filter = (Spinner) find(root, Spinner.class);
        // Calls the filter's listener directly with position 2, which repopulates the history
        // list.
        filter.getOnItemSelectedListener().onItemSelected(filter, null, 2, 2);
        // Each history row reads as direction, four spaces, status, then the amount on its own
        // line. The 30 row has a third line.
        until(() -> find(root, "红包余额 → 金豆    已通过\n20") != null);
        TextView in = (TextView) find(root, "金豆 → 红包余额    已通过\n30");
        assertNotNull(in);
        assertEquals(3, in.getText().toString().split("\n").length);
    }

    @Test
    public void aChangeOnTheServerReachesTheOpenDetailScreen() throws Exception {
        String giftId = sendGift("5");
        Intent intent = new Intent(host, CrystalGiftDetailActivity.class).putExtra("giftId", giftId);
        Activity screen = Robolectric.buildActivity(CrystalGiftDetailActivity.class, intent).setup().get();
        // Before the claim the screen shows the waiting text and the empty-records label.
        until(() -> "共 5 金豆，等待领取。".equals(text(screen, R.id.crystal_gift_receive_t_v)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.record_empty_t_v).getVisibility());
        AtomicReference<Object> changed = new AtomicReference<>();
        // Watches the "crystal_gift_detail_changed" event under the key "test_change", which is
        // removed at the end so the watcher does not outlive this test.
        EndpointManager.getInstance().setMethod("test_change", "crystal_gift_detail_changed", id -> { changed.set(id); return null; });
        // The claim happens outside the app. The open screen must learn of it on its own and
        // reload to one record with the claimed text.
        claimAsBob(giftId);
        until(() -> records(screen).getData().size() == 1);
        assertEquals("共 5 金豆，已被领取。", text(screen, R.id.crystal_gift_receive_t_v));
        assertEquals(giftId, changed.get());
        EndpointManager.getInstance().remove("test_change");
    }

    @Test
    public void giftContentSurvivesItsOwnEncodingAndReadsTheServerForm() throws Exception {
        CrystalGiftContent content = new CrystalGiftContent();
        content.giftId = "g1";
        content.describe = "恭喜";
        content.giftType = 1;
        content.exclusiveUid = "u2";
        // Encodes and decodes a full content, checking each field survives and the display text is
        // the gold-bean label.
        CrystalGiftContent back = (CrystalGiftContent) new CrystalGiftContent().decodeMsg(content.encodeMsg());
        assertEquals("g1", back.giftId);
        assertEquals("恭喜", back.describe);
        assertEquals("u2", back.exclusiveUid);
        assertEquals("[金豆]", back.getDisplayContent());
        // The server form is a type-9 payload with a nested "content" whose id key is
        // "red_pack_id". It decodes into giftId, shows the legacy label and carries the upgrade
        // fallback text.
        org.json.JSONObject server = new org.json.JSONObject("{\"type\":9,\"content\":{\"red_pack_id\":\"r9\",\"describe\":\"旧\"}}");
        CrystalGiftContent legacy = (CrystalGiftContent) new CrystalGiftContent().decodeMsg(server);
        assertEquals("r9", legacy.giftId);
        assertEquals("[旧版红包]", legacy.getDisplayContent());
        assertEquals("收到一份金豆，请升级到最新版本查看", legacy.fallbackText);
    }

    @Test
    public void claimReceiptIsTakenOnlyForItsGiftSessionAndTime() {
        // Only the title is set. It is enough to tell the decoded receipt apart.
        CrystalGiftDetail detail = new CrystalGiftDetail();
        detail.title = "t";
        String receipt = CrystalGiftReceiptHandoff.encode(detail, "g1");
        String session = CrystalGiftReceiptHandoff.session("u1", "token");
        // A receipt is accepted only when gift id and session match and the times are in range.
        // Each following line breaks one condition: another gift, a session from another token, a
        // negative fifth argument, or a sixth argument one millisecond past MAX_AGE_MILLIS after
        // the fifth.
        assertEquals("t", CrystalGiftReceiptHandoff.take(receipt, "g1", session, session, 1000, 2000).title);
        assertNull(CrystalGiftReceiptHandoff.take(receipt, "g2", session, session, 1000, 2000));
        assertNull(CrystalGiftReceiptHandoff.take(receipt, "g1", session, CrystalGiftReceiptHandoff.session("u1", "other"), 1000, 2000));
        assertNull(CrystalGiftReceiptHandoff.take(receipt, "g1", session, session, -1, 2000));
        assertNull(CrystalGiftReceiptHandoff.take(receipt, "g1", session, session, 1000, 1000 + CrystalGiftReceiptHandoff.MAX_AGE_MILLIS + 1));
        // Encoding needs a detail; a null one yields no receipt.
        assertNull(CrystalGiftReceiptHandoff.encode(null, "g1"));
    }

    // --- helpers ---

    private String[] use(String[] session) {
        // Switches the current app user by saving the session's uid and token, then blocks until
        // the IM side sees that uid online. Sends made before then could go out under the wrong
        // session.
        UserInfoEntity user = new UserInfoEntity();
        user.uid = session[0];
        user.token = session[1];
        WKConfig.getInstance().saveUserInfo(user);
        until(() -> StandIns.im().isOnline(session[0]));
        return session;
    }

    /**
     * Types the value, presses send and expects the password confirmation to be the latest dialog.
     * It enters the routes' pay password and confirms. Validation failures never reach the
     * confirmation, so this is used only for values that pass local checks.
     */
    private void confirm(View send, EditText quantity, String value) {
        quantity.setText(value);
        send.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof ConfirmCrystalGiftDialog);
        ((EditText) confirm.findViewById(R.id.pay_password_et)).setText(CrystalGiftRoutes.PAY_PASSWORD);
        confirm.findViewById(R.id.confirm_pay_t_v).performClick();
    }

    /** Alice sends bob a gift through the model; its id. */
    private String sendGift(String quantity) {
        // A fresh request_id per call keeps two gifts from being taken as one repeated request.
        JSONObject body = new JSONObject();
        body.put("request_id", UUID.randomUUID().toString());
        body.put("channel_id", bob[0]);
        body.put("channel_type", 1);
        body.put("remark", "红包");
        body.put("total_quantity", quantity);
        body.put("count", 1);
        body.put("pay_password", CrystalGiftRoutes.PAY_PASSWORD);
        body.put("recipient_uid", bob[0]);
        AtomicReference<CrystalGiftDetail> sent = new AtomicReference<>();
        // The callback stores the detail only when the code is 1. On failure it stores null, and
        // await times out with an AssertionError instead of returning a wrong id.
        CrystalGiftModel.getInstance().sendCrystalGift(body, (code, msg, detail) -> sent.set(code == 1 ? detail : null));
        return await(sent::get).gift_id;
    }

    /** Bob, verified, opens the gift from his own client. */
    private void claimAsBob(String giftId) throws Exception {
        // Listing Bob with a real name lets the open route accept him without the verification
        // screen.
        CrystalGiftRoutes.REAL_NAMES.put(bob[0], "Bob");
        // The request is made directly with Bob's uid and token headers and an empty body. It
        // bypasses the app client, which may be signed in as Alice. Anything but HTTP 200 fails
        // the test.
        Request open = new Request.Builder().url(StandIns.api().origin() + "/v1/crystal/gifts/" + giftId + "/open")
                .header("uid", bob[0]).header("token", bob[1]).post(RequestBody.create(new byte[0])).build();
        assertEquals(200, new OkHttpClient().newCall(open).execute().code());
    }

    /** The gift message that arrives in the chat with the channel. */
    private WKMsg awaitGift(String channelId) {
        // Type 9 is the gift message. Matching on the channel id picks the copy seen from one
        // side, because both users' messages land in received.
        return await(() -> {
            for (WKMsg msg : received) if (msg.type == 9 && channelId.equals(msg.channelID)) return msg;
            return null;
        });
    }

    /** The message's row in a chat list on ChatAdapter. */
    private View row(WKMsg msg) {
        // Builds a fresh list holding only this message and makes it the host's content. This
        // replaces any earlier row, so rows from earlier calls are detached.
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        ChatAdapter adapter = new ChatAdapter(() -> { });
        list.setAdapter(adapter);
        host.setContentView(list);
        adapter.setList(Collections.singletonList(new WKUIChatMsgItemEntity(msg)));
        // An exact 1080×1920 measure and layout forces the adapter to bind, so child 0 is the
        // message's row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(0);
    }

    private ReceiveCrystalGiftDialog tapRow(View row) {
        // Tapping the bubble opens the receive dialog. The button becomes enabled once the dialog
        // can act on the gift, and the label is checked then.
        row.findViewById(R.id.crystalGiftBubble).performClick();
        ReceiveCrystalGiftDialog dialog = (ReceiveCrystalGiftDialog) ShadowDialog.getLatestDialog();
        until(() -> dialog.findViewById(R.id.open_crystal_gift_i_v).isEnabled());
        assertEquals("领取金豆", text(dialog.getWindow().getDecorView(), R.id.gold_bean_action_t_v));
        return dialog;
    }

    private static CrystalGiftRecordAdapter records(Activity screen) {
        return (CrystalGiftRecordAdapter) ((RecyclerView) screen.findViewById(R.id.recycler_record_view)).getAdapter();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first view whose text starts with the text (or whose hint is it), or of the class. */
    private static View find(View view, Object what) {
        // Skips invisible and gone views together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Matching a Class tests the view's type. Matching text accepts a TextView whose text
        // starts with it or whose hint equals it exactly. Children are searched depth first in
        // order, so the first match wins.
        if (what instanceof Class ? ((Class<?>) what).isInstance(view) : view instanceof TextView
                && (((TextView) view).getText().toString().startsWith((String) what) || what.equals(String.valueOf(((TextView) view).getHint())))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), what);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Success stores the value, and failure stores "code message". Either way await sees a
     * non-null result and returns instead of timing out.
     */
    private static <T> com.chat.base.net.IRequestResultListener<T> listener(AtomicReference<Object> result) {
        return new com.chat.base.net.IRequestResultListener<T>() {
            @Override public void onSuccess(T value) { result.set(value); }
            @Override public void onFail(int code, String msg) { result.set(code + " " + msg); }
        };
    }

    /**
     * Waits until the condition holds, by treating false as "not yet".
     */
    private static void until(BooleanSupplier done) {
        await(() -> done.getAsBoolean() ? Boolean.TRUE : null);
    }

    /**
     * Polls up to 500 times. Each round idles the main looper so posted callbacks run, then sleeps
     * 10 ms. The first non-null value is returned, and after about 5 s of waiting plus the polls'
     * own time it fails.
     */
    private static <T> T await(Supplier<T> value) {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            T result = value.get();
            if (result != null) return result;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure, since the wait cannot continue.
                throw new AssertionError(e);
            }
        }
        // Reached only when every poll returned null.
        throw new AssertionError("timed out");
    }
}
