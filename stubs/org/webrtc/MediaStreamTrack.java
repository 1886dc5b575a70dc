// Stand-in for WebRTC's org.webrtc.MediaStreamTrack (Google WebRTC is native and not served).
package org.webrtc;

public class MediaStreamTrack {
    volatile boolean enabled = true;

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
