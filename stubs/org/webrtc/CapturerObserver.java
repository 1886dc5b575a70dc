// Stand-in for WebRTC's org.webrtc.CapturerObserver (Google WebRTC is native and not served): where a capturer delivers its frames.
package org.webrtc;

public interface CapturerObserver {
    void onFrameCaptured(VideoFrame frame);
}
