/*
 * Sits between the capture thread and the network: processFrame only places frames in a local
 * deque, and a single-thread executor started in the constructor drains that deque, sending one
 * frame at a time. Scanning frames, and in scan mode frames promoted to detection, go to the head
 * so they are sent next. After setEnding(true), the remaining backlog is reported to the
 * VideoSession as a percentage, and the frame sent when the deque is empty is flagged last and
 * stops the executor. JPEG quality adapts to the backlog through computeQuality.
 */
package eu.wellevex.sdk.video.stream;

import android.util.Base64;
import android.util.Log;

import eu.wellevex.sdk.video.contract.api.stomp.VideoDestination;
import eu.wellevex.sdk.video.contract.control.FrameType;
import eu.wellevex.sdk.video.contract.dto.stomp.request.VideoFrame;
import eu.wellevex.sdk.video.network.VideoStreamClient;
import eu.wellevex.sdk.video.notify.VideoSession;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;

public class ThrottledFrameSender extends FrameSender {
    private static final String logTag = "eu.wellevex.sdk.video.b.a";

    /**
     * framesSent and totalFrames are only used once ending is set, to compute the progress
     * percentage.
     */
    private int framesSent = 0;
    private int totalFrames = 0;
    private boolean ending = false;
    private boolean progressStarted = false;
    private final VideoSession progressListener;
    /**
     * Adaptive JPEG quality, kept between 60 and 90 by computeQuality; starts at the lower bound.
     */
    private int quality = 60;
    private boolean scanMode = false;
    private long lastDetectionTime = 0;
    /**
     * Local send order, filled by the capture-consuming thread and drained by the executor thread.
     */
    private final BlockingDeque<VideoFrameData> frameQueue = new LinkedBlockingDeque<>();

    private Future<?> task;
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public ThrottledFrameSender(VideoStreamClient client, BlockingQueue<VideoFrameData> captureQueue, VideoSession progressListener) {
        super(client, captureQueue);
        this.progressListener = progressListener;
        // Sending starts right away; the task is cancelled by release or after the last frame.
        task = executor.submit(this::sendLoop);
    }

    private void sendLoop() {
        boolean last;
        try {
            while (!Thread.interrupted()) {
                VideoFrameData frame = this.frameQueue.take();
                if (frame == null)
                    return;
                int frameQueueSize = this.frameQueue.size();
                Log.d(logTag, "inQueue: " + frameQueueSize);
                // Progress counts down the backlog seen on the first pass after ending: with 10
                // frames waiting, totalFrames becomes 10 and each send raises the report by 10
                // percent from 0, until an empty deque reports 100.
                if (frameQueueSize != 0 && this.ending) {
                    if (!progressStarted) {
                        progressStarted = true;
                        this.totalFrames = frameQueueSize;
                    }
                    int currentProgress = (int) (((float) this.framesSent++ / this.totalFrames) * 100);
                    this.progressListener.setProgress(currentProgress);
                }
                // A frame is last only when nothing remains behind it and ending is set; the flag
                // travels with the frame.
                last = frameQueue.isEmpty() && this.ending;
                Log.d(logTag,"Sending frame: " + frame.getFrameId() + ", name: " + frame.getFrameType());
                this.client.sendAndWait(VideoDestination.VIDEO_ADD_FRAME, new VideoFrame(frame.getFrameId(), Base64.encodeToString(encodeFrame(frame), Base64.DEFAULT), frame.getFrameType(), last));
                if (frameQueueSize == 0 && progressStarted) {
                    this.progressListener.setProgress(100);
                }
                // Cancelling its own task interrupts this thread, so the loop condition ends the
                // loop before the next take.
                if (last && executor != null) {
                    task.cancel(true);
                    executor.shutdown();
                }
            }
        } catch (InterruptedException interruptedException) {
        }
    }

    @Override
    protected void release() {
        if (executor != null) {
            task.cancel(true);
            executor.shutdown();
        }
    }

    @Override
    protected void processFrame(VideoFrameData frame) {
        // The head is the frame sent next, so this shows whether a detection frame is already
        // waiting.
        VideoFrameData previousFrame = this.frameQueue.peek();
        boolean previousDetection = previousFrame != null && previousFrame.getFrameType() == FrameType.DETECTION;
        // In scan mode a frame is promoted to detection when a detection frame is waiting or more
        // than 300 ms have passed since the last one.
        boolean detectionTime = System.currentTimeMillis() - lastDetectionTime > 300;
        boolean scanningFrame = this.scanMode && frame.getFrameType() == FrameType.SCANNING;
        boolean setDetection = this.scanMode && (previousDetection || detectionTime);
        Log.d(logTag, "sendVideoFrame scanningFrame: " + (frame.getFrameType() == FrameType.SCANNING) + ", detectionTime: " + detectionTime + ", previousDetection: " + previousDetection);
        // Scanning and detection frames jump to the head of the queue
        if (scanningFrame || setDetection) {
            if (!scanningFrame) {
                frame.setFrameType(FrameType.DETECTION);
                Log.d(logTag, "sendVideoFrame detection set");
            }
            // The waiting detection frame is demoted to NONE, so only the newest frame at the head
            // carries the detection type.
            if (previousDetection) {
                Log.d(logTag, "sendVideoFrame previous frame set to none");
                previousFrame.setFrameType(FrameType.NONE);
            }
            lastDetectionTime = System.currentTimeMillis();
            this.frameQueue.addFirst(frame);
        } else {
            this.frameQueue.addLast(frame);
        }
    }

    /**
     * Turning this on switches the send loop to progress reporting and lets the frame that empties
     * the deque be marked last.
     */
    public void setEnding(boolean ending) {
        this.ending = ending;
    }

    // Lowers the JPEG quality while the queue backs up and raises it again once it drains
    @Override
    protected int computeQuality(VideoFrameData frame) {
        // Scanning frames keep their own quality and leave the adaptive value unchanged.
        if (frame.getFrameType() == FrameType.SCANNING) {
            return frame.getQuality();
        }

        // A backlog above 7 lowers quality by 5 per frame, below 7 raises it by 2, and exactly 7
        // holds it; quality 90 with 9 queued becomes 85.
        if (this.frameQueue.size() > 7 && this.quality != 60) {
            this.quality -= 5;
            if (this.quality < 60) {
                this.quality = 60;
            }
        } else if (this.frameQueue.size() < 7 && this.quality != 90) {
            this.quality += 2;
            if (this.quality > 90) {
                this.quality = 90;
            }
        }
        return this.quality;
    }

    /**
     * Enables detection promotion in processFrame; scanning frames only jump ahead while this is
     * on.
     */
    public void setScanMode(boolean scanMode) {
        this.scanMode = scanMode;
    }
}
