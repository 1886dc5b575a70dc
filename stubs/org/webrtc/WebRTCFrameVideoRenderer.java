// Stand-in for the SDK maker's org.webrtc.WebRTCFrameVideoRenderer, an addition to WebRTC (not served): a
// sink that keeps the last frame of the call's video and queues it as a JPEG scanning frame on a snapshot.
package org.webrtc;

import eu.wellevex.sdk.video.contract.control.FrameType;
import eu.wellevex.sdk.video.stream.VideoFrameData;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class WebRTCFrameVideoRenderer implements VideoSink, ITakeSnapshot {
    private final BlockingQueue<VideoFrameData> queue;
    private final AtomicInteger frameIds = new AtomicInteger();
    private volatile VideoFrame lastFrame;

    public WebRTCFrameVideoRenderer(BlockingQueue<VideoFrameData> queue, EglBase.Context eglContext) {
        this.queue = queue;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        lastFrame = frame;
    }

    @Override
    public void takeSnapshot(int width, int height, int quality, boolean mirror) {
        VideoFrame frame = lastFrame;
        if (frame != null) {
            queue.add(new VideoFrameData(frameIds.incrementAndGet(), frame.toJpeg(width, height, quality, mirror), false, width, height, quality, FrameType.SCANNING, VideoFrameData.ImageFormat.JPEG));
        }
    }

    public void release() {
        lastFrame = null;
    }
}
