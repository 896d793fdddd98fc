/*
 * Opens PlayVideoActivity through Robolectric against VideoRoutes and StandIns IM. It covers local
 * and remote playback, the CDN negotiation and its five-second fallback, error and expiry
 * messages, saving to the album by origin, burn-after-reading refusal, forwarding, and closing on
 * revoke. open replaces the activity field with each new screen, and tearDown finishes the last
 * one. Dialogs, toasts and the negotiation delay are reset around each test, because they are
 * static.
 */
package com.chat.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.chat.base.WKBaseApplication;
import com.chat.base.config.WKConfig;
import com.chat.base.entity.UserInfoEntity;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.manager.MsgManager;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.server.StandIns;
import stubs.server.StandInTestRunner;
import stubs.server.VideoRoutes;

/** The video screen's jobs against the stand-in API and IM servers. */
@RunWith(StandInTestRunner.class)
public class PlayVideoActivityTest {
    /**
     * The demo video on the API origin; VideoRoutes.FILES keeps its bytes under "video/demo.mp4".
     */
    private static final String DEMO = "https://api.service.example/v1/file/preview/video/demo.mp4";
    private final MsgManager messages = WKIM.getInstance().getMsgManager();
    private PlayVideoActivity activity;

    @Before
    public void setUp() {
        // With no delay, negotiation answers at once unless a test sets one.
        VideoRoutes.negotiationDelayMillis = 0;
        ShadowDialog.reset();
        ShadowToast.reset();
    }

    @After
    public void tearDown() {
        VideoRoutes.negotiationDelayMillis = 0;
        // Finishes only a screen that is still alive; screens replaced by open are finished by the
        // tests themselves or left as they are.
        if (activity != null && !activity.isDestroyed()) activity.finish();
    }

    @Test
    public void playsALocalFile() throws Exception {
        File file = new File(WKBaseApplication.getInstance().getContext().getFilesDir(), "local.mp4");
        // Writes a 4096-byte MP4 built by VideoRoutes.mp4 into the app's files directory.
        Files.write(file.toPath(), VideoRoutes.mp4(4096));
        open(new Intent().putExtra("url", file.getAbsolutePath()));
        await(() -> player().getCurrentState() == GSYBaseVideoPlayer.CURRENT_STATE_AUTO_COMPLETE);
        assertEquals("file:///" + file.getAbsolutePath(), player().getPlayUrl());
    }

    @Test
    public void remoteVideoNegotiatesTheCdnThenPlaysTheOriginAndCachesIt() {
        // Counted before opening, so the entry at this index is the one this screen made.
        int asked = VideoRoutes.NEGOTIATIONS.size();
        open(new Intent().putExtra("url", DEMO));
        await(() -> player().getCurrentState() == GSYBaseVideoPlayer.CURRENT_STATE_AUTO_COMPLETE);
        assertEquals(asked + 1, VideoRoutes.NEGOTIATIONS.size());
        // UUID.fromString throws if the recorded negotiation id is not a UUID, which fails the
        // test.
        UUID.fromString(VideoRoutes.NEGOTIATIONS.get(asked));
        // No CDN host is trusted, so the original address plays, cached for the next time.
        assertEquals(DEMO, player().getPlayUrl());
        // Playback leaves at least one file in video_playback_cache.
        assertTrue(new File(activity.getExternalFilesDir("video_playback_cache"), "").list().length > 0);
    }

    @Test
    public void aResolverSilentForFiveSecondsFallsBackToTheOriginalUrl() {
        // The negotiation answer takes 8 seconds, longer than the player waits.
        VideoRoutes.negotiationDelayMillis = 8000;
        open(new Intent().putExtra("url", DEMO));
        // At 4.9 seconds nothing has started; the next 200 ms take the total to 5.1 seconds, past
        // the five-second wait, so the original DEMO address plays.
        ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
        assertEquals(GSYBaseVideoPlayer.CURRENT_STATE_NORMAL, player().getCurrentState());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        await(() -> player().getCurrentState() == GSYBaseVideoPlayer.CURRENT_STATE_AUTO_COMPLETE);
        assertEquals(DEMO, player().getPlayUrl());
    }

    @Test
    public void aPlayErrorOnTheOriginShowsTheSocialErrorWithoutRetry() {
        // gone.mp4 is not served, so playback ends in CURRENT_STATE_ERROR; with socialMedia set,
        // the social error text shows instead of a retry.
        open(new Intent().putExtra("url", "https://api.service.example/v1/file/preview/video/gone.mp4")
                .putExtra("socialMedia", true));
        await(() -> player().getCurrentState() == GSYBaseVideoPlayer.CURRENT_STATE_ERROR);
        TextView error = activity.findViewById(R.id.socialVideoErrorTv);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("视频暂时无法播放，请关闭后重试", error.getText().toString());
        assertEquals(View.GONE, player().getFullscreenButton().getVisibility());
    }

    @Test
    public void aSocialVideoPastItsDeadlineShowsTheExpiryAndPlaysNothing() {
        open(new Intent().putExtra("url", DEMO).putExtra("socialMedia", true)
                .putExtra("mediaExpiresAt", System.currentTimeMillis() / 1000 - 5));
        TextView error = activity.findViewById(R.id.socialVideoErrorTv);
        assertEquals("媒体已超过保存期限", error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(GSYBaseVideoPlayer.CURRENT_STATE_NORMAL, player().getCurrentState());
        activity.findViewById(R.id.saveVideoTv).performClick();
        // Save on an expired video opens no sheet.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void savesARemoteVideoFromTheApiOriginOnly() {
        // Robolectric has no media store: the album's next rows write here.
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        // Registers the same stream for rows 1 to 9, so the insert writes here whichever of those
        // ids it gets.
        for (int id = 1; id <= 9; id++) {
            shadowOf(WKBaseApplication.getInstance().getContext().getContentResolver()).registerOutputStreamSupplier(
                    Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + id), () -> album);
        }
        open(new Intent().putExtra("url", DEMO));
        activity.findViewById(R.id.saveVideoTv).performClick();
        clickSheetRow("保存到相册");
        await(() -> "已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        // The album gets exactly the bytes the server holds for the demo video.
        assertArrayEquals(VideoRoutes.FILES.get("video/demo.mp4"), album.toByteArray());
        activity.finish();

        // The same path on another host is refused for saving with the toast below.
        open(new Intent().putExtra("url", "https://cdn.elsewhere.example/v1/file/preview/video/demo.mp4"));
        activity.findViewById(R.id.saveVideoTv).performClick();
        clickSheetRow("保存到相册");
        await(() -> "视频地址未获授权，无法保存".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aBurnAfterReadingVideoFromAnotherUserIsRefusedByEverySavePathAndMarkedViewedOnClose() {
        signIn("flame-viewer");
        String sender = StandIns.im().signIn("flame-sender")[0];
        // flame 0 is an ordinary video, so the save control shows.
        open(new Intent().putExtra("url", DEMO).putExtra("clientMsgNo", delivered(sender, 0).clientMsgNO));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.saveVideoTv).getVisibility());
        activity.finish();
        // flame 1 marks burn-after-reading.
        WKMsg msg = delivered(sender, 1);
        open(new Intent().putExtra("url", DEMO).putExtra("clientMsgNo", msg.clientMsgNO));
        assertEquals(View.GONE, activity.findViewById(R.id.saveVideoTv).getVisibility());
        // Long presses on the player and on its cover must open no dialog either.
        player().performLongClick();
        cover().performLongClick();
        assertNull(ShadowDialog.getLatestDialog());
        activity.finish();
        // Closing the screen marks the message as viewed.
        assertEquals(1, msg.viewed);
    }

    @Test
    public void forwardSendsTheVideoToEachChosenChatOverIm() {
        signIn("forwarder");
        String[][] peers = {StandIns.im().signIn("peer-a"), StandIns.im().signIn("peer-b")};
        // The peers wrote first, so the IM SDK knows both chats.
        for (String[] peer : peers) StandIns.im().deliver(peer[0], WKConfig.getInstance().getUid(), "{\"type\":1}");
        // Waits until the IM SDK knows the second peer's channel.
        await(() -> WKIM.getInstance().getChannelManager().getChannel(peers[1][0], (byte) 1) != null);
        // A local video message with mention all set to 1; its client number "fwd1" is what the
        // screen opens.
        WKMsg msg = receive("fwd1", 1);
        List<WKMsg> sent = new CopyOnWriteArrayList<>();
        // Collects only successful sends other than the original, so the forwarded copies are
        // counted.
        messages.addOnRefreshMsgListener("test-forward", (m, left) -> {
            if (m.status == WKMsg.STATUS_SUCCESS && !"fwd1".equals(m.clientMsgNO)) sent.add(m);
        });
        open(new Intent().putExtra("url", DEMO).putExtra("clientMsgNo", "fwd1"));
        activity.findViewById(R.id.saveVideoTv).performClick();
        clickSheetRow("转发");
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView chats = chooser.getListView();
        // Checks each row whose label starts with "peer-" in the multi-choice list.
        for (int i = 0; i < chats.getCount(); i++) {
            if (String.valueOf(chats.getItemAtPosition(i)).startsWith("peer-")) chats.performItemClick(null, i, i);
        }
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> sent.size() == 2);
        messages.removeRefreshMsgListener("test-forward");
        // Compared as sets, because the two sends may finish in either order.
        assertEquals(new HashSet<>(Arrays.asList(peers[0][0], peers[1][0])), new HashSet<>(Arrays.asList(sent.get(0).channelID, sent.get(1).channelID)));
        // The original message reads mentionAll as 0, even though its payload carried all = 1.
        assertEquals(0, msg.baseContentMsgModel.mentionAll);
        // peer-a signs in and receives the video.
        String forwarder = WKConfig.getInstance().getUid();
        List<WKMsg> received = new CopyOnWriteArrayList<>();
        messages.addOnNewMsgListener("test-forwarded", received::add);
        UserInfoEntity peer = new UserInfoEntity();
        peer.uid = peers[0][0];
        peer.token = peers[0][1];
        // Saving the peer as the current user switches the IM session to peer-a, who must then
        // receive the forwarded demo video.
        WKConfig.getInstance().saveUserInfo(peer);
        await(() -> received.stream().anyMatch(m -> forwarder.equals(m.fromUID) && m.content.contains("demo.mp4")));
    }

    @Test
    public void theServersRevokeOfTheShownMessageClosesTheScreen() {
        signIn("revoke-viewer");
        String sender = StandIns.im().signIn("revoke-sender")[0];
        // Two videos from the same sender; only the one shown should close the screen.
        WKMsg other = delivered(sender, 0), shown = delivered(sender, 0);
        open(new Intent().putExtra("url", DEMO).putExtra("clientMsgNo", shown.clientMsgNO));
        assertTrue(StandIns.im().revoke(sender, other.messageID));
        // Waits until the SDK has applied the first revoke, then idles so any reaction runs before
        // the check.
        await(() -> other.remoteExtra.revoke == 1);
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        assertTrue(StandIns.im().revoke(sender, shown.messageID));
        await(activity::isFinishing);
        assertEquals("该消息已被撤回，无法播放", ShadowToast.getTextOfLatestToast());
    }

    /**
     * setup() takes the screen to resumed, then an idle runs the work it posted; the earlier
     * screen is not finished here.
     */
    private void open(Intent intent) {
        activity = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private VideoPlayer player() {
        return activity.findViewById(R.id.player);
    }

    /** The cover image the options put into the player. */
    private ImageView cover() {
        // The player's first child holds the cover as its own first child.
        ViewGroup thumbs = (ViewGroup) player().getChildAt(0);
        return (ImageView) thumbs.getChildAt(0);
    }

    /**
     * Finds the given text in the latest dialog's views, clicks the first match and idles; it
     * fails if there is no dialog or no match.
     */
    private void clickSheetRow(String text) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull(sheet);
        List<View> found = new java.util.ArrayList<>();
        // The cast holds because found is an ArrayList.
        sheet.getWindow().getDecorView().findViewsWithText((java.util.ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse(text, found.isEmpty());
        found.get(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Signs in to StandIns IM, saves the session as the current user and waits until that user is
     * online.
     */
    private void signIn(String name) {
        String[] session = StandIns.im().signIn(name);
        UserInfoEntity user = new UserInfoEntity();
        user.uid = session[0];
        user.token = session[1];
        user.name = name;
        WKConfig.getInstance().saveUserInfo(user);
        await(() -> StandIns.im().isOnline(user.uid));
    }

    /** A video message delivered by IM, as the SDK records it. */
    private WKMsg receive(String clientMsgNo, int mentionAll) {
        // Feeds a type-5 video payload to MsgManager.received as a personal message in the current
        // user's own channel (type 1), then reads the stored copy back by client number.
        try {
            messages.received(new JSONObject().put("message_id", "m-" + clientMsgNo).put("client_msg_no", clientMsgNo)
                    .put("from_uid", "u-sender").put("channel_id", WKConfig.getInstance().getUid()).put("channel_type", 1)
                    .put("payload", new JSONObject().put("type", 5).put("url", DEMO)
                            .put("mention", new JSONObject().put("all", mentionAll))));
        } catch (org.json.JSONException e) {
            // JSONObject.put throws a checked JSONException, which is turned into a test failure.
            throw new AssertionError(e);
        }
        return messages.getWithClientMsgNO(clientMsgNo);
    }

    /** A video that another user sends over IM, as the SDK records it. */
    private WKMsg delivered(String fromUid, int flame) {
        // Returns the first new message after the delivery, with the flame value passed in.
        List<WKMsg> arrived = new CopyOnWriteArrayList<>();
        messages.addOnNewMsgListener("test-delivered", arrived::add);
        StandIns.im().deliver(fromUid, WKConfig.getInstance().getUid(), "{\"type\":5,\"url\":\"" + DEMO + "\",\"flame\":" + flame + "}");
        await(() -> !arrived.isEmpty());
        return arrived.get(0);
    }

    /**
     * Unlike waitFor in TabActivityTest, this fails as soon as 10 seconds pass, with the latest
     * toast in the message, and an interrupt fails the test too.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) fail("timed out; toast " + ShadowToast.getTextOfLatestToast());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
