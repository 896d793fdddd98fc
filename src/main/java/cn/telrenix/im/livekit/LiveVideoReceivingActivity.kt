/*
 * Runs a call screen in two phases. While ringing, the incoming-actions layout shows; accept asks
 * LiveKitModel.joinRoom for a token, and refuse tells the server and leaves. attach enters the
 * in-call phase: it swaps in the call actions and passes every room event to a RoomEventCollector
 * built with this activity and the room. The public fields and methods (connected handling, status
 * sync, audio and video restore, exitCalling) are the surface that collector receives. Call start
 * time lives in LiveKitManagerV2.startTimeMillis, and the exited flag makes ending the call happen
 * once.
 */
package cn.telrenix.im.livekit

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import cn.telrenix.im.livekit.services.LiveKitModel
import com.chat.base.endpoint.EndpointManager
import com.chat.base.net.IRequestResultListener
import com.chat.base.net.entity.CommonResponse
import com.chat.base.utils.WKToastUtils
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * The one-to-one call screen: rings for an incoming call (answer or refuse), then shows the call
 * once this device is in the room, whichever side called. Room events reach it through
 * RoomEventCollector.
 */
class LiveVideoReceivingActivity : AppCompatActivity() {

    companion object {
        /** How long a call waits for a peer who left to come back before it ends (ms). */
        const val DISCONNECT_DELAY = 5_000L
    }

    var roomName = ""
        private set
    var channelType = 1
        private set
    private var channelId = ""
    private var callType = 2
    /**
     * Null while ringing. isCurrentRoom, onBackPressed, the mute button and the group status all
     * depend on it.
     */
    private var boundRoom: Room? = null
    private var microphoneMuted = false
    private var exited = false
    private lateinit var statusTv: TextView

    var localParticipant: LocalParticipant? = null
        private set
    var hasRemoteParticipantJoined = false
    var participantDisconnectedAt = 0L
    /**
     * The user's last speaker choice, applied again by restoreAudioAfterReconnect.
     */
    var speakerphoneDesiredEnabled = false

    /** The video tracks shown (local camera and the peer's). */
    var videoTracks: List<VideoTrack> = emptyList()
        private set
    val callAudioRouter by lazy { CallAudioRouter(this) }
    val videoForegroundRecovery = VideoForegroundRecovery()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_live_video_receiving_layout)
        val manager = LiveKitManagerV2.instance
        // An empty extra falls back to the manager's room, which covers an incoming call opened
        // without one.
        roomName = intent.getStringExtra("roomName").orEmpty().ifEmpty { manager.roomName }
        channelId = intent.getStringExtra("channelId").orEmpty()
        channelType = intent.getByteExtra("channelType", 1.toByte()).toInt()
        callType = intent.getIntExtra("callType", 2)
        findViewById<TextView>(R.id.callNameTv)!!.text = intent.getStringExtra("channelName").orEmpty().ifEmpty { channelId }
        statusTv = findViewById(R.id.callStatusTv)!!
        findViewById<View>(R.id.acceptTv)!!.setOnClickListener { accept() }
        findViewById<View>(R.id.refuseTv)!!.setOnClickListener { refuse() }
        findViewById<View>(R.id.hangUpTv)!!.setOnClickListener { exitCalling() }
        // While ringing, only the flag changes; handleRoomConnected applies it to the SDK once
        // connected.
        findViewById<View>(R.id.muteTv)!!.setOnClickListener {
            microphoneMuted = !microphoneMuted
            boundRoom?.let { restoreSdkMicrophoneIntent(it) }
            syncActionStatus()
        }
        findViewById<View>(R.id.speakerTv)!!.setOnClickListener {
            // Toggles from the audio manager's actual state rather than the stored flag, so a
            // route changed elsewhere is respected.
            speakerphoneDesiredEnabled = !isSpeakerphoneSelected()
            audioManager()?.isSpeakerphoneOn = speakerphoneDesiredEnabled
            syncActionStatus()
        }
        val room = manager.room
        // Resumes only a room the manager holds that matches either this user's created room
        // (roomConfig, coming from the calling screen) or an accepted one (acceptConfig). Anything
        // else is treated as an incoming ring.
        if (room != null && roomName.isNotEmpty()
            && (roomName == manager.roomConfig?.room_name || roomName == manager.acceptConfig?.room_name)
        ) {
            manager.roomName = roomName
            manager.amplify()
            attach(room)
            // The room connected before this collector started, so its connected state is handled
            // here directly.
            if (room.state == Room.State.CONNECTED) handleRoomConnected(room)
            return
        }
        // An incoming call, also when opened from its notification.
        EndpointManager.getInstance().invoke("cancel_incoming_call_timeout", roomName)
        val endTime = intent.getLongExtra("endTime", 0L)
        // The ring is dropped for an unknown room, a room reported terminal, or a passed deadline.
        // endTime is in seconds, so with endTime 1000 and a current time of 1001 s it is dropped;
        // an endTime of 0 skips the deadline check.
        if (roomName.isEmpty() || EndpointManager.getInstance().invoke("is_terminal_incoming_call", roomName) == true
            || endTime > 0 && System.currentTimeMillis() / 1000L > endTime
        ) {
            EndpointManager.getInstance().invoke("discard_expired_incoming_call", roomName)
            finish()
            return
        }
        manager.roomName = roomName
        manager.channelType = channelType
        manager.dismissNotify()
        syncActionStatus()
    }

    private fun accept() {
        GGVideoApplication.getInstance().stopRinging()
        statusTv.text = "正在接通..."
        LiveKitModel.getInstance().joinRoom(roomName) { _, message, res ->
            if (isFinishing) return@joinRoom
            // A join with no token ends the call locally, with no refuse or cancel sent to the
            // server.
            if (res == null || res.token.isNullOrEmpty()) {
                WKToastUtils.getInstance().showToast(if (message.isNullOrEmpty()) "通话已结束" else message)
                LiveKitManagerV2.instance.exitCalling(this)
                finish()
                return@joinRoom
            }
            val manager = LiveKitManagerV2.instance
            // Stored before joining, so a reopened screen can match roomName against it in
            // onCreate.
            manager.acceptConfig = res
            attach(manager.joinRoom(res.room_name, res.token, channelType))
            manager.roomName = roomName
        }
    }

    private fun refuse() {
        GGVideoApplication.getInstance().stopRinging()
        // Refuses on the server, removes the call notification, then leaves the manager's call.
        LiveKitModel.getInstance().videoCallRefuse(roomName, ignored())
        EndpointManager.getInstance().invoke("cancel_rtc_notification", roomName)
        LiveKitManagerV2.instance.exitCalling(this)
        finish()
    }

    private fun attach(room: Room) {
        boundRoom = room
        findViewById<View>(R.id.incomingActionsLayout)!!.visibility = View.GONE
        findViewById<View>(R.id.callActionsLayout)!!.visibility = View.VISIBLE
        lifecycleScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // One collector per attach, ending with lifecycleScope.
            room.events.collect(RoomEventCollector(this@LiveVideoReceivingActivity, room))
        }
        syncActionStatus()
    }

    /**
     * Both this screen's room and the manager's room must match, so late events from a replaced
     * room fail the check.
     */
    fun isCurrentRoom(room: Room): Boolean = boundRoom === room && LiveKitManagerV2.instance.room === room

    fun handleRoomConnected(room: Room) {
        localParticipant = room.localParticipant
        restoreSdkMicrophoneIntent(room)
        // Only callType 1 (video) turns the camera on; other calls publish just the microphone.
        if (callType == 1) lifecycleScope.launch { room.localParticipant.setCameraEnabled(true) }
        if (room.remoteParticipants.isNotEmpty()) hasRemoteParticipantJoined = true
        syncActionStatus()
    }

    /** Voice calls count as started once the peer's audio has arrived; video calls when the peer is in. */
    fun requiresRemoteAudioReadiness(): Boolean = callType != 1

    fun syncActionStatus() {
        val manager = LiveKitManagerV2.instance
        val room = boundRoom
        // Any remote participant with a microphone track marks remote audio ready. The check runs
        // on every sync, so readiness is picked up at the first sync after the track arrives.
        if (room != null && room.remoteParticipants.values.any { it.getTrackPublication(Track.Source.MICROPHONE)?.track != null }) {
            manager.callMediaReadinessPolicy.onRemoteAudioReady()
        }
        // The start time is set once, while it is still 0. For example, in a voice call (callType
        // 2) with the peer in but no peer microphone track yet, the status stays "正在连接..."; the
        // first sync after the track appears sets the time and shows "通话中".
        if (hasRemoteParticipantJoined && manager.startTimeMillis == 0L
            && (!requiresRemoteAudioReadiness() || manager.callMediaReadinessPolicy.remoteAudioReady)
        ) {
            manager.startTimeMillis = System.currentTimeMillis()
        }
        // Checked in order: ringing, then started, then peer joined, then waiting.
        statusTv.text = when {
            room == null -> if (callType == 1) "邀请你进行视频通话" else "邀请你进行语音通话"
            manager.startTimeMillis > 0L -> "通话中"
            hasRemoteParticipantJoined -> "正在连接..."
            else -> "等待对方加入..."
        }
        findViewById<TextView>(R.id.muteTv)!!.setText(if (microphoneMuted) R.string.call_unmute else R.string.call_mute)
        findViewById<TextView>(R.id.speakerTv)!!.setText(if (isSpeakerphoneSelected()) R.string.call_speaker_off else R.string.call_speaker)
    }

    fun updateGroupParticipantStatus() {
        val room = boundRoom ?: return
        // Counts this device too: 3 remote participants show "4 人在通话中".
        if (channelType == 2) statusTv.text = "${room.remoteParticipants.size + 1} 人在通话中"
    }

    fun isSpeakerphoneSelected(): Boolean = audioManager()?.isSpeakerphoneOn == true

    fun restoreSdkMicrophoneIntent(room: Room) {
        // Launched because setMicrophoneEnabled suspends; it applies the inverse of the user's
        // mute choice.
        lifecycleScope.launch { room.localParticipant.setMicrophoneEnabled(!microphoneMuted) }
    }

    fun restoreAudioAfterReconnect() {
        // Both steps set the speakerphone, so the desired flag written second is the route that
        // stays.
        callAudioRouter.restoreSelection()
        audioManager()?.isSpeakerphoneOn = speakerphoneDesiredEnabled
        boundRoom?.let { restoreSdkMicrophoneIntent(it) }
    }

    fun rebindForegroundVideoRenderers(room: Room) {
        val participants = room.remoteParticipants.values + room.localParticipant
        // Lists camera tracks of remote participants first, then the local one, skipping
        // participants without a camera video track.
        videoTracks = participants.mapNotNull { it.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack }
    }

    fun restoreVideoAfterForeground() {
        val room = boundRoom ?: return
        // takePending clears the flag, so only the first onStart after an onStop rebinds.
        if (videoForegroundRecovery.takePending()) rebindForegroundVideoRenderers(room)
    }

    /** The peer cannot hear this side: publish the microphone again. */
    fun handlePeerMicrophoneRepairRequest(room: Room, event: RoomEvent.DataReceived) {
        // Data on any other topic is ignored.
        if (event.topic == "microphone_repair") restoreSdkMicrophoneIntent(room)
    }

    /** Ends the call on this device; notifyServer false when the other side already ended it. */
    fun exitCalling(notifyServer: Boolean = true) {
        if (exited) return
        exited = true
        // The server cancel is sent only when notifyServer is set and the room is known.
        if (notifyServer && roomName.isNotEmpty()) LiveKitModel.getInstance().videoCallCancel(roomName, ignored())
        LiveKitManagerV2.instance.exitCalling(this)
        finish()
    }

    override fun onStart() {
        super.onStart()
        restoreVideoAfterForeground()
    }

    override fun onStop() {
        super.onStop()
        videoForegroundRecovery.onBackground()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back is ignored while ringing. In a call it closes the screen, leaving the call to the
        // manager.
        if (boundRoom == null) return
        finish()
    }

    private fun audioManager(): AudioManager? = getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    private fun ignored() = object : IRequestResultListener<CommonResponse> {
        override fun onSuccess(result: CommonResponse?) {}
        override fun onFail(code: Int, msg: String?) {}
    }
}

/** The audio route (speakerphone) chosen before a reconnect, put back after it. */
class CallAudioRouter(private val context: Context) {
    /**
     * Null means nothing was captured, so restoreSelection does nothing.
     */
    private var speakerphone: Boolean? = null

    fun captureSelection() {
        speakerphone = (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.isSpeakerphoneOn
    }

    fun restoreSelection() {
        val chosen = speakerphone ?: return
        (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.isSpeakerphoneOn = chosen
        // Cleared so that a second restore cannot apply an old capture.
        speakerphone = null
    }
}

/** Whether the video renderers must be bound again after the screen was in the background. */
class VideoForegroundRecovery {
    private var pending = false

    fun onBackground() {
        pending = true
    }

    /**
     * Returns the flag and clears it in one step.
     */
    fun takePending(): Boolean = pending.also { pending = false }
}
