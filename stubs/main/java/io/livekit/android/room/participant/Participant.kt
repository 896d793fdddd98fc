/*
 * Stand-in for the LiveKit Android SDK's participants (io.livekit.android.room.participant): the
 * local participant publishes its microphone and camera (the microphone runs the room's capture
 * post-processor on a captured frame of silence); remote ones are those the stand-in server lists.
 */
package io.livekit.android.room.participant

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

open class Participant(sid: String, identity: String?) {
    @Volatile
    var sid: String = sid
        internal set

    @Volatile
    var identity: String? = identity
        internal set

    internal val publications = ConcurrentHashMap<Track.Source, TrackPublication>()

    val trackPublications: Map<Track.Source, TrackPublication> get() = HashMap(publications)

    fun getTrackPublication(source: Track.Source): TrackPublication? = publications[source]

    internal fun clearPublications() = publications.clear()
}

class RemoteParticipant(sid: String, identity: String?) : Participant(sid, identity)

class LocalParticipant internal constructor(private val room: Room) : Participant("", null) {

    fun isMicrophoneEnabled(): Boolean = publications[Track.Source.MICROPHONE]?.muted == false

    fun isCameraEnabled(): Boolean = publications[Track.Source.CAMERA]?.muted == false

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = setEnabled(Track.Source.MICROPHONE, enabled)

    suspend fun setCameraEnabled(enabled: Boolean): Boolean = setEnabled(Track.Source.CAMERA, enabled)

    private fun setEnabled(source: Track.Source, enabled: Boolean): Boolean {
        if (room.state != Room.State.CONNECTED) return false
        val existing = publications[source]
        if (existing == null) {
            if (!enabled) return true
            val track = if (source == Track.Source.MICROPHONE) AudioTrack("microphone") else VideoTrack("camera")
            val publication = TrackPublication("TR_" + sid + "_" + source.name, source, track)
            publications[source] = publication
            if (source == Track.Source.MICROPHONE) capture()
            room.emit(RoomEvent.TrackPublished(room, publication, this))
        } else if (existing.muted == enabled) {
            existing.muted = !enabled
            room.emit(if (enabled) RoomEvent.TrackUnmuted(room, existing, this) else RoomEvent.TrackMuted(room, existing, this))
        }
        return true
    }

    /** One captured 10 ms frame (48 kHz mono, 16 bit) through the capture post-processor. */
    private fun capture() {
        // The processor is used once only, when the microphone is first published: one
        // initializeAudioProcessing at 48 kHz mono, then one buffer of 480 zero frames (480 × 2
        // bytes = 960). Unlike the SDK, which passes it every captured frame while the microphone
        // is live, it gets no later audio, and resetAudioProcessing is never called.
        val processor = room.capturePostProcessor ?: return
        processor.initializeAudioProcessing(48_000, 1)
        processor.processAudio(1, 480, ByteBuffer.allocateDirect(960))
    }
}
