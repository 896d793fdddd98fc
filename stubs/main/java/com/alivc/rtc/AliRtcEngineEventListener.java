/*
 * Stand-in for the AliRTC SDK's engine event listener (com.alivc.rtc.AliRtcEngineEventListener; the
 * ARTC AAR is not served by the registry). No-op callbacks the app overrides; the stand-in engine
 * calls them on its callback thread. The String after the int is the channel id.
 */
package com.alivc.rtc;

/**
 * Declares the engine's event callbacks as methods with empty bodies, so a subclass overrides only
 * the events it handles; overloads of one event differ by whether they also carry a user id, an
 * audio track or a change reason.
 */
public abstract class AliRtcEngineEventListener {
    public void onJoinChannelResult(int result, String channel, int elapsed) {}
    public void onJoinChannelResult(int result, String channel, String userId, int elapsed) {}
    public void OnLocalAudioStateChanged(int state) {}
    public void OnLocalDeviceException(AliRtcEngine.AliRtcEngineLocalDeviceType deviceType,
                                       AliRtcEngine.AliRtcEngineLocalDeviceExceptionType exceptionType, String message) {}
    public void onAudioPublishStateChanged(AliRtcEngine.AliRtcPublishState oldState, AliRtcEngine.AliRtcPublishState newState,
                                           int elapsed, String channel) {}
    public void onAudioPublishStateChanged(AliRtcEngine.AliRtcPublishState oldState, AliRtcEngine.AliRtcPublishState newState,
                                           int elapsed, String channel, AliRtcEngine.AliRtcPublishStateChangedReason reason) {}
    public void onAudioPublishStateChanged(AliRtcEngine.AliRtcAudioTrack track, AliRtcEngine.AliRtcPublishState oldState,
                                           AliRtcEngine.AliRtcPublishState newState, int elapsed, String channel) {}
    public void onAudioPublishStateChanged(AliRtcEngine.AliRtcAudioTrack track, AliRtcEngine.AliRtcPublishState oldState,
                                           AliRtcEngine.AliRtcPublishState newState, int elapsed, String channel,
                                           AliRtcEngine.AliRtcPublishStateChangedReason reason) {}
    public void onVideoPublishStateChanged(AliRtcEngine.AliRtcPublishState oldState, AliRtcEngine.AliRtcPublishState newState,
                                           int elapsed, String channel) {}
    public void onVideoPublishStateChanged(AliRtcEngine.AliRtcPublishState oldState, AliRtcEngine.AliRtcPublishState newState,
                                           int elapsed, String channel, AliRtcEngine.AliRtcPublishStateChangedReason reason) {}
    public void onAudioSubscribeStateChanged(String userId, AliRtcEngine.AliRtcSubscribeState oldState,
                                             AliRtcEngine.AliRtcSubscribeState newState, int elapsed, String channel) {}
    public void onAudioSubscribeStateChanged(String userId, AliRtcEngine.AliRtcAudioTrack track, AliRtcEngine.AliRtcSubscribeState oldState,
                                             AliRtcEngine.AliRtcSubscribeState newState, int elapsed, String channel) {}
    public void onVideoSubscribeStateChanged(String userId, AliRtcEngine.AliRtcSubscribeState oldState,
                                             AliRtcEngine.AliRtcSubscribeState newState, int elapsed, String channel) {}
    public void onScreenShareSubscribeStateChanged(String userId, AliRtcEngine.AliRtcSubscribeState oldState,
                                                   AliRtcEngine.AliRtcSubscribeState newState, int elapsed, String channel) {}
    public void onOccurError(int error, String message) {}
    public void onConnectionLost() {}
    public void onConnectionRecovery() {}
    public void onConnectionStatusChange(AliRtcEngine.AliRtcConnectionStatus status,
                                         AliRtcEngine.AliRtcConnectionStatusChangeReason reason) {}
}
