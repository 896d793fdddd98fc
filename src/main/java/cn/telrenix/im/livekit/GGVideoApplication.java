/*
 * Integrates calling into the host app as a single shared object. On init it registers named
 * endpoint handlers and IM command listeners that together cover outgoing calls, group voice
 * invitations and joins, incoming-call display, remote cancels and accepts, and recovery of a
 * pending call after the process comes to the foreground or the IM connection comes back. State is
 * shared across these handlers: the ringing player, the background-timeout room, the room being
 * presented, the saved pending payload, the set of ended rooms and the recovery guards. Most of
 * that state is changed from work posted to the main-looper handler. init must run before any
 * endpoint is invoked, because the context and the handlers only exist after it.
 */
package cn.telrenix.im.livekit;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import cn.telrenix.im.livekit.services.LiveKitModel;
import cn.telrenix.im.livekit.services.PendingIncomingCallRes;

import com.chat.base.endpoint.EndpointHandler;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.CreateVideoCallMenu;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.CommonResponse;
import com.chat.base.teemode.TeenModeManager;
import com.chat.base.utils.ActManagerUtils;
import com.chat.base.utils.WKToastUtils;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKCMD;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.interfaces.ICMDListener;
import com.lorvevan.wukongim.manager.ConnectionManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton. Every handler registered in init closes over this one instance, so the
 * fields below are shared by all of them.
 */
public class GGVideoApplication {

    /**
     * Set by init and read with get() at each use. It is null until init runs, and get() gives
     * null once the referenced context has been collected.
     */
    public WeakReference<Context> mContext;

    /**
     * Lazy holder idiom. The JVM initialises this nested class, and so creates the instance, only
     * on the first call to getInstance. Class-initialisation locking makes that creation
     * thread-safe without explicit synchronisation.
     */
    private static class VideoApplicationBinder {
        static final GGVideoApplication Video = new GGVideoApplication();
    }

    /**
     * Private, so getInstance is the only way to reach the object.
     */
    private GGVideoApplication() {
    }

    public static GGVideoApplication getInstance() {
        return VideoApplicationBinder.Video;
    }

    /**
     * Ringtone player. It is non-null exactly while ringing: playRinging refuses to create a
     * second one, and stopRinging always resets it to null.
     */
    private MediaPlayer player = null;
    private static final String CHANNEL_ID_DAILY = "video_call_channel_id";
    private static final int NOTIFY_ID_DAILY = 131104;

    /**
     * Main-looper handler. Recovery and cancel work is posted here so that the shared room and
     * pending fields are changed on one thread. It also owns the delayed background-timeout
     * runnable.
     */
    private final Handler incomingCallHandler = new Handler(Looper.getMainLooper());
    /**
     * The delayed task for an incoming call that arrived while the process was in the background.
     * It is null whenever no timeout is armed.
     */
    private Runnable backgroundIncomingTimeout;
    /**
     * The room owned by the armed background timeout, or the empty string when none is armed.
     * Cancel, discard and refuse paths act on the timeout only when their room equals this value.
     */
    private String backgroundIncomingRoom = "";
    /**
     * The room whose receiving screen live_video_accepting launched with a ringtone. It is
     * cleared, and the ringing stopped, only when that same room is cancelled, discarded, refused
     * or fails to launch.
     */
    private String presentingIncomingRoom = "";
    /**
     * Rooms known to be over. Every show, join and recover path checks this set so that a stale
     * invitation for an ended room is not opened again.
     */
    private final IncomingCallTerminals incomingCallTerminals = new IncomingCallTerminals();
    /**
     * Open group-invite dialogs keyed by room, so that a terminal cancel command can close the
     * dialog for its room.
     */
    private final GroupInviteDialogs groupInviteDialogs = new GroupInviteDialogs();
    /**
     * A copy of the last incoming-call payload, kept until the call is shown, cancelled, discarded
     * or timed out. clearPendingIncomingCall matches it by room name.
     */
    private JSONObject pendingIncomingCall;
    /**
     * Together with lastRecoveredAt, remembers the last room reopened by recovery, so that
     * PendingIncomingCallGuard.shouldOpen can suppress a repeat open of the same call.
     */
    private String lastRecoveredRoomName = "";
    private long lastRecoveredAt;
    /**
     * True while a getPendingIncomingCall request is outstanding. While it is set, further
     * recovery triggers return early, so at most one request runs at a time.
     */
    private boolean pendingRecoveryInFlight;
    /**
     * Each request captures this value. Its callbacks act only when
     * PendingIncomingCallGuard.isCurrentGeneration accepts the captured value against the current
     * one.
     */
    private long pendingRecoveryGeneration;
    /**
     * Makes registerIncomingRecoveryObserver idempotent, so that repeated init calls add only one
     * process lifecycle observer.
     */
    private boolean lifecycleObserverRegistered;

    public void init(Context context) {
        mContext = new WeakReference<>(context);
        // The call manager is initialised first, because the handlers below query its room,
        // configuration and channel type.
        LiveKitManagerV2.Companion.getInstance().init(context);
        registerIncomingRecoveryObserver();
        // A pending call offered while the socket was down is fetched once the connection comes
        // back. The work is posted to the main handler, and every other status is ignored. The
        // string key identifies this listener.
        WKIM.getInstance().getConnectionManager().addOnConnectionStatusListener("rtc_pending_recovery", (status, reason) -> {
            if (status == ConnectionManager.RECONNECTED) {
                incomingCallHandler.post(() -> recoverPendingIncomingCall("im_reconnected"));
            }
        });

        // Called when the background call has been dealt with elsewhere. It only acts when the
        // name equals backgroundIncomingRoom, so a name for another room leaves the current
        // timeout armed. An argument that is not a String becomes empty and is a no-op. The
        // handler always returns null.
        EndpointManager.getInstance().setMethod("cancel_incoming_call_timeout", o -> {
            String roomName = o instanceof String ? (String) o : "";
            if (!TextUtils.isEmpty(roomName) && roomName.equals(backgroundIncomingRoom)) {
                cancelBackgroundIncomingTimeout();
                clearPendingIncomingCall(roomName);
            }
            return null;
        });
        // Answers true only for a String that was already marked as ended. Null or any other type
        // gives false.
        EndpointManager.getInstance().setMethod("is_terminal_incoming_call",
                o -> o instanceof String && incomingCallTerminals.contains((String) o));
        // Retires an incoming call that has expired. The room is marked terminal before anything
        // else so that later canJoin and recovery checks see it. The notification is then removed,
        // and the background timeout or the ringing state is torn down only where it belongs to
        // this same room.
        EndpointManager.getInstance().setMethod("discard_expired_incoming_call", o -> {
            String roomName = o instanceof String ? (String) o : "";
            if (TextUtils.isEmpty(roomName)) return null;
            incomingCallTerminals.mark(roomName);
            EndpointManager.getInstance().invoke("cancel_rtc_notification", roomName);
            if (roomName.equals(backgroundIncomingRoom)) {
                cancelBackgroundIncomingTimeout();
                clearPendingIncomingCall(roomName);
            }
            if (roomName.equals(presentingIncomingRoom)) {
                presentingIncomingRoom = "";
                stopRinging();
            }
            return null;
        });
        // Queues a recovery on the main handler and returns true at once. The true means the
        // recovery was queued, not that a pending call exists.
        EndpointManager.getInstance().setMethod("recover_pending_incoming_call", o -> {
            incomingCallHandler.post(() -> recoverPendingIncomingCall("expired_im_cmd"));
            return true;
        });

        // Answers every query with the constant 8, whatever the argument.
        EndpointManager.getInstance().setMethod("rtc_max_number", o -> 8);

        // Starts a group call. It validates the menu, collects invitee IDs, asks the server to
        // create a room, and hands the room name and token to live_video_calling.
        EndpointManager.getInstance().setMethod("create_video_call", o -> {
            // Teen mode is checked before validation. blockedByTeenMode shows its own toast, and
            // the handler returns false without a server call.
            if (blockedByTeenMode(teenModeCallLabel())) {
                return false;
            }
            // A wrong argument type and an empty channel list both show the same toast and return
            // false before any request is made.
            if (!(o instanceof CreateVideoCallMenu)) {
                WKToastUtils.getInstance().showToast("请至少选择一名群成员");
                return false;
            }
            CreateVideoCallMenu menu = (CreateVideoCallMenu) o;
            if (menu.WKChannels == null || menu.WKChannels.isEmpty()) {
                WKToastUtils.getInstance().showToast("请至少选择一名群成员");
                return false;
            }

            // Null entries and blank channel IDs are skipped. The list can therefore end up
            // shorter than menu.WKChannels, or even empty, and it is still sent.
            ArrayList<String> inviteUIDs = new ArrayList<>();
            for (WKChannel channel : menu.WKChannels) {
                if (channel != null && !TextUtils.isEmpty(channel.channelID)) {
                    inviteUIDs.add(channel.channelID);
                }
            }
            WKChannel chat = WKIM.getInstance().getChannelManager().getChannel(menu.channelID, menu.channelType);
            // Fixed fallback display name, used when the local channel record is missing or has no
            // name.
            String channelName = chat != null && !TextUtils.isEmpty(chat.channelName) ? chat.channelName : "群语音";
            // Asynchronous. The handler returns true before this callback runs, so the caller
            // learns the outcome only through menu.onSuccess or menu.onFailure.
            LiveKitModel.getInstance().createRoom(menu.channelID, menu.channelType, menu.callType, inviteUIDs, (status, message, res) -> {
                // The room needs both a token and a room name. Missing either counts as failure,
                // and the server message is shown when one was given.
                if (res == null || TextUtils.isEmpty(res.token) || TextUtils.isEmpty(res.room_name)) {
                    WKToastUtils.getInstance().showToast(TextUtils.isEmpty(message) ? "创建群语音失败" : message);
                    if (menu.onFailure != null) {
                        menu.onFailure.run();
                    }
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("channelId", menu.channelID);
                    jsonObject.put("channelName", channelName);
                    jsonObject.put("channelType", menu.channelType);
                    jsonObject.put("callType", menu.callType);
                    jsonObject.put("inviteUIDs", new JSONArray(inviteUIDs));
                    jsonObject.put("roomName", res.room_name);
                    jsonObject.put("roomToken", res.token);
                    // The screen launch goes through the live_video_calling handler registered
                    // below. Only Boolean.TRUE counts as success; false, null or any other value
                    // takes the else branch.
                    Object sent = EndpointManager.getInstance().invoke("live_video_calling", jsonObject);
                    if (Boolean.TRUE.equals(sent)) {
                        if (menu.onSuccess != null) {
                            menu.onSuccess.run();
                        }
                    } else {
                        // The screen could not be opened, for example because a call screen is
                        // already in front. The room just created is cancelled on the server, and
                        // the result of that cancel is ignored.
                        LiveKitModel.getInstance().videoCallCancel(res.room_name, new IRequestResultListener<CommonResponse>() {
                            @Override
                            public void onSuccess(CommonResponse result) {}

                            @Override
                            public void onFail(int code, String message) {}
                        });
                        WKToastUtils.getInstance().showToast("无法打开群语音，请稍后重试");
                        if (menu.onFailure != null) {
                            menu.onFailure.run();
                        }
                    }
                } catch (Exception e) {
                    WKToastUtils.getInstance().showToast("无法打开群语音，请稍后重试");
                    if (menu.onFailure != null) {
                        menu.onFailure.run();
                    }
                }
            });
            // True only means the create request was sent.
            return true;
        });

        // Invites more members to an existing group room. It returns null for an invalid argument
        // and true once the request is sent.
        EndpointManager.getInstance().setMethod("invite_group_voice_members", o -> {
            if (!(o instanceof CreateVideoCallMenu)) return null;
            CreateVideoCallMenu menu = (CreateVideoCallMenu) o;
            // A room name is required. An empty channel list is accepted here as long as it is
            // non-null.
            if (TextUtils.isEmpty(menu.roomName) || menu.WKChannels == null) return null;
            ArrayList<String> inviteUIDs = new ArrayList<>();
            for (WKChannel channel : menu.WKChannels) {
                if (channel != null && !TextUtils.isEmpty(channel.channelID)) {
                    inviteUIDs.add(channel.channelID);
                }
            }
            LiveKitModel.getInstance().inviteGroupMembers(menu.roomName, inviteUIDs, new IRequestResultListener<CommonResponse>() {
                @Override
                public void onSuccess(CommonResponse result) {
                    // On success the invited UIDs are broadcast through the endpoint manager, so
                    // that other listeners can refresh their member state.
                    EndpointManager.getInstance().invoke("group_voice_invites_updated", inviteUIDs);
                    if (menu.onSuccess != null) menu.onSuccess.run();
                }

                @Override
                public void onFail(int code, String message) {
                    WKToastUtils.getInstance().showToast(TextUtils.isEmpty(message) ? "邀请失败" : message);
                    if (menu.onFailure != null) menu.onFailure.run();
                }
            });
            return true;
        });

        // Opens the group meeting screen as a non-host participant. It returns null for a non-JSON
        // argument.
        EndpointManager.getInstance().setMethod("join_group_voice", o -> {
            if (!(o instanceof JSONObject)) return null;
            JSONObject json = (JSONObject) o;
            String roomName = json.optString("roomName");
            // canJoin gets the terminal flag, endTime (default 0) and the current time in whole
            // seconds. For example, 123_456 ms becomes 123 s after the integer division, so both
            // times are compared in the same unit. A refused join returns false before teen mode
            // is checked.
            if (!GroupInviteDialogs.canJoin(incomingCallTerminals.contains(roomName), json.optLong("endTime", 0L),
                    System.currentTimeMillis() / 1000L)) {
                return false;
            }
            if (blockedByTeenMode(teenModeCallLabel())) return false;
            Context appContext = mContext.get();
            // Returns null, not false, when the context is gone or the payload has no room name.
            if (appContext == null || TextUtils.isEmpty(json.optString("roomName"))) return null;
            Intent intent = new Intent(appContext, GroupVoiceMeetingActivity.class);
            intent.putExtra("roomName", json.optString("roomName"));
            intent.putExtra("channelId", json.optString("channelId"));
            intent.putExtra("channelName", json.optString("channelName", "群语音"));
            // channelType defaults to 2 when absent and is narrowed to byte. callType is fixed at
            // 2 and isHost at false, because this path only joins.
            intent.putExtra("channelType", (byte) json.optInt("channelType", 2));
            intent.putExtra("callType", 2);
            intent.putExtra("isHost", false);
            // NEW_TASK lets a non-activity context start the activity. SINGLE_TOP with CLEAR_TOP
            // reuses a meeting screen already in the task instead of stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
            return true;
        });

        // Remote cancel of a room. Its handling is posted to the main handler because it changes
        // shared fields and finishes activities.
        WKIM.getInstance().getCMDManager().addCmdListener("room.invoke.cancel", new ICMDListener() {
            @Override
            public void onMsg(WKCMD wkcmd) {
                if (wkcmd != null && wkcmd.cmdKey.equals("room.invoke.cancel")) {
                    // Only a non-empty room_name is handled; an empty one returns at once.
                    incomingCallHandler.post(() -> {
                        String roomName = wkcmd.paramJsonObject == null ? "" : wkcmd.paramJsonObject.optString("room_name");
                        if (TextUtils.isEmpty(roomName)) return;
                        // A group call is one with channel_type 2. A one-to-one cancel is always
                        // terminal. A group cancel is terminal only with room_ended true; a plain
                        // group cancel without that flag marks nothing.
                        boolean groupCall = wkcmd.paramJsonObject != null
                                && wkcmd.paramJsonObject.optInt("channel_type") == 2;
                        boolean terminal = !groupCall || (wkcmd.paramJsonObject != null
                                && wkcmd.paramJsonObject.optBoolean("room_ended", false));
                        if (terminal) incomingCallTerminals.mark(roomName);
                        if (terminal) {
                            // Only group rooms have invite dialogs to close.
                            // group_voice_room_ended is still invoked for every terminal cancel,
                            // one-to-one ones included.
                            if (groupCall) groupInviteDialogs.end(roomName);
                            EndpointManager.getInstance().invoke("group_voice_room_ended", roomName);
                        }

                        LiveKitManagerV2 manager = LiveKitManagerV2.Companion.getInstance();
                        Activity activity = ActManagerUtils.getInstance().getCurrentActivity();
                        // The room of a call screen in front takes precedence. After it comes the
                        // manager's current room name, and then the room being presented with
                        // ringing.
                        String activeActivityRoom = "";
                        if (activity != null
                                && (activity.getClass() == LiveVideoReceivingActivity.class
                                || activity.getClass() == LiveVideoCallingActivity.class
                                || activity.getClass() == GroupVoiceMeetingActivity.class)
                                && activity.getIntent() != null) {
                            activeActivityRoom = activity.getIntent().getStringExtra("roomName");
                        }
                        String targetRoomName = !TextUtils.isEmpty(activeActivityRoom)
                                ? activeActivityRoom
                                : !TextUtils.isEmpty(manager.getRoomName()) ? manager.getRoomName() : presentingIncomingRoom;
                        // A group room that is still running stays open for this user
                        String activeRoomName = groupCall && !terminal && manager.getRoom() != null
                                && manager.getChannelType() == 2
                                ? "" : targetRoomName;
                        // A copy captured by the anonymous Actions below, used for the comparison
                        // in closeActive.
                        String canceledRoomName = roomName;
                        // IncomingCancelRouter decides which of these callbacks to run from three
                        // names: the cancelled room, the background room and the active room. The
                        // callbacks bind its decisions to this object's state.
                        IncomingCancelRouter.apply(roomName, backgroundIncomingRoom, activeRoomName,
                                new IncomingCancelRouter.Actions() {
                                    @Override
                                    public void cancelNotification(String targetRoom) {
                                        EndpointManager.getInstance().invoke("cancel_rtc_notification", targetRoom);
                                    }

                                    @Override
                                    public void clearPending(String targetRoom) {
                                        clearPendingIncomingCall(targetRoom);
                                    }

                                    @Override
                                    public void cancelTimeout() {
                                        cancelBackgroundIncomingTimeout();
                                    }

                                    @Override
                                    public void closeActive() {
                                        // presentingIncomingRoom is cleared, and its ringing
                                        // stopped, only when it is the room that was cancelled.
                                        // All three call screens are finished whichever room was
                                        // active.
                                        if (canceledRoomName.equals(presentingIncomingRoom)) {
                                            presentingIncomingRoom = "";
                                            stopRinging();
                                        }
                                        // Leaving the manager's call needs a context. If it has
                                        // been collected, only the screens are finished.
                                        Context context = mContext.get();
                                        if (context != null) {
                                            manager.exitCalling(context);
                                        }
                                        ActManagerUtils.getInstance().finishActivities(LiveVideoCallingActivity.class,
                                                LiveVideoReceivingActivity.class, GroupVoiceMeetingActivity.class);
                                    }
                                });
                    });
                }
            }
        });


        // Marks the outgoing call as accepted. This listener is not posted to the main handler.
        WKIM.getInstance().getCMDManager().addCmdListener("room.invoke.accepted", new ICMDListener() {
            @Override
            public void onMsg(WKCMD wkcmd) {
                if (wkcmd != null && "room.invoke.accepted".equals(wkcmd.cmdKey) && wkcmd.paramJsonObject != null) {
                    LiveKitManagerV2 manager = LiveKitManagerV2.Companion.getInstance();
                    String roomName = wkcmd.paramJsonObject.optString("room_name");
                    // An accept is ignored unless it names the room this device is currently
                    // calling out from, per getRoomConfig. Accepts for other rooms, or any accept
                    // while no outgoing configuration exists, change nothing.
                    if (manager.getRoomConfig() == null || TextUtils.isEmpty(roomName)
                            || !roomName.equals(manager.getRoomConfig().room_name)) {
                        return;
                    }
                    // The flag is set before the broadcast, so listeners reacting to
                    // live_video_peer_accepted see it.
                    manager.setPeerAccepted(true);
                    EndpointManager.getInstance().invoke("live_video_peer_accepted", roomName);
                }
            }
        });

        // 拨打直播
        EndpointManager.getInstance().setMethod("live_video_calling", new EndpointHandler() {
            @Override
            public Object invoke(Object o) {
                // Teen mode returns false before any screen check.
                if (blockedByTeenMode(teenModeCallLabel())) return false;
                // 判断是否在开启直播界面
                Activity activity = ActManagerUtils.getInstance().getCurrentActivity();
                // A call screen already in front refuses the request. create_video_call reacts to
                // this false by cancelling the room it just made.
                if (activity != null && (activity.getClass() == LiveVideoReceivingActivity.class || activity.getClass() == LiveVideoCallingActivity.class
                        || activity.getClass() == GroupVoiceMeetingActivity.class)) {
                    return false;
                }
                if (o != null) {
                    JSONObject jsonObject = (JSONObject) o;
                    try {
                        // getString and getInt throw JSONException when channelId, channelType or
                        // callType is missing. The catch below turns that into a false return.
                        // channelName falls back to the channel ID.
                        String channelID = jsonObject.getString("channelId");
                        String channelName = jsonObject.optString("channelName", channelID);
                        byte channelType = (byte) jsonObject.getInt("channelType");
                        int callType = jsonObject.getInt("callType");
                        ArrayList<String> inviteUIDs = new ArrayList<>();
                        // Invitees are accepted either as a JSONArray, which is how
                        // create_video_call sends them, or as any Collection placed directly into
                        // the object. Blank entries are dropped in both cases.
                        if (jsonObject.has("inviteUIDs")) {
                            Object rawInvites = jsonObject.opt("inviteUIDs");
                            if (rawInvites instanceof JSONArray) {
                                JSONArray inviteArray = (JSONArray) rawInvites;
                                for (int i = 0; i < inviteArray.length(); i++) {
                                    String uid = inviteArray.optString(i);
                                    if (!TextUtils.isEmpty(uid)) inviteUIDs.add(uid);
                                }
                            } else if (rawInvites instanceof Collection) {
                                for (Object item : (Collection<?>) rawInvites) {
                                    if (item != null && !TextUtils.isEmpty(String.valueOf(item))) {
                                        inviteUIDs.add(String.valueOf(item));
                                    }
                                }
                            }
                        }
                        Intent videoCallingIntent = new Intent();
                        videoCallingIntent.putExtra("channelId", channelID);
                        videoCallingIntent.putExtra("channelName", channelName);
                        videoCallingIntent.putExtra("channelType", channelType);
                        videoCallingIntent.putExtra("callType", callType);
                        videoCallingIntent.putStringArrayListExtra("inviteUIDs", inviteUIDs);
                        // optString gives the empty string when roomName or roomToken is absent,
                        // so a caller without a pre-created room passes empty extras.
                        videoCallingIntent.putExtra("roomName", jsonObject.optString("roomName"));
                        videoCallingIntent.putExtra("roomToken", jsonObject.optString("roomToken"));
                        Context context = mContext.get();
                        // Returns false before any start when the context is gone.
                        if (context == null) return false;
                        // A group voice call, with channel type 2 and call type 2, always opens
                        // the meeting screen as host, even while another room is connected.
                        if (channelType == 2 && callType == 2) {
                            videoCallingIntent.putExtra("isHost", true);
                            videoCallingIntent.setClass(context, GroupVoiceMeetingActivity.class);
                        } else if (LiveKitManagerV2.Companion.getInstance().getRoom() != null) {
                            // 在通话中，不退出房间，则进入对应的界面
                            if (LiveKitManagerV2.Companion.getInstance().getRoomConfig() != null) {
                                videoCallingIntent.setClass(context, LiveVideoCallingActivity.class);
                            }
                            if (LiveKitManagerV2.Companion.getInstance().getAcceptConfig() != null) {
                                videoCallingIntent.setClass(context, LiveVideoReceivingActivity.class);
                            }
                            if (!TextUtils.isEmpty(LiveKitManagerV2.Companion.getInstance().getRoomName())) {
                                videoCallingIntent.setClass(context, LiveVideoReceivingActivity.class);

                                LiveKitManagerV2.Companion.getInstance().dismissNotify();
                            }
                            LiveKitManagerV2.Companion.getInstance().amplify();
                        } else {
                            videoCallingIntent.setClass(context, LiveVideoCallingActivity.class);
                        }
                        // NEW_TASK is required when starting an activity from a non-activity
                        // context, which is what the stored context may be.
                        videoCallingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(videoCallingIntent, ActivityOptions.makeCustomAnimation(context, R.anim.top_in, R.anim.fade_out).toBundle());
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return false;
            }
        });

        // 接听直播
        EndpointManager.getInstance().setMethod("live_video_accepting", new EndpointHandler() {
            @Override
            public Object invoke(Object o) {
                // A null argument returns null without doing anything.
                if (o != null) {
                    JSONObject jsonObject = (JSONObject) o;
                    try {
                        // The room name is read first, so that teen mode can refuse the call by
                        // name before the other fields are required.
                        String roomName = jsonObject.getString("roomName");
                        if (TeenModeManager.getInstance().isEnabled()) {
                            refuseTeenModeIncomingCall(roomName);
                            return null;
                        }
                        String channelName = jsonObject.getString("channelName");
                        String channelID = jsonObject.getString("channelId");
                        byte channelType = (byte) (jsonObject.getInt("channelType"));
                        int callType = jsonObject.getInt("callType");
                        // The payload is saved before branching, so that recovery can reopen the
                        // call if it is not shown now. On the foreground one-to-one path it is
                        // cleared again once the screen is launched.
                        rememberPendingIncomingCall(jsonObject);
                        // A group invitation becomes a dialog on the current activity instead of a
                        // call screen. With no live activity nothing is shown, but the payload
                        // stays saved.
                        if (channelType == 2) {
                            Activity activity = ActManagerUtils.getInstance().getCurrentActivity();
                            if (activity != null && !activity.isFinishing()) {
                                activity.runOnUiThread(() -> {
                                    long endTime = jsonObject.optLong("endTime", 0L);
                                    // canJoin is checked when the dialog is shown and again when
                                    // the join button is pressed, because the room can end while
                                    // the dialog is open.
                                    if (!GroupInviteDialogs.canJoin(incomingCallTerminals.contains(roomName), endTime,
                                            System.currentTimeMillis() / 1000L)) {
                                        return;
                                    }
                                    AlertDialog dialog = new AlertDialog.Builder(activity)
                                            .setTitle(channelName)
                                            .setMessage("邀请你加入群语音")
                                            .setNegativeButton("拒绝", (d, which) -> {
                                                // The refusal is sent to the server. The
                                                // notification is removed only when the server
                                                // reports success.
                                                LiveKitModel.getInstance().videoCallRefuse(roomName, new IRequestResultListener<CommonResponse>() {
                                                    @Override
                                                    public void onSuccess(CommonResponse result) {
                                                        EndpointManager.getInstance().invoke("cancel_rtc_notification", roomName);
                                                    }

                                                    @Override
                                                    public void onFail(int code, String message) {}
                                                });
                                            })
                                            .setPositiveButton("加入", (d, which) -> {
                                                try {
                                                    if (!GroupInviteDialogs.canJoin(
                                                            incomingCallTerminals.contains(roomName), endTime,
                                                            System.currentTimeMillis() / 1000L)) {
                                                        // The room ended while the dialog was open. Its
                                                        // notification is removed and no join is attempted.
                                                        EndpointManager.getInstance().invoke(
                                                                "cancel_rtc_notification", roomName);
                                                        return;
                                                    }
                                                    JSONObject params = new JSONObject();
                                                    params.put("roomName", roomName);
                                                    params.put("channelId", channelID);
                                                    params.put("channelName", channelName);
                                                    params.put("channelType", channelType);
                                                    params.put("endTime", endTime);
                                                    EndpointManager.getInstance().invoke("cancel_rtc_notification", roomName);
                                                    // The join goes through the join_group_voice
                                                    // handler, which checks canJoin and teen mode again
                                                    // before opening the screen.
                                                    EndpointManager.getInstance().invoke("join_group_voice", params);
                                                } catch (Exception ignored) {
                                                }
                                            })
                                            .create();
                                    // The dialog is registered by room so that a terminal cancel
                                    // command can close it through end.
                                    groupInviteDialogs.show(roomName, dialog);
                                });
                            }
                            return null;
                        }
                        // Another call screen is in front. Nothing rings, and the saved payload
                        // stays for a later recovery.
                        if (callScreenIsActive()) {
                            return null;
                        }
                        // The process is below STARTED, that is, in the background. No screen is
                        // opened; a 60-second timeout is armed instead, and the saved payload
                        // stays for recovery when the process returns to the foreground.
                        if (!ProcessLifecycleOwner.get().getLifecycle()
                                .getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                            scheduleBackgroundIncomingTimeout(roomName);
                            return null;
                        }
                        // Foreground path: the call is about to be shown, so the background
                        // timeout and the saved payload are dropped.
                        cancelBackgroundIncomingTimeout();
                        clearPendingIncomingCall(roomName);
                        Context context = mContext.get();
                        Intent videoCallingIntent = new Intent();
                        videoCallingIntent.putExtra("channelId", channelID);
                        videoCallingIntent.putExtra("channelName", channelName);
                        videoCallingIntent.putExtra("channelType", channelType);
                        videoCallingIntent.putExtra("callType", callType);
                        videoCallingIntent.putExtra("roomName", roomName);
                        videoCallingIntent.putExtra("endTime", jsonObject.optLong("endTime", 0L));

                        videoCallingIntent.setClass(context, LiveVideoReceivingActivity.class);
                        videoCallingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        ActivityOptions options = ActivityOptions
                                .makeCustomAnimation(mContext.get(), R.anim.top_in, R.anim.fade_out);
                        // Set before the launch so that the failure branch below can compare
                        // against it and undo it.
                        presentingIncomingRoom = roomName;
                        try {
                            // The ringtone plays only when no room is already connected.
                            if (LiveKitManagerV2.Companion.getInstance().getRoom() == null) {
                                playRinging();
                            }
                            context.startActivity(videoCallingIntent, options.toBundle());
                        } catch (RuntimeException e) {
                            if (roomName.equals(presentingIncomingRoom)) {
                                presentingIncomingRoom = "";
                                stopRinging();
                            }
                            EndpointManager.getInstance().invoke("cancel_rtc_notification", roomName);
                            throw e;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        });

    }

    /**
     * Registers once. Each time the whole process reaches onStart, a recovery is posted 150 ms
     * later instead of running inside the callback.
     */
    private void registerIncomingRecoveryObserver() {
        if (lifecycleObserverRegistered) return;
        lifecycleObserverRegistered = true;
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onStart(LifecycleOwner owner) {
                incomingCallHandler.postDelayed(() -> recoverPendingIncomingCall("process_foreground"), 150L);
            }
        });
    }

    /**
     * The copy is made through a toString and reparse round trip, so later changes to the caller's
     * object do not reach the saved payload. If copying fails, the original reference is stored
     * instead.
     */
    private void rememberPendingIncomingCall(JSONObject jsonObject) {
        if (jsonObject == null) return;
        try {
            pendingIncomingCall = new JSONObject(jsonObject.toString());
        } catch (Exception ignored) {
            pendingIncomingCall = jsonObject;
        }
    }

    /**
     * Clears the saved payload when roomName is empty, which matches any room, or equals the saved
     * room under either the roomName or the room_name key. For example, with {"room_name":"r1"}
     * saved, clear("r1") clears it and clear("r2") keeps it.
     */
    private void clearPendingIncomingCall(String roomName) {
        if (pendingIncomingCall == null) return;
        String savedRoom = pendingIncomingCall.optString("roomName",
                pendingIncomingCall.optString("room_name", ""));
        if (TextUtils.isEmpty(roomName) || roomName.equals(savedRoom)) {
            pendingIncomingCall = null;
        }
    }

    /**
     * Looks only at the single current activity and compares exact classes, so a subclass of a
     * call screen does not count.
     */
    private boolean callScreenIsActive() {
        Activity activity = ActManagerUtils.getInstance().getCurrentActivity();
        return activity != null && (activity.getClass() == LiveVideoReceivingActivity.class
                || activity.getClass() == LiveVideoCallingActivity.class
                || activity.getClass() == GroupVoiceMeetingActivity.class);
    }

    /**
     * Fetches a call the server still holds for this user and replays it as if it had just been
     * pushed. It runs only in the foreground, with no call screen in front and no request already
     * in flight.
     */
    private void recoverPendingIncomingCall(String reason) {
        if (!ProcessLifecycleOwner.get().getLifecycle().getCurrentState()
                .isAtLeast(Lifecycle.State.STARTED) || callScreenIsActive()) return;
        if (pendingRecoveryInFlight) return;
        pendingRecoveryInFlight = true;
        // The generation is captured here. A callback whose captured value is no longer current is
        // dropped entirely and leaves the in-flight flag alone.
        long recoveryGeneration = pendingRecoveryGeneration;
        LiveKitModel.getInstance().getPendingIncomingCall(new IRequestResultListener<PendingIncomingCallRes>() {
            @Override
            public void onSuccess(PendingIncomingCallRes res) {
                incomingCallHandler.post(() -> {
                    if (!PendingIncomingCallGuard.isCurrentGeneration(
                            recoveryGeneration, pendingRecoveryGeneration)) {
                        return;
                    }
                    pendingRecoveryInFlight = false;
                    // The in-flight flag is reset first, so that an empty result, a call screen
                    // now in front or an already-ended room still allow a later retry.
                    if (res == null || TextUtils.isEmpty(res.room_name)
                            || callScreenIsActive() || incomingCallTerminals.contains(res.room_name)) return;
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("roomName", res.room_name);
                        jsonObject.put("callType", res.call_type);
                        // A channel_type of 0 or below falls back to 1. The same byte is used for
                        // the payload and for the name lookup.
                        byte channelType = (byte) (res.channel_type > 0 ? res.channel_type : 1);
                        jsonObject.put("channelType", channelType);
                        // The caller's ID is preferred as the channel ID, falling back to
                        // channel_id when from is empty.
                        String channelId = TextUtils.isEmpty(res.from) ? res.channel_id : res.from;
                        jsonObject.put("channelId", channelId);
                        jsonObject.put("channelName", incomingDisplayName(channelId, channelType));
                        jsonObject.put("endTime", res.end_time);
                        rememberPendingIncomingCall(jsonObject);
                        // The payload is saved first and then goes through live_video_accepting,
                        // the same path a live push takes.
                        openRecoveredIncomingCall(jsonObject);
                    } catch (Exception ignored) {
                    }
                });
            }

            @Override
            public void onFail(int code, String message) {
                incomingCallHandler.post(() -> {
                    if (PendingIncomingCallGuard.isCurrentGeneration(
                            recoveryGeneration, pendingRecoveryGeneration)) {
                        pendingRecoveryInFlight = false;
                    }
                });
            }
        });
    }

    /**
     * Name precedence: the channel remark, then the channel name, then the raw ID. A fixed
     * placeholder text is used when the ID is empty.
     */
    private String incomingDisplayName(String channelId, byte channelType) {
        if (TextUtils.isEmpty(channelId)) return "新来电";
        WKChannel channel = WKIM.getInstance().getChannelManager().getChannel(channelId, channelType);
        if (channel == null) return channelId;
        if (!TextUtils.isEmpty(channel.channelRemark)) return channel.channelRemark;
        return !TextUtils.isEmpty(channel.channelName) ? channel.channelName : channelId;
    }

    /**
     * Opens a recovered call unless PendingIncomingCallGuard.shouldOpen judges it a repeat of the
     * last room and time. The room and time are recorded before the invoke, so a recovery
     * triggered from inside that call already sees them.
     */
    private void openRecoveredIncomingCall(JSONObject jsonObject) {
        if (jsonObject == null || callScreenIsActive()) return;
        String roomName = jsonObject.optString("roomName", jsonObject.optString("room_name", ""));
        long now = System.currentTimeMillis();
        if (!PendingIncomingCallGuard.shouldOpen(roomName, now, lastRecoveredRoomName, lastRecoveredAt)) return;
        lastRecoveredRoomName = roomName;
        lastRecoveredAt = now;
        EndpointManager.getInstance().invoke("live_video_accepting", jsonObject);
    }

    /**
     * Returns true whenever teen mode is on. The toast appears only while the context is alive,
     * but the block applies either way.
     */
    private boolean blockedByTeenMode(String actionLabel) {
        if (!TeenModeManager.getInstance().isEnabled()) return false;
        Context context = mContext.get();
        if (context != null) {
            WKToastUtils.getInstance().showToastNormal(
                    context.getString(com.chat.base.R.string.teen_mode_blocked_message, actionLabel));
        }
        return true;
    }

    /**
     * Gives an empty label when the context is gone, so the blocked-message format still has an
     * argument.
     */
    private String teenModeCallLabel() {
        Context context = mContext.get();
        return context == null ? "" : context.getString(com.chat.base.R.string.teen_mode_action_call);
    }

    /**
     * Refuses an incoming call under teen mode. Local timeout and ringing state are torn down only
     * where they belong to this room, while the notification removal, the server refusal and the
     * toast happen every time. The refusal result is ignored.
     */
    private void refuseTeenModeIncomingCall(String roomName) {
        if (!TextUtils.isEmpty(roomName) && roomName.equals(backgroundIncomingRoom)) {
            cancelBackgroundIncomingTimeout();
            clearPendingIncomingCall(roomName);
        }
        if (!TextUtils.isEmpty(roomName) && roomName.equals(presentingIncomingRoom)) {
            presentingIncomingRoom = "";
            stopRinging();
        }
        EndpointManager.getInstance().invoke("cancel_rtc_notification", roomName);
        LiveKitModel.getInstance().videoCallRefuse(roomName, new IRequestResultListener<CommonResponse>() {
            @Override
            public void onSuccess(CommonResponse result) {
            }

            @Override
            public void onFail(int code, String message) {
            }
        });
        Context context = mContext.get();
        if (context != null) {
            WKToastUtils.getInstance().showToastNormal(context.getString(
                    com.chat.base.R.string.teen_mode_blocked_message,
                    context.getString(com.chat.base.R.string.teen_mode_action_receive_call)));
        }
    }

    /**
     * Keeps at most one background timeout. A new room cancels the previous timer and its room
     * first, and an empty room name leaves nothing armed after that cancel.
     */
    private void scheduleBackgroundIncomingTimeout(String roomName) {
        cancelBackgroundIncomingTimeout();
        if (TextUtils.isEmpty(roomName)) return;
        backgroundIncomingRoom = roomName;
        // Runs after 60_000 ms, that is 60 s, without a cancel. Its own fields are cleared first,
        // then the saved payload, ringing and notification, and finally the call is refused on the
        // server with the result ignored.
        backgroundIncomingTimeout = () -> {
            backgroundIncomingTimeout = null;
            backgroundIncomingRoom = "";
            clearPendingIncomingCall(roomName);
            stopRinging();
            EndpointManager.getInstance().invoke("cancel_rtc_notification", roomName);
            LiveKitModel.getInstance().videoCallRefuse(roomName, new IRequestResultListener<CommonResponse>() {
                @Override
                public void onSuccess(CommonResponse result) {
                }

                @Override
                public void onFail(int code, String message) {
                }
            });
        };
        incomingCallHandler.postDelayed(backgroundIncomingTimeout, 60_000L);
    }

    /**
     * Idempotent. With nothing armed it only resets the two fields.
     */
    private void cancelBackgroundIncomingTimeout() {
        if (backgroundIncomingTimeout != null) {
            incomingCallHandler.removeCallbacks(backgroundIncomingTimeout);
        }
        backgroundIncomingTimeout = null;
        backgroundIncomingRoom = "";
    }

    /**
     * Does nothing when already ringing or when the context is gone. It plays the bundled ringtone
     * looping at full volume on the ring stream, turns the speakerphone on and switches the audio
     * mode to ringtone before start.
     */
    public void playRinging() {
        if (player != null || mContext.get() == null) return;
        try {
            player = new MediaPlayer();
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_RING)
                    .build();
            player.setAudioAttributes(audioAttributes);
            // try-with-resources closes the descriptor after setDataSource. prepare then loads the
            // source synchronously.
            try (AssetFileDescriptor fd = mContext.get().getResources().openRawResourceFd(R.raw.ringing)) {
                player.setDataSource(fd);
            }
            player.setLooping(true);
            player.setVolume(1, 1);
            player.prepare();
            AudioManager audioManager = (AudioManager) mContext.get().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_RINGTONE);
            }
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and then releases the player. If stop or release throws, release is tried again, and
     * the field ends up null on every path.
     */
    public void stopRinging() {
        try {
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
        } catch (Exception e) {
            try {
                if (player != null) {
                    player.release();
                    player = null;
                }
            } catch (Exception ignored) {
                player = null;
            }
        }
    }

    /**
     * Hides the soft keyboard using the focused view's window token, or the decor view's when
     * nothing has focus. It does nothing for a null activity or when the input method service is
     * unavailable.
     */
    public static void hideKeyBoard(Activity activity) {
        if (activity == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        View v = activity.getCurrentFocus();
        if (v != null) {
            v.clearFocus();
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            return;
        }
        View decor = null;
        if (activity.getWindow() != null) {
            decor = activity.getWindow().getDecorView();
        }
        if (decor != null) {
            decor.clearFocus();
            imm.hideSoftInputFromWindow(decor.getWindowToken(), 0);
        }
    }
}
