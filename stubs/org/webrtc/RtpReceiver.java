// Stand-in for WebRTC's org.webrtc.RtpReceiver (Google WebRTC is native and not served): the track a
// remote peer sends; the stand-in peer connection receives none.
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
