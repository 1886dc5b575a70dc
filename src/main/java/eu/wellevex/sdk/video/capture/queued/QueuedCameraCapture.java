package eu.wellevex.sdk.video.capture.queued;

import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;

import eu.wellevex.sdk.video.R2;
import eu.wellevex.sdk.video.camera.CameraController.CameraFacing;
import eu.wellevex.sdk.video.camera.CameraController.CameraInfo;
import eu.wellevex.sdk.video.capture.CameraCaptureBase;
import eu.wellevex.sdk.video.capture.CaptureSession;
import eu.wellevex.sdk.video.webrtc.ConnectionConfig;
import eu.wellevex.sdk.video.webrtc.PeerConnectionWrapper;
import eu.wellevex.sdk.video.contract.dto.domain.Size;
import eu.wellevex.sdk.video.device.DeviceInfo;
import eu.wellevex.sdk.video.stream.VideoFrameData;
import eu.wellevex.sdk.video.ui.VideoActivity;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.NonNull;

import org.webrtc.AdhocProcessor;
import org.webrtc.CustomCamera1Capturer;
import org.webrtc.EglBase;
import org.webrtc.IProcessImage;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * Camera frames feed the render and WebRTC sinks, and also the BlockingQueue of VideoFrameData
 * through the snapshotter.
 */
public class QueuedCameraCapture extends CameraCaptureBase {

    /**
     * Ids start at 1 because incrementAndGet runs before the first read. The counter is safe
     * across threads.
     */
    private AtomicInteger frameIds = new AtomicInteger(0);
    private CaptureSession session;
    private ConnectionConfig peerConfig;
    private boolean mirrored;

    /**
     * This mode owns its session, EGL context and renderer. The sink list starts empty and
     * receives the proxy in setupRenderer.
     */
    public QueuedCameraCapture(VideoActivity activity, @NonNull BlockingQueue<VideoFrameData> framesQueue,
                               CameraInfo config) {
        super(new ArrayList<>(), config);

        initProcessor(framesQueue);

        setupRenderer(activity, framesQueue);
    }

    public QueuedCameraCapture(@NonNull BlockingQueue<VideoFrameData> framesQueue,
                               CameraInfo config, EglBase eglBase,
                               SurfaceViewRenderer renderer, PeerConnectionWrapper peerConnection) {
        super(peerConnection.getSinks(), config);

        // eglBase must be assigned before initProcessor, otherwise initProcessor would create a
        // separate EglBase.
        this.eglBase = eglBase;
        this.renderer = renderer;
        this.capturer = (CustomCamera1Capturer)peerConnection.getCapturer();
        this.session = peerConnection;

        initProcessor(framesQueue);

        // The peer connection's track already exists, so sinks are attached here. The other
        // constructor has the session attach them when it creates the track.
        VideoTrack track = peerConnection.getVideoTrack();
        //Add sinks to track
        for(VideoSink s: this.sinks) {
            track.addSink(s);
        }
    }

    private void setupRenderer(VideoActivity activity, BlockingQueue<VideoFrameData> framesQueue) {
        this.renderer = activity.findViewById(R2.ResourceIds.fullscreen_video_view);
        // The proxy must be in the list before startSession, because the track picks up sinks only
        // when it is created.
        this.sinks.add(this.proxy);
        this.peerConfig = new ConnectionConfig(true, false,
                this.config.getPreviewSize().width, this.config.getPreviewSize().height, 30,
                this.config.getOutputSize().getWidth(), this.config.getOutputSize().getHeight(), 30, 0,
                "VP8", "OPUS",
                DeviceInfo.isSupportedHardware());
        // eglBase is already set at this point because the constructor ran initProcessor first.
        this.session = new WebRtcCaptureSession(activity, this.eglBase, this.peerConfig);
        //Call init in main thread of the activity
        activity.runOnUiThread(() -> startRenderer(activity, framesQueue));
    }

    private void initProcessor(@NonNull BlockingQueue<VideoFrameData> framesQueue) {
        //Check for null
        if (framesQueue == null) {
            throw new NullPointerException("framesQueue");
        }

        //Check for null and obtain EGL
        if (this.eglBase == null) {
            this.eglBase = EglBase.create();
        }

        //Set mirror according to front/back camera
        this.mirrored = this.config.getSide() == CameraFacing.FRONT;

        //Initialize processor for later use and dimensions
        if (framesQueue != null) {
            int w = 320;
            // Height for a 320-wide frame that keeps the back camera preview aspect, or the
            // configured camera's without back camera info, as in the base class. 1280x720 gives
            // 180, and 640x480 gives 240. Odd results are rounded up to even.
            Camera.Size previewSize = backCameraInfo != null && backCameraInfo.getPreviewSize() != null ? backCameraInfo.getPreviewSize() : this.config.getPreviewSize();
            int h = (int)(w / ((double)previewSize.width / previewSize.height));
            //Width and height need to be divisible by 2
            h = h % 2 == 0 ? h: ++h;
            this.size = new Size(w, h);
            this.snapshotter = new AdhocProcessor(framesQueue, w, h, this);
        }
    }

    private void startRenderer(VideoActivity activity, BlockingQueue framesQueue) {
        //Set renderer events
        this.renderer.init(this.eglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
                // Views are touched only on the UI thread, so the renderer callback posts its work
                // there.
                activity.runOnUiThread(() -> {
                    renderer.setVisibility(View.VISIBLE);
                    activity.fadeOutFullscreen(null);
                });
            }

            @Override
            public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
            }
        });

        this.renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        this.renderer.setEnableHardwareScaler(true);

        this.renderer.setMirror(this.mirrored);
        this.renderer.setBackgroundColor(Color.TRANSPARENT);
        //Sets the proxy sink target
        this.proxy.setTarget(this.renderer);
        //Start session
        ((WebRtcCaptureSession)this.session).initFactory(null);
        //Create capturer
        this.capturer = (CustomCamera1Capturer) createCamera1Capturer((IProcessImage)this.snapshotter);
        //Set frame queue
        if (this.capturer != null) {
            this.capturer.setFramesQueue(framesQueue);
        }
        //Start capturing
        ((WebRtcCaptureSession)this.session).startSession(this.sinks, this.capturer);
    }

    /**
     * The proxy is detached first so no frame reaches the renderer after it is released. Session
     * release is queued and finishes later. Renderer release happens immediately.
     */
    private void releaseResources() {
        //Detach proxy target
        this.proxy.setTarget(null);
        //Release factory and peer connection
        if (this.session != null) {
            this.session.release();
            this.session = null;
        }
        //Release snapshoter
        if (this.snapshotter != null) {
            this.snapshotter = null;
        }
        //Release renderer
        if (this.renderer != null) {
            this.renderer.release();
            this.renderer = null;
        }
    }

    @Override
    public int nextId() {
        return this.frameIds.incrementAndGet();
    }

    @Override
    public void switchCamera(Runnable onSwitchDone) {
        if (this.session != null) {
            //Get mirror according to front/back camera
            this.mirrored = !this.mirrored;
            this.renderer.setMirror(this.mirrored);
            this.session.switchCamera2(onSwitchDone);
        }
    }

    /**
     * Method for turning on and off the frame capturing. If turned off, a returning
     * single frame is obtainable from the other methods.
     * @param setCapturingOn a boolean which will set the capturing state to on if true
     *                       and to off if false.
     */
    public void setCapturing(boolean setCapturingOn) {
        // Requires the snapshotter to be an AdhocProcessor. After release it is null.
        if (setCapturingOn) {
            ((AdhocProcessor) this.snapshotter).startCapture();
        } else {
            //Shutdown the processing thread.
            ((AdhocProcessor) this.snapshotter).setStopCaptureRequest(true);
        }
    }

    @Override
    public void pause() {
        //Pause session
        if (this.session != null) {
            this.session.pause();
        }
    }

    @Override
    public void resume() {
        //Resume session
        if (this.session != null) {
            this.session.resume();
        }
    }

    @Override
    public void release() {
        releaseResources();
    }
}
