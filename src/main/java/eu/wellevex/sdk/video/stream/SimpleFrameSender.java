/*
 * Sends each frame as soon as it is taken from the capture queue, encoding it to JPEG at the
 * quality the frame carries and sending it Base64-encoded to the frame destination; it holds
 * nothing to release.
 */
package eu.wellevex.sdk.video.stream;

import android.util.Base64;

import eu.wellevex.sdk.video.contract.api.stomp.VideoDestination;
import eu.wellevex.sdk.video.contract.dto.stomp.request.VideoFrame;
import eu.wellevex.sdk.video.network.VideoStreamClient;

import java.util.concurrent.BlockingQueue;

public class SimpleFrameSender extends FrameSender {
    public SimpleFrameSender(VideoStreamClient client, BlockingQueue<VideoFrameData> captureQueue) {
        super(client, captureQueue);
    }

    @Override
    protected void release() {
        // do nothing.
    }

    @Override
    protected void processFrame(VideoFrameData frame) {
        this.client.sendMessage(VideoDestination.VIDEO_ADD_FRAME, new VideoFrame(frame.getFrameId(), Base64.encodeToString(encodeFrame(frame), Base64.DEFAULT)));
    }

    @Override
    protected int computeQuality(VideoFrameData frame) {
        return frame.getQuality();
    }

}
