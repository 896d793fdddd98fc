/*
 * Turns each LiveKit room event for one Room into calls on the call activity: diagnostics reports,
 * restoring audio and video after reconnects, rebinding renderers, tracking remote participants
 * and ending the call. Every event is first checked against the activity's current room, so a
 * collector still attached to an old room does nothing. participantDisconnectedAt,
 * hasRemoteParticipantJoined and LiveKitManagerV2.instance.startTimeMillis are shared with other
 * code and are read and written across several branches.
 */
package cn.telrenix.im.livekit

import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import com.chat.base.utils.WKLogUtils
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class RoomEventCollector(
    private val activity: LiveVideoReceivingActivity,
    private val room: Room,
) : FlowCollector<RoomEvent> {
    override suspend fun emit(event: RoomEvent) {
        // Checked on every event because the activity can move to another Room while this
        // collector is still attached to the old one.
        if (!activity.isCurrentRoom(room)) {
            return
        }
        run {
            WKLogUtils.d("devuser ----room.events.collect- name :${event.javaClass.name}")

            when (event) {
                is RoomEvent.Connected -> {
                    CallNoiseCancellation.reportStatus()
                    RtcDiagnostics.report(
                        activity.applicationContext,
                        activity.roomName,
                        "room_connected",
                        "connected",
                    )
                    activity.handleRoomConnected(room)
                }

                is RoomEvent.Reconnecting -> {
                    RtcDiagnostics.report(
                        activity.applicationContext,
                        activity.roomName,
                        "room_reconnecting",
                        "reconnecting",
                    )
                    // Saves the audio route and speakerphone choice while reconnecting, before the
                    // Reconnected branch calls restoreAudioAfterReconnect.
                    activity.callAudioRouter.captureSelection()
                    activity.speakerphoneDesiredEnabled = activity.isSpeakerphoneSelected()
                }

                is RoomEvent.Reconnected -> {
                    // Zeroing the timestamp invalidates any pending grace check from the
                    // ParticipantDisconnected branch, because that check needs the field to still
                    // equal its own stamp.
                    if (room.remoteParticipants.isNotEmpty()) {
                        activity.participantDisconnectedAt = 0L
                    }
                    RtcDiagnostics.report(
                        activity.applicationContext,
                        activity.roomName,
                        "room_reconnected",
                        "connected",
                    )
                    activity.restoreAudioAfterReconnect()
                    // Runs the background-then-foreground video path, so renderers are rebuilt the
                    // same way as when the app returns to the foreground.
                    activity.videoForegroundRecovery.onBackground()
                    activity.restoreVideoAfterForeground()
                }

                is RoomEvent.TrackMuted -> {
                    // A camera mute or unmute changes what the renderers should show, so they are
                    // rebound in both cases.
                    if (event.publication.source == Track.Source.CAMERA) {
                        activity.rebindForegroundVideoRenderers(room)
                    }
                }

                is RoomEvent.TrackUnmuted -> {
                    if (event.publication.source == Track.Source.CAMERA) {
                        activity.rebindForegroundVideoRenderers(room)
                    }
                }

                is RoomEvent.TrackSubscribed -> {
                    if (event.track is VideoTrack) {
                        activity.rebindForegroundVideoRenderers(room)
                    }
                }

                is RoomEvent.TrackPublished -> {
                    if (
                        event.participant == room.localParticipant &&
                        event.publication.source == Track.Source.MICROPHONE
                    ) {
                        // Only the local microphone publication reapplies the SDK microphone
                        // intent.
                        activity.restoreSdkMicrophoneIntent(room)
                    }
                    if (event.publication.track is VideoTrack) {
                        activity.rebindForegroundVideoRenderers(room)
                    }
                    // A publication counts as a remote join when its sid differs from the local
                    // one; if localParticipant is null, localSid is null and any non-null sid
                    // counts.
                    val remoteSid = event.participant.sid
                    val localSid = activity.localParticipant?.sid
                    if (remoteSid != localSid) {
                        activity.hasRemoteParticipantJoined = true
                        // The call start time is written once, while it is still 0, and only when
                        // the call does not wait for remote audio readiness.
                        if (
                            !activity.requiresRemoteAudioReadiness() &&
                            LiveKitManagerV2.instance.startTimeMillis == 0L
                        ) {
                            LiveKitManagerV2.instance.startTimeMillis = System.currentTimeMillis()
                        }
                    }
                    activity.syncActionStatus()
                }

                is RoomEvent.ParticipantConnected -> {
                    activity.hasRemoteParticipantJoined = true
                    if (
                        !activity.requiresRemoteAudioReadiness() &&
                        LiveKitManagerV2.instance.startTimeMillis == 0L
                    ) {
                        LiveKitManagerV2.instance.startTimeMillis = System.currentTimeMillis()
                    }
                    // A new participant also cancels any pending exit check.
                    activity.participantDisconnectedAt = 0L
                    activity.syncActionStatus()
                    activity.updateGroupParticipantStatus()
                }

                is RoomEvent.Disconnected -> {
                    RtcDiagnostics.report(
                        activity.applicationContext,
                        activity.roomName,
                        "room_disconnected",
                        "disconnected",
                        event.reason.name,
                    )
                    // While the recovery budget is active, the disconnect is left to recovery and
                    // the call is not ended.
                    if (!LiveKitManagerV2.instance.recoveryBudget.isActive()) {
                        activity.exitCalling()
                    }
                }

                is RoomEvent.DataReceived -> activity.handlePeerMicrophoneRepairRequest(room, event)

                is RoomEvent.ParticipantDisconnected -> {
                    // channelType 2 only refreshes group status; every other type runs the grace
                    // timer below.
                    if (activity.channelType == 2) {
                        activity.updateGroupParticipantStatus()
                    } else {
                        if (activity.requiresRemoteAudioReadiness()) {
                            LiveKitManagerV2.instance.callMediaReadinessPolicy.onPeerDisconnected()
                        }
                        // Only the first disconnect arms a timer; later ones keep the earlier
                        // stamp and timer until something zeroes the field.
                        if (activity.participantDisconnectedAt == 0L) {
                            val disconnectedAt = SystemClock.elapsedRealtime()
                            activity.participantDisconnectedAt = disconnectedAt
                            // Launched in lifecycleScope, so the check is cancelled if the
                            // activity's lifecycle ends first.
                            activity.lifecycleScope.launch {
                                delay(LiveVideoReceivingActivity.DISCONNECT_DELAY)
                                if (!activity.isCurrentRoom(room)) return@launch
                                if (
                                    room.remoteParticipants.isEmpty() &&
                                    activity.participantDisconnectedAt == disconnectedAt
                                ) {
                                    activity.exitCalling(false)
                                }
                            }
                        }
                    }
                }

                else -> activity.syncActionStatus()
            }
        }
    }
}
