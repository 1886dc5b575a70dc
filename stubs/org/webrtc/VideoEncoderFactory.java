// Stand-in for WebRTC's org.webrtc.VideoEncoderFactory (Google WebRTC is native and not served): no codec runs here.
package org.webrtc;

public interface VideoEncoderFactory {
}
