/*
 * Runs the outgoing-call screen, which reaches a room in one of three ways: it resumes the room
 * that LiveKitManagerV2 still holds, joins a room whose name and token came in the extras, or asks
 * LiveKitModel.createRoom for a new one. Every path ends in show, which records roomName and
 * watches the room's events until a disconnect ends the call. When the peer accepts, openCall
 * hands over to LiveVideoReceivingActivity. The accept arrives either through the
 * "live_video_peer_accepted" endpoint, or through manager.peerAccepted when the screen is resumed.
 * The room, its config and the accept flag live in the shared manager, so this screen can close
 * and reopen while the call keeps ringing.
 */
package cn.telrenix.im.livekit

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import cn.telrenix.im.livekit.services.LiveKitModel
import cn.telrenix.im.livekit.services.RoomConfig
import com.chat.base.endpoint.EndpointManager
import com.chat.base.net.IRequestResultListener
import com.chat.base.net.entity.CommonResponse
import com.chat.base.utils.WKToastUtils
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * The outgoing call screen: creates the room (unless the extras bring one), waits in it for the
 * peer, and hands the call to LiveVideoReceivingActivity once the peer accepted.
 */
class LiveVideoCallingActivity : AppCompatActivity() {
    /**
     * Empty until show runs. The accept handler compares against it, so an accept that arrives
     * before the room is known is dropped, and hangUp skips the server cancel.
     */
    private var roomName = ""
    private var channelId = ""
    private var channelName = ""
    private var channelType = 1
    private var callType = 2
    private lateinit var statusTv: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_live_video_calling_layout)
        channelId = intent.getStringExtra("channelId").orEmpty()
        channelName = intent.getStringExtra("channelName").orEmpty().ifEmpty { channelId }
        // Travels as a byte extra but is held as an Int, and is turned back into a byte for
        // createRoom and for the call screen.
        channelType = intent.getByteExtra("channelType", 1.toByte()).toInt()
        callType = intent.getIntExtra("callType", 2)
        findViewById<TextView>(R.id.callNameTv)!!.text = channelName
        statusTv = findViewById(R.id.callStatusTv)!!
        findViewById<View>(R.id.hangUpTv)!!.setOnClickListener { hangUp() }
        // Registered before any room exists and removed in onDestroy. Only an accept that names
        // this screen's room, while the screen is not finishing, opens the call; accepts for other
        // rooms are ignored.
        EndpointManager.getInstance().setMethod("live_video_peer_accepted") { accepted ->
            if (accepted == roomName && !isFinishing) openCall()
            null
        }
        val manager = LiveKitManagerV2.instance
        val config = manager.roomConfig
        val room = manager.room
        if (room != null && config != null) {
            // Back to a call that is still ringing the peer.
            manager.amplify()
            show(config, room)
            // An accept the manager already recorded opens the call screen at once instead of
            // waiting for the endpoint.
            if (manager.peerAccepted) openCall()
            return
        }
        val token = intent.getStringExtra("roomToken").orEmpty()
        val given = intent.getStringExtra("roomName").orEmpty()
        // Both values are needed; if either is empty, the flow falls through to creating a room.
        if (given.isNotEmpty() && token.isNotEmpty()) {
            start(RoomConfig().apply { room_name = given; this.token = token })
            return
        }
        statusTv.text = "正在发起通话..."
        // A missing or empty invite list both fall back to the single uid channelId.
        val invites = intent.getStringArrayListExtra("inviteUIDs")?.takeIf { it.isNotEmpty() } ?: arrayListOf(channelId)
        LiveKitModel.getInstance().createRoom(channelId, channelType.toByte(), callType, invites) { _, message, res ->
            if (res == null || res.token.isNullOrEmpty() || res.room_name.isNullOrEmpty()) {
                WKToastUtils.getInstance().showToast(if (message.isNullOrEmpty()) "发起通话失败" else message)
                finish()
            } else if (isFinishing) {
                LiveKitModel.getInstance().videoCallCancel(res.room_name, ignored())
            } else {
                start(res)
            }
        }
    }

    private fun start(config: RoomConfig) {
        val manager = LiveKitManagerV2.instance
        manager.roomConfig = config
        // Reset before joining, so an accept flag left from an earlier call cannot open this
        // call's screen.
        manager.peerAccepted = false
        show(config, manager.joinRoom(config.room_name, config.token, channelType))
    }

    private fun show(config: RoomConfig, room: Room) {
        roomName = config.room_name
        // The cancel command finds the call by the front call screen's roomName extra.
        intent.putExtra("roomName", roomName)
        statusTv.text = "等待对方接听..."
        // Collection is bound to lifecycleScope, so it stops when this screen is destroyed.
        lifecycleScope.launch(start = CoroutineStart.UNDISPATCHED) {
            room.events.collect {
                // Only a disconnect of the room the manager still holds, outside an active
                // recovery budget, ends the call; disconnects of a replaced room or during
                // recovery are ignored.
                if (it is RoomEvent.Disconnected && room === LiveKitManagerV2.instance.room
                    && !LiveKitManagerV2.instance.recoveryBudget.isActive()
                ) {
                    LiveKitManagerV2.instance.exitCalling(this@LiveVideoCallingActivity)
                    finish()
                }
            }
        }
    }

    /** The peer answered: the call goes on in the call screen. */
    private fun openCall() {
        // The roomName extra equals manager.roomConfig.room_name, which lets the call screen's
        // onCreate resume this room instead of ringing.
        startActivity(Intent(this, LiveVideoReceivingActivity::class.java)
            .putExtra("channelId", channelId)
            .putExtra("channelName", channelName)
            .putExtra("channelType", channelType.toByte())
            .putExtra("callType", callType)
            .putExtra("roomName", roomName))
        finish()
    }

    private fun hangUp() {
        if (roomName.isNotEmpty()) LiveKitModel.getInstance().videoCallCancel(roomName, ignored())
        LiveKitManagerV2.instance.exitCalling(this)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // With no room yet (still creating), back acts as a hang-up. With a room, only the screen
        // closes and the manager keeps the call, so a later onCreate resumes it.
        if (LiveKitManagerV2.instance.room == null) return hangUp()
        finish()
    }

    override fun onDestroy() {
        EndpointManager.getInstance().remove("live_video_peer_accepted")
        super.onDestroy()
    }

    /**
     * Drops both outcomes: the cancel request is fire-and-forget.
     */
    private fun ignored() = object : IRequestResultListener<CommonResponse> {
        override fun onSuccess(result: CommonResponse?) {}
        override fun onFail(code: Int, msg: String?) {}
    }
}
