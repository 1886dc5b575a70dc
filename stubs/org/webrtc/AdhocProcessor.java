// Stand-in for the SDK maker's org.webrtc.AdhocProcessor, an addition to WebRTC (not served): while
// capturing, it queues the camera's pictures scaled to its size as JPEG frames, 7 a second (the rate the
// SDK announces in VideoStart), and one more when asked to stop; a snapshot queues one scanning frame.
package org.webrtc;

import eu.wellevex.sdk.video.capture.FrameIdSource;
import eu.wellevex.sdk.video.contract.control.FrameType;
import eu.wellevex.sdk.video.stream.VideoFrameData;

import java.util.concurrent.BlockingQueue;

public class AdhocProcessor implements ITakeSnapshot, IProcessImage {
    private static final long FRAME_PERIOD_MS = 1000 / 7;
    private static final int QUALITY = 90;

    private final BlockingQueue<VideoFrameData> queue;
    private final int width;
    private final int height;
    private final FrameIdSource frameIds;
    private volatile VideoFrame lastFrame;
    private volatile boolean capturing;
    private volatile boolean stopCaptureRequest;
    private long lastQueuedMs;

    public AdhocProcessor(BlockingQueue<VideoFrameData> queue, int width, int height, FrameIdSource frameIds) {
        this.queue = queue;
        this.width = width;
        this.height = height;
        this.frameIds = frameIds;
    }

    public void startCapture() {
        stopCaptureRequest = false;
        capturing = true;
    }

    public void setStopCaptureRequest(boolean stopCaptureRequest) {
        this.stopCaptureRequest = stopCaptureRequest;
    }

    @Override
    public void processImage(VideoFrame frame) {
        lastFrame = frame;
        long now = System.currentTimeMillis();
        if (!capturing || (!stopCaptureRequest && now - lastQueuedMs < FRAME_PERIOD_MS)) {
            return;
        }
        lastQueuedMs = now;
        queue.add(new VideoFrameData(frameIds.nextId(), frame.toJpeg(width, height, QUALITY, false), false, width, height, QUALITY, FrameType.NONE, VideoFrameData.ImageFormat.JPEG));
        if (stopCaptureRequest) {
            capturing = false;
        }
    }

    @Override
    public void takeSnapshot(int width, int height, int quality, boolean mirror) {
        VideoFrame frame = lastFrame;
        if (frame != null) {
            queue.add(new VideoFrameData(frameIds.nextId(), frame.toJpeg(width, height, quality, mirror), false, width, height, quality, FrameType.SCANNING, VideoFrameData.ImageFormat.JPEG));
        }
    }
}
