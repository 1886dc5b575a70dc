// Stand-in for WebRTC's org.webrtc.VideoDecoderFactory (Google WebRTC is native and not served): no codec runs here.
package org.webrtc;

public interface VideoDecoderFactory {
}
