/*
 * Exercises the chat list's row types on a real RecyclerView: system notices that arrive over IM
 * with placeholders, local tip rows, the group invite confirm row, the owner or manager badge
 * beside avatars, and the rows for picking video call members. Each test builds its rows and hands
 * them to list(), which measures and lays out the view so rows are bound at once. The test then
 * reads or clicks the child views. ChatAdapter rows share the keyboardHides counter through the
 * callback passed in chat().
 */
package com.chat.base.msgitem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.R;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.msg.ChatAdapter;
import com.chat.base.ui.components.CheckBox;
import com.chat.base.ui.components.SystemMsgBackgroundColorSpan;
import com.chat.uikit.group.GroupMemberEntity;
import com.chat.uikit.group.adapter.ChooseVideoCallMemberAdapter;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannelMember;
import com.lorvevan.wukongim.entity.WKMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.StandInTestRunner;
import stubs.server.StandIns;

/** The chat rows, on a list built on ChatAdapter as the start registers them. */
@RunWith(StandInTestRunner.class)
public class ChatRowsTest {
    /**
     * Counts calls of the callback that ChatAdapter receives; the tip row click below expects
     * exactly one.
     */
    private int keyboardHides;

    /**
     * Builds an activity, attaches the adapter and forces a 1080 by 1920 measure and layout, so
     * getChildAt returns bound rows without waiting for a frame.
     */
    private RecyclerView list(RecyclerView.Adapter<?> adapter) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        activity.setContentView(recyclerView);
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 1920);
        return recyclerView;
    }

    private ChatAdapter chat(List<WKUIChatMsgItemEntity> items) {
        // Each adapter's callback increments keyboardHides, so a test can check that a row click
        // reached it.
        ChatAdapter adapter = new ChatAdapter(() -> keyboardHides++);
        adapter.setList(items);
        return adapter;
    }

    /** Signs in as one user, has another send the payloads ($ME: the signed-in uid) over IM, and returns the received messages. */
    private List<WKMsg> receive(String... payloads) throws Exception {
        String[] me = StandIns.im().signIn("rows-me");
        UserInfoEntity user = new UserInfoEntity();
        user.uid = me[0];
        user.token = me[1];
        List<WKMsg> received = new CopyOnWriteArrayList<>();
        // The listener is added before the session is stored, and it collects into a thread-safe
        // list that the polling loop below reads.
        WKIM.getInstance().getMsgManager().addOnNewMsgListener("rows-test", received::add);
        WKConfig.getInstance().saveUserInfo(user);
        String other = StandIns.im().signIn("rows-other")[0];
        // Waits up to 10 s for the recipient to show as online before any delivery; on timeout the
        // loop just ends and the count check below fails.
        for (long end = System.currentTimeMillis() + 10_000; !StandIns.im().isOnline(user.uid) && System.currentTimeMillis() < end; ) Thread.sleep(20);
        // Each $ME is replaced with the signed-in uid, so a payload can name the receiving user.
        for (String payload : payloads) StandIns.im().deliver(other, user.uid, payload.replace("$ME", user.uid));
        // Idles the main looper on each pass so work posted there runs; the wait stops once every
        // payload has arrived or after 10 s.
        for (long end = System.currentTimeMillis() + 10_000; received.size() < payloads.length && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(payloads.length, received.size());
        return received;
    }

    @Test
    public void systemNoticeAndTipRows() throws Exception {
        List<WKMsg> received = receive(
                "{\"type\":1002,\"content\":\"{0}邀请{1}加入群聊\",\"extra\":[{\"uid\":\"x2\",\"name\":\"小红\"},{\"uid\":\"$ME\",\"name\":\"me\"}]}");
        WKMsg tip = new WKMsg();
        tip.type = WKContentType.WK_TIP;
        tip.content = "以下为新消息";
        List<WKUIChatMsgItemEntity> items = new ArrayList<>();
        for (WKMsg msg : received) items.add(new WKUIChatMsgItemEntity(msg));
        items.add(new WKUIChatMsgItemEntity(tip));
        RecyclerView recyclerView = list(chat(items));
        TextView notice = recyclerView.getChildAt(0).findViewById(R.id.contentTv);
        assertEquals("小红邀请你加入群聊", notice.getText().toString());
        Spanned spanned = (Spanned) notice.getText();
        // Exactly one SystemMsgBackgroundColorSpan is expected across the whole rendered notice.
        assertEquals(1, spanned.getSpans(0, spanned.length(), SystemMsgBackgroundColorSpan.class).length);
        assertEquals("以下为新消息", ((TextView) recyclerView.getChildAt(1).findViewById(R.id.contentTv)).getText().toString());
        // Clicking a system row's root must call the adapter callback once.
        recyclerView.getChildAt(1).findViewById(R.id.systemRootView).performClick();
        assertEquals(1, keyboardHides);
        // A 1002 notice leaves the invite confirm button hidden, unlike the 1009 row in the next
        // test.
        assertEquals(View.GONE, recyclerView.getChildAt(0).findViewById(R.id.inviteConfirmTv).getVisibility());
    }

    @Test
    public void inviteConfirmRowInvokesGroupInviteConfirm() {
        WKMsg invite = new WKMsg();
        invite.type = 1009;
        invite.content = "{\"type\":1009,\"content\":\"{0}想邀请朋友加入群聊\",\"extra\":[{\"uid\":\"x3\",\"name\":\"小李\"}]}";
        List<Object> calls = new ArrayList<>();
        // Registered before the row is built; the click must pass one Object[] whose first element
        // is the row's context and whose second is the message.
        EndpointManager.getInstance().setMethod("group_invite_confirm", o -> { calls.add(o); return null; });
        RecyclerView recyclerView = list(chat(new ArrayList<>(Arrays.asList(new WKUIChatMsgItemEntity(invite)))));
        View row = recyclerView.getChildAt(0);
        assertEquals("小李想邀请朋友加入群聊", ((TextView) row.findViewById(R.id.contentTv)).getText().toString());
        TextView confirm = row.findViewById(R.id.inviteConfirmTv);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        confirm.performClick();
        assertEquals(1, calls.size());
        Object[] args = (Object[]) calls.get(0);
        assertEquals(invite, args[1]);
        assertEquals(row.getContext(), args[0]);
    }

    @Test
    public void roleBadgeShowsOwnerManagerOrNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView badge = new ImageView(activity);
        // Role 1 shows the badge with the owner description, 2 gives the manager one, and 0 hides
        // it and clears both the drawable and the description.
        ChatAvatarRoleBadge.bind(badge, 1);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("群主", badge.getContentDescription());
        ChatAvatarRoleBadge.bind(badge, 2);
        assertEquals("管理员", badge.getContentDescription());
        ChatAvatarRoleBadge.bind(badge, 0);
        assertEquals(View.GONE, badge.getVisibility());
        assertNull(badge.getDrawable());
        assertNull(badge.getContentDescription());
    }

    @Test
    public void memberRowsShowNameByPriorityAndCheckState() {
        // Row 0 has a remark, row 1 only a group remark, row 2 only a name, so the shown names
        // trace remark before group remark before name; states pair checked with isCanCheck.
        String[][] names = {{"备注", "群备注", "名字"}, {"", "群备注", "名字"}, {"", "", "名字"}};
        int[][] states = {{1, 1}, {0, 1}, {0, 0}};
        List<GroupMemberEntity> members = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            WKChannelMember member = new WKChannelMember();
            member.memberUID = "m" + i;
            member.remark = names[i][0];
            member.memberRemark = names[i][1];
            member.memberName = names[i][2];
            GroupMemberEntity entity = new GroupMemberEntity(member);
            entity.checked = states[i][0];
            entity.isCanCheck = states[i][1];
            members.add(entity);
        }
        // Row 1's remark becomes null instead of empty, so both null and empty must fall through
        // to the next name.
        members.get(1).member.remark = null;
        ChooseVideoCallMemberAdapter adapter = new ChooseVideoCallMemberAdapter();
        adapter.setList(members);
        RecyclerView recyclerView = list(adapter);
        String[] shown = new String[3];
        boolean[] checked = new boolean[3], enabled = new boolean[3];
        for (int i = 0; i < 3; i++) {
            View row = recyclerView.getChildAt(i);
            shown[i] = ((TextView) row.findViewById(com.chat.uikit.R.id.nameTv)).getText().toString();
            CheckBox box = row.findViewById(com.chat.uikit.R.id.checkBox);
            checked[i] = box.isChecked();
            enabled[i] = box.isEnabled();
        }
        assertArrayEquals(new String[]{"备注", "群备注", "名字"}, shown);
        // Checked follows checked == 1 and enabled follows isCanCheck == 1, giving true,false,true
        // and true,true,false for the three rows.
        assertArrayEquals(new boolean[]{true, false, true}, checked);
        assertArrayEquals(new boolean[]{true, true, false}, enabled);
        members.get(1).checked = 1;
        // A payload update followed by a fresh measure and layout rebinds row 1 in place, which
        // must then show as checked.
        adapter.notifyItemChanged(1, members.get(1));
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 1920);
        assertTrue(((CheckBox) recyclerView.getChildAt(1).findViewById(com.chat.uikit.R.id.checkBox)).isChecked());
        // Binding must not have emptied the member's own name.
        assertFalse(members.get(0).member.memberName.isEmpty());
    }
}
