/*
 * An immutable bundle of call settings, filled once through the constructor and read through
 * public final fields. Nothing is checked, so zero or negative sizes and rates pass through as
 * given.
 */
package eu.wellevex.sdk.video.webrtc;

/**
 * Parameters of a WebRTC connection: what is sent, at which capture and video sizes and rates, and
 * with which codecs. The audio and debugging options stay off.
 */
public class ConnectionConfig {
    public final boolean videoCallEnabled;
    public final boolean loopback;
    public final int captureWidth;
    public final int captureHeight;
    public final int captureFps;
    public final int videoWidth;
    public final int videoHeight;
    public final int videoFps;
    /**
     * No unit is fixed here; PeerConnectionWrapper.setVideoMaxBitrate takes kilobits per second
     * when the rate changes during a call.
     */
    public final int videoMaxBitrate;
    public final String videoCodec;
    public final String audioCodec;
    public final boolean hwCodecAcceleration;
    /**
     * These five flags are set to false where they are declared, so the constructor cannot set
     * them and every instance carries the same values.
     */
    public final boolean videoFlexfecEnabled = false;
    public final boolean disableWebRtcAgc = false;
    public final boolean saveInputAudioToFile = false;
    public final boolean useOpenSLES = false;
    public final boolean aecDump = false;

    public ConnectionConfig(boolean videoCallEnabled, boolean loopback, int captureWidth, int captureHeight, int captureFps,
                            int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec,
                            String audioCodec, boolean hwCodecAcceleration) {
        this.videoCallEnabled = videoCallEnabled;
        this.loopback = loopback;
        this.captureWidth = captureWidth;
        this.captureHeight = captureHeight;
        this.captureFps = captureFps;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoFps = videoFps;
        this.videoMaxBitrate = videoMaxBitrate;
        this.videoCodec = videoCodec;
        this.audioCodec = audioCodec;
        this.hwCodecAcceleration = hwCodecAcceleration;
    }
}
