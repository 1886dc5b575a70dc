// Stand-in for the SDK maker's org.webrtc.CustomCamera1Capturer, an addition to WebRTC (not served): a
// camera that yields plain synthetic pictures of the asked size (one colour for the back camera, another
// for the front one) at the asked rate, to the capturer observer and the image processor; it takes
// pictures as JPEG scanning frames into the frames queue and switches between front and back, answering
// the switch on the camera thread (the texture helper's, which has a Looper).
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;

import eu.wellevex.sdk.video.contract.control.FrameType;
import eu.wellevex.sdk.video.stream.VideoFrameData;

import java.util.concurrent.BlockingQueue;

/**
 * Call initialize before switchCamera, which posts to the handler taken there, and setFramesQueue
 * and startCapture before takePicture, which otherwise queues nothing. One bitmap, painted at
 * startCapture, is wrapped anew each period and handed to the observer and processor by a single
 * thread; a switch repaints it in place, so later frames show the new colour. A framerate of zero
 * or less runs at 30 a second.
 */
public class CustomCamera1Capturer implements CameraVideoCapturer {
    private static final String TAG = "CustomCamera1Capturer";

    private final CustomCamera1Enumerator enumerator;
    private final IProcessImage imageProcessor;
    private volatile String deviceName;
    private CapturerObserver capturerObserver;
    private BlockingQueue<VideoFrameData> framesQueue;
    private volatile Bitmap picture;
    private Thread captureThread;
    private Rect focusArea;
    private Handler cameraThreadHandler;

    CustomCamera1Capturer(CustomCamera1Enumerator enumerator, String deviceName, IProcessImage imageProcessor) {
        this.enumerator = enumerator;
        this.deviceName = deviceName;
        this.imageProcessor = imageProcessor;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
        this.cameraThreadHandler = surfaceTextureHelper.getHandler();
    }

    public void setFramesQueue(BlockingQueue<VideoFrameData> framesQueue) {
        this.framesQueue = framesQueue;
    }

    public void startCapture(int captureWidth, int captureHeight, int captureFps, int videoWidth, int videoHeight, int videoFps, VideoSource videoSource) {
        startCapture(captureWidth, captureHeight, captureFps);
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        paint();
        long periodMs = 1000L / (framerate > 0 ? framerate : 30);
        captureThread = new Thread(() -> {
            try {
                while (!Thread.interrupted()) {
                    VideoFrame frame = new VideoFrame(picture, System.nanoTime());
                    if (capturerObserver != null) {
                        capturerObserver.onFrameCaptured(frame);
                    }
                    if (imageProcessor != null) {
                        imageProcessor.processImage(frame);
                    }
                    Thread.sleep(periodMs);
                }
            } catch (InterruptedException e) {
                // stopped
            }
        }, "CameraThread");
        captureThread.start();
    }

    private void paint() {
        picture.eraseColor(enumerator.isFrontFacing(deviceName) ? Color.rgb(200, 160, 140) : Color.rgb(90, 110, 160));
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        if (captureThread != null) {
            captureThread.interrupt();
            captureThread.join();
            captureThread = null;
        }
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        cameraThreadHandler.post(() -> switchCameraOnCameraThread(switchEventsHandler));
    }

    private void switchCameraOnCameraThread(CameraSwitchHandler switchEventsHandler) {
        boolean front = enumerator.isFrontFacing(deviceName);
        for (String name : enumerator.getDeviceNames()) {
            if (enumerator.isFrontFacing(name) != front) {
                deviceName = name;
                if (picture != null) {
                    paint();
                }
                switchEventsHandler.onCameraSwitchDone(!front);
                return;
            }
        }
        switchEventsHandler.onCameraSwitchError("No camera to switch to.");
    }

    /** rect: the focus area in -1000..1000 on each axis, or null for the camera's own choice. */
    public void focusArea(Rect rect) {
        focusArea = rect;
        Log.d(TAG, "Focus area: " + focusArea);
    }

    public void takePicture(int frameId, int width, int height, int quality, boolean mirror) {
        if (framesQueue != null && picture != null) {
            byte[] jpeg = new VideoFrame(picture, System.nanoTime()).toJpeg(width, height, quality, mirror);
            framesQueue.add(new VideoFrameData(frameId, jpeg, false, width, height, quality, FrameType.SCANNING, VideoFrameData.ImageFormat.JPEG));
        }
    }
}
