/*
 * Stand-in for the LiveKit Android SDK's tracks (io.livekit.android.room.track): Track with its
 * Source, audio and video tracks, and a participant's TrackPublication. They carry no media.
 */
package io.livekit.android.room.track

open class Track(val name: String, val source: Source) {
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, UNKNOWN }
}

class AudioTrack(name: String) : Track(name, Source.MICROPHONE)

class VideoTrack(name: String) : Track(name, Source.CAMERA)

class TrackPublication(val sid: String, val source: Track.Source, track: Track?) {
    @Volatile
    var track: Track? = track
        internal set

    @Volatile
    var muted = false
        internal set
}
