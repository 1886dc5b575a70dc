// Stand-in for WebRTC's org.webrtc.DefaultVideoEncoderFactory (Google WebRTC is native and not served): no codec runs here.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
