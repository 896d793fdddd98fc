/*
 * Stand-in for the LiveKit Android SDK's Room (io.livekit.android.room.Room). It joins a room of
 * the stand-in server at the URL it is given (ws/wss become http/https) with the room token:
 * POST <url>/join {token} -> {room, sid, identity, participants}, then polls
 * GET <url>/participants?token= -> {ended, participants} and emits, on its events flow, the
 * participants that come and go (each with a microphone track), Reconnecting/Reconnected when
 * the server cannot be reached for a while, and Disconnected when the room ends or on disconnect()
 * (POST <url>/leave {token}). No media flows.
 */
package io.livekit.android.room

import android.content.Context
import io.livekit.android.audio.AudioProcessorInterface
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap

class Room internal constructor(
    val context: Context,
    internal val capturePostProcessor: AudioProcessorInterface?,
) {
    enum class State { DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING }

    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    val events: SharedFlow<RoomEvent> = flow.asSharedFlow()

    @Volatile
    var state = State.DISCONNECTED
        private set

    @Volatile
    var name: String? = null
        private set

    val localParticipant = LocalParticipant(this)
    private val remotes = ConcurrentHashMap<String, RemoteParticipant>()
    val remoteParticipants: Map<String, RemoteParticipant> get() = HashMap(remotes)

    private var poller: Job? = null
    private var url = ""
    private var token = ""

    internal fun emit(event: RoomEvent) {
        flow.tryEmit(event)
    }

    /**
     * No ConnectOptions parameter, unlike the SDK's connect, which takes one with a default. A
     * failed join here also emits Disconnected with JOIN_FAILURE before the IOException is
     * rethrown.
     */
    suspend fun connect(url: String, token: String) = withContext(Dispatchers.IO) {
        this@Room.url = url.replaceFirst("wss://", "https://").replaceFirst("ws://", "http://").trimEnd('/')
        this@Room.token = token
        state = State.CONNECTING
        val joined = try {
            call("POST", "/join", JSONObject().put("token", token))
        } catch (e: IOException) {
            finish(DisconnectReason.JOIN_FAILURE, e)
            throw e
        }
        name = joined.getString("room")
        localParticipant.sid = joined.getString("sid")
        localParticipant.identity = joined.getString("identity")
        sync(joined.getJSONArray("participants"), false)
        state = State.CONNECTED
        emit(RoomEvent.Connected(this@Room))
        poller = CoroutineScope(Dispatchers.IO).launch { poll() }
    }

    fun disconnect() {
        if (state == State.DISCONNECTED) return
        val leaveUrl = url
        val leaveToken = token
        Thread {
            try {
                call(leaveUrl, "POST", "/leave", JSONObject().put("token", leaveToken))
            } catch (ignored: IOException) {
            }
        }.start()
        finish(DisconnectReason.CLIENT_INITIATED, null)
    }

    /**
     * Here release is the same as disconnect, so the Room can be connected again afterwards. The
     * SDK's release also frees the room's resources, and the SDK's docs say that a released Room
     * must not be used to connect again.
     */
    fun release() = disconnect()

    private suspend fun poll() {
        var failures = 0
        while (state == State.CONNECTED || state == State.RECONNECTING) {
            delay(POLL_MILLIS)
            val answer = try {
                call("GET", "/participants?token=" + URLEncoder.encode(token, "UTF-8"), null)
            } catch (e: IOException) {
                if (state == State.CONNECTED) {
                    state = State.RECONNECTING
                    emit(RoomEvent.Reconnecting(this))
                }
                // Gives up after 25 polls in a row have failed, each coming at least 200 ms after
                // the last and each allowed up to 5 s to connect and 5 s to read, and then reports
                // UNKNOWN_REASON. This is a polling rule of its own and differs from how the SDK
                // keeps and restores its connection.
                if (++failures >= MAX_FAILURES) finish(DisconnectReason.UNKNOWN_REASON, e)
                continue
            }
            failures = 0
            if (state == State.DISCONNECTED) return
            if (state == State.RECONNECTING) {
                state = State.CONNECTED
                emit(RoomEvent.Reconnected(this))
            }
            if (answer.optBoolean("ended")) {
                finish(DisconnectReason.ROOM_DELETED, null)
                return
            }
            sync(answer.getJSONArray("participants"), true)
        }
    }

    private fun sync(list: JSONArray, announce: Boolean) {
        val seen = HashSet<String>()
        for (i in 0 until list.length()) {
            val item = list.getJSONObject(i)
            val identity = item.getString("identity")
            seen.add(identity)
            if (remotes.containsKey(identity)) continue
            val participant = RemoteParticipant(item.getString("sid"), identity)
            val track = AudioTrack("microphone")
            val publication = TrackPublication("TR_" + participant.sid + "_MICROPHONE", Track.Source.MICROPHONE, track)
            participant.publications[Track.Source.MICROPHONE] = publication
            remotes[identity] = participant
            if (announce) {
                emit(RoomEvent.ParticipantConnected(this, participant))
                emit(RoomEvent.TrackPublished(this, publication, participant))
                emit(RoomEvent.TrackSubscribed(this, track, publication, participant))
            }
        }
        for ((identity, participant) in remotes) {
            if (identity !in seen && remotes.remove(identity) != null) {
                emit(RoomEvent.ParticipantDisconnected(this, participant))
            }
        }
    }

    private fun finish(reason: DisconnectReason, error: Exception?) {
        state = State.DISCONNECTED
        poller?.cancel()
        remotes.clear()
        localParticipant.clearPublications()
        emit(RoomEvent.Disconnected(this, error, reason))
    }

    private fun call(method: String, path: String, body: JSONObject?): JSONObject = call(url, method, path, body)

    private fun call(base: String, method: String, path: String, body: JSONObject?): JSONObject {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            if (connection.responseCode !in 200..299) throw IOException("HTTP " + connection.responseCode)
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } catch (e: org.json.JSONException) {
            throw IOException(e)
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val POLL_MILLIS = 200L
        const val MAX_FAILURES = 25
    }
}
