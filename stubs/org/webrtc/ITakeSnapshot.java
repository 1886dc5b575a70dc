// Stand-in for the SDK maker's org.webrtc.ITakeSnapshot, an addition to WebRTC (not served): queues one
// scanning frame of the asked size.
package org.webrtc;

public interface ITakeSnapshot {
    void takeSnapshot(int width, int height, int quality, boolean mirror);
}
