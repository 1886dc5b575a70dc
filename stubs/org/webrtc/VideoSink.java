// Stand-in for WebRTC's org.webrtc.VideoSink (Google WebRTC is native and not served): receives video frames.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
