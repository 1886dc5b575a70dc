// Stand-in for WebRTC's org.webrtc.SoftwareVideoDecoderFactory (Google WebRTC is native and not served): no codec runs here.
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
}
