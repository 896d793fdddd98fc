package cn.telrenix.im.livekit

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
import com.lorvevan.wukongim.WKIM
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * The group voice room: the host enters with the room it created, a member joins the room it was
 * invited to; it lists who is in the room and who has been invited.
 */
class GroupVoiceMeetingActivity : AppCompatActivity() {
    var roomName = ""
        private set
    var isHost = false
        private set
    private var channelType = 2
    private var microphoneMuted = false
    private var boundRoom: Room? = null
    private val invited = LinkedHashSet<String>()
    private lateinit var statusTv: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_group_voice_meeting_layout)
        roomName = intent.getStringExtra("roomName").orEmpty()
        isHost = intent.getBooleanExtra("isHost", false)
        channelType = intent.getByteExtra("channelType", 2.toByte()).toInt()
        findViewById<TextView>(R.id.callNameTv)!!.text = intent.getStringExtra("channelName").orEmpty().ifEmpty { "群语音" }
        statusTv = findViewById(R.id.callStatusTv)!!
        findViewById<View>(R.id.hangUpTv)!!.setOnClickListener { leave() }
        findViewById<View>(R.id.muteTv)!!.setOnClickListener {
            microphoneMuted = !microphoneMuted
            boundRoom?.let { enableMicrophone(it) }
            refresh()
        }
        EndpointManager.getInstance().setMethod("group_voice_invites_updated") { uids ->
            if (uids is Collection<*>) uids.forEach { if (it != null) invited.add(it.toString()) }
            refresh()
            null
        }
        val manager = LiveKitManagerV2.instance
        val room = manager.room
        manager.roomName = roomName
        manager.channelType = channelType
        if (room != null && roomName.isNotEmpty()
            && (roomName == manager.roomConfig?.room_name || roomName == manager.acceptConfig?.room_name)
        ) {
            manager.amplify()
            attach(room)
            return
        }
        val token = intent.getStringExtra("roomToken").orEmpty()
        if (isHost && token.isNotEmpty()) {
            intent.getStringArrayListExtra("inviteUIDs")?.let { invited.addAll(it) }
            val config = RoomConfig().apply { room_name = roomName; this.token = token }
            manager.roomConfig = config
            attach(manager.joinRoom(roomName, token, channelType))
            return
        }
        statusTv.text = "正在加入..."
        LiveKitModel.getInstance().joinRoom(roomName) { _, message, res ->
            if (isFinishing) return@joinRoom
            if (res == null || res.token.isNullOrEmpty()) {
                WKToastUtils.getInstance().showToast(if (message.isNullOrEmpty()) "群语音已结束" else message)
                LiveKitManagerV2.instance.exitCalling(this)
                finish()
                return@joinRoom
            }
            LiveKitManagerV2.instance.acceptConfig = res
            attach(LiveKitManagerV2.instance.joinRoom(res.room_name, res.token, channelType))
        }
    }

    private fun attach(room: Room) {
        boundRoom = room
        lifecycleScope.launch(start = CoroutineStart.UNDISPATCHED) {
            room.events.collect { event ->
                if (room !== LiveKitManagerV2.instance.room) return@collect
                when (event) {
                    is RoomEvent.Connected -> enableMicrophone(room)
                    is RoomEvent.Disconnected -> if (!LiveKitManagerV2.instance.recoveryBudget.isActive()) {
                        LiveKitManagerV2.instance.exitCalling(this@GroupVoiceMeetingActivity)
                        finish()
                    }
                    is RoomEvent.ParticipantConnected -> event.participant.identity?.let { invited.remove(it) }
                    else -> {}
                }
                refresh()
            }
        }
        if (room.state == Room.State.CONNECTED) enableMicrophone(room)
        refresh()
    }

    private fun enableMicrophone(room: Room) {
        lifecycleScope.launch { room.localParticipant.setMicrophoneEnabled(!microphoneMuted) }
    }

    /** The identities of everyone in the room, this user first. */
    fun members(): List<String> {
        val room = boundRoom ?: return emptyList()
        if (room.state != Room.State.CONNECTED) return emptyList()
        return listOfNotNull(room.localParticipant.identity) + room.remoteParticipants.keys.sorted()
    }

    private fun refresh() {
        val members = members()
        statusTv.text = if (members.isEmpty()) "正在加入..." else "${members.size} 人在通话中"
        findViewById<TextView>(R.id.membersTv)!!.text = members.joinToString("、") { nameOf(it) }
        val waiting = invited.filter { it !in members }
        findViewById<TextView>(R.id.invitedTv)!!.text =
            if (waiting.isEmpty()) "" else "已邀请：" + waiting.joinToString("、") { nameOf(it) }
        findViewById<TextView>(R.id.muteTv)!!.setText(if (microphoneMuted) R.string.call_unmute else R.string.call_mute)
    }

    private fun nameOf(uid: String): String {
        val channel = WKIM.getInstance().channelManager.getChannel(uid, 1.toByte())
        return channel?.channelRemark.orEmpty().ifEmpty { channel?.channelName.orEmpty() }.ifEmpty { uid }
    }

    private fun leave() {
        LiveKitModel.getInstance().videoCallCancel(roomName, object : IRequestResultListener<CommonResponse> {
            override fun onSuccess(result: CommonResponse?) {}
            override fun onFail(code: Int, msg: String?) {}
        })
        LiveKitManagerV2.instance.exitCalling(this)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (boundRoom == null) return leave()
        finish()
    }

    override fun onDestroy() {
        EndpointManager.getInstance().remove("group_voice_invites_updated")
        super.onDestroy()
    }
}
