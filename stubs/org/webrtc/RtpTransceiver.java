// Stand-in for WebRTC's org.webrtc.RtpTransceiver (Google WebRTC is native and not served): only passed around here.
package org.webrtc;

public class RtpTransceiver {
}
