// Stand-in for WebRTC's org.webrtc.SoftwareVideoEncoderFactory (Google WebRTC is native and not served): no codec runs here.
package org.webrtc;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
}
