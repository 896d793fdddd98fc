package com.chat.base.live;

/**
 * Publish phase of one attempt: CONNECTING until the channel is joined, then JOINED until every
 * required track is published (AliRTC state 3) with packets flowing and video frames sent, then
 * PUBLISHING. A microphone turned back on must be confirmed by fresh audio first.
 */
final class LivePublishReadiness {
    private static final int PUBLISHED = 3;
    private boolean joined, needAudio, needVideo, audioConfirmation;
    private boolean audioPublished, videoPublished, audioPackets, videoPackets, videoFrames;

    void begin(boolean video) {
        joined = audioConfirmation = false;
        audioPublished = videoPublished = audioPackets = videoPackets = videoFrames = false;
        needAudio = true;
        needVideo = video;
    }

    /** Under the capture protocol: what must be published (video always, by camera or placeholder). */
    void requirements(boolean microphone, boolean publish, boolean camera) {
        needAudio = publish && microphone;
        needVideo = publish;
    }

    void joined() { joined = true; }

    void state(boolean video, int publishState) {
        boolean published = publishState == PUBLISHED;
        if (video) {
            videoPublished = published;
            if (!published) videoPackets = videoFrames = false;
        } else {
            audioPublished = published;
            if (!published) audioPackets = false;
        }
    }

    void firstPacket(boolean video) {
        if (video) videoPackets = true;
        else audioPackets = true;
    }

    void videoStats(int captureFps, int encodeFps, int sendFps, int captureWidth, int captureHeight,
                    int encodeWidth, int encodeHeight) {
        videoFrames = sendFps > 0 && encodeWidth > 0 && encodeHeight > 0;
    }

    void audioConfirmation(boolean armed) { audioConfirmation = armed; }

    /** Audio has to flow again (a later audio report or packet) before it counts. */
    void resetAudioSamples() { audioPackets = false; }

    /** Bits: 1 not joined, 2 audio unpublished, 4 no audio packets, 8 audio unconfirmed, 16 video unpublished, 32 no video packets, 64 no video frames. */
    long missingEvidence() {
        long bits = joined ? 0 : 1;
        if (needAudio) {
            if (!audioPublished) bits |= 2;
            if (!audioPackets) bits |= 4;
            if (audioConfirmation) bits |= 8;
        }
        if (needVideo) {
            if (!videoPublished) bits |= 16;
            if (!videoPackets) bits |= 32;
            if (!videoFrames) bits |= 64;
        }
        return bits;
    }

    String phase() {
        if (!joined) return "CONNECTING";
        return missingEvidence() == 0 ? "PUBLISHING" : "JOINED";
    }
}
