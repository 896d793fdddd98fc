/*
 * Stand-in for the AliRTC SDK's stats notifier (com.alivc.rtc.AliRtcEngineNotify; the ARTC AAR is not
 * served by the registry). No-op callbacks: local audio/video stats (the stand-in engine sends them
 * once a second while joined) and the first audio/video packet sent after publishing starts.
 */
package com.alivc.rtc;

public abstract class AliRtcEngineNotify {
    public void onRtcLocalVideoStats(AliRtcEngine.AliRtcLocalVideoStats stats) {}
    public void onRtcLocalAudioStats(AliRtcEngine.AliRtcLocalAudioStats stats) {}
    public void onFirstVideoPacketSent(String channel, AliRtcEngine.AliRtcVideoTrack track, int totalSize) {}
    public void onFirstAudioPacketSent(String channel, int totalSize) {}
}
