// Stand-in for WebRTC's org.webrtc.DefaultVideoDecoderFactory (Google WebRTC is native and not served): no codec runs here.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
