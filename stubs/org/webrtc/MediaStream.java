// Stand-in for WebRTC's org.webrtc.MediaStream (Google WebRTC is native and not served): only passed around here.
package org.webrtc;

public class MediaStream {
}
