// Stand-in for the SDK maker's org.webrtc.IProcessImage, an addition to WebRTC (not served): the hook
// through which the camera hands each picture to a processor.
package org.webrtc;

public interface IProcessImage {
    void processImage(VideoFrame frame);
}
