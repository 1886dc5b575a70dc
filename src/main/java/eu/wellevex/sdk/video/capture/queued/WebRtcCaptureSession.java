/*
 * Runs a local WebRTC capture pipeline: a camera capturer feeds a video source whose track is
 * added to a peer connection and handed to the given sinks. Every step is queued on one
 * single-thread executor, so tasks run one at a time in submission order. The constructor queues
 * global initialization, initFactory queues the factory build, and startSession queues the
 * connection, the track and the start of capture, so initFactory must come before startSession.
 * After that, pause, resume and switchCamera2 act on the running capturer, and release tears it
 * all down.
 */
package eu.wellevex.sdk.video.capture.queued;

import android.content.Context;
import android.util.Log;

import eu.wellevex.sdk.video.capture.CaptureSession;
import eu.wellevex.sdk.video.webrtc.ConnectionConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.CustomCamera1Capturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class WebRtcCaptureSession implements CaptureSession {

    private Context context;
    /** Executor for threading PeerConnection operations */
    protected final ExecutorService executor;
    /** EGL context */
    private EglBase eglBase;
    /** Source of the captured video stream */
    private VideoSource videoSource;
    /** Captures video */
    protected VideoCapturer capturer;
    /**
     * Created for each new video track, on a thread named "CaptureThread" that shares the EGL
     * context, and disposed by closeSession.
     */
    private SurfaceTextureHelper textureHelper;
    /**
     * Built on the executor by buildFactory and never cleared here. createPeerConnectionNow gives
     * up while it is still null, which is why initFactory must be queued before startSession.
     */
    private PeerConnectionFactory factory;
    protected VideoTrack videoTrack;
    protected PeerConnection peerConnection;
    /** Boolean flag set once a peer connection error has been reported. */
    private boolean peerConnectionError;
    /** Boolean flag to indicate if the capturer has been stopped. */
    private boolean capturerStopped;
    /** Track enabled status (default true). */
    private boolean trackEnabled;
    /**
     * Assigned by startSession from the caller's list without copying. The sinks are attached only
     * when the track is created, and closeSession sets this to null.
     */
    protected List<VideoSink> sinks;
    private final ConnectionConfig config;
    /** ICE servers of the peer connection; none for a local capture session. */
    protected List<PeerConnection.IceServer> iceServers = new ArrayList<>();

    public WebRtcCaptureSession(Context context, EglBase eglBase, ConnectionConfig config) {
        this.peerConnectionError = false;
        this.capturerStopped = false;
        this.trackEnabled = true;

        // One worker thread gives the FIFO ordering that every lifecycle method depends on. A task
        // that throws ends that thread, and the executor starts a new one for the next task.
        this.executor = Executors.newSingleThreadExecutor();

        this.eglBase = eglBase;
        this.context = context;
        this.config = config;

        //Build field trial string
        String fieldTrials = "";
        if (config.videoFlexfecEnabled) {
            fieldTrials += "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/";
            Log.d("PCRTCClient", "Enable FlexFEC field trial.");
        }
        // Each trial ends in "/", so the pieces join into one list. With both flags off, the
        // string is just the Intel VP8 trial.
        fieldTrials += "WebRTC-IntelVP8/Enabled/";
        if (config.disableWebRtcAgc) {
            fieldTrials += "WebRTC-Audio-MinimizeResamplingOnMobile/Enabled/";
            Log.d("PCRTCClient", "Disable WebRTC AGC field trial.");
        }

        String finalFieldTrials = fieldTrials;
        // Queued first, so PeerConnectionFactory.initialize runs before any factory build that
        // initFactory queues later.
        this.executor.execute(() -> WebRtcCaptureSession.initializeFactory(context, finalFieldTrials));
    }

    private static void initializeFactory(Context context, String fieldTrials) {
        PeerConnectionFactory.initialize(
                PeerConnectionFactory
                        .InitializationOptions
                        .builder(context)
                        .setFieldTrials(fieldTrials)
                        .setEnableInternalTracer(true)
                        .createInitializationOptions()
        );
    }

    /**
     * May be called from any thread. The flag itself is set on the executor, after any task
     * already queued there.
     */
    protected void reportError(String description) {
        Log.e("PCRTCClient", "Peerconnection error: " + description);
        this.executor.execute(this::markPeerConnectionError);
    }

    /**
     * Only a CustomCamera1Capturer gets the configured capture size and rate, the output size and
     * rate, and the video source; any other capturer is started with zeros.
     */
    private void startCapture(VideoCapturer videoCapturer) {
        if (videoCapturer instanceof CustomCamera1Capturer) {
            ((CustomCamera1Capturer)videoCapturer).startCapture(this.config.captureWidth,
                                                                this.config.captureHeight,
                                                                this.config.captureFps,
                                                                this.config.videoWidth,
                                                                this.config.videoHeight,
                                                                this.config.videoFps, videoSource);
        } else {
            Log.w("PCRTCClient", "Unknown capturer: " + videoCapturer.getClass());
            videoCapturer.startCapture(0, 0, 0);
        }
    }

    /**
     * Must run on the executor after buildFactory, since it uses the factory. initialize must come
     * before startCapture, because it hands the capturer the texture helper and the observer that
     * passes frames to the source.
     */
    private VideoTrack createVideoTrack(VideoCapturer videoCapturer) {
        this.textureHelper = SurfaceTextureHelper.create("CaptureThread", this.eglBase.getEglBaseContext());
        this.videoSource = factory.createVideoSource(videoCapturer.isScreencast());
        videoCapturer.initialize(textureHelper, this.context, this.videoSource.getCapturerObserver());
        startCapture(videoCapturer);
        // The new capturer runs, whatever an earlier closeSession left in the flag.
        this.capturerStopped = false;

        this.videoTrack = factory.createVideoTrack("ARDAMSv0", this.videoSource);
        this.videoTrack.setEnabled(this.trackEnabled);

        // Sinks are attached once, here; this code does not attach a sink added to the list later.
        for(VideoSink s: this.sinks) {
            this.videoTrack.addSink(s);
        }

        return this.videoTrack;
    }

    /**
     * Switches only a CameraVideoCapturer, and only while no peer connection error is recorded.
     * onSwitchDone runs once the switch succeeds; it is not called on a switch error or when the
     * switch is skipped.
     */
    private void switchCameraNow(Runnable onSwitchDone) {
        if (this.capturer instanceof CameraVideoCapturer) {
            if (this.peerConnectionError) {
                Log.e("PCRTCClient", "Failed to switch camera.");
            } else {
                Log.d("PCRTCClient", "Switch camera");
                CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer)this.capturer;
                cameraVideoCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                    @Override
                    public void onCameraSwitchDone(boolean b) {
                        if (onSwitchDone != null) {
                            onSwitchDone.run();
                        }
                    }

                    @Override
                    public void onCameraSwitchError(String s) {
                    }
                });
            }
        } else {
            Log.d("PCRTCClient", "Will not switch camera, video caputurer is not a camera");
        }
    }

    /**
     * Clears the error flag, then picks the codec factories. With hardware acceleration these are
     * the default factories bound to the EGL context, with Intel VP8 on and H264 High Profile only
     * when the codec name is exactly "H264 High"; otherwise they are software factories. The
     * audio-file settings are only logged.
     */
    private void buildFactory(PeerConnectionFactory.Options options) {
        this.peerConnectionError = false;

        if (this.config.saveInputAudioToFile) {
            if (this.config.useOpenSLES) {
                Log.e("PCRTCClient", "Recording of input audio is not supported for OpenSL ES");
            } else {
                Log.d("PCRTCClient", "Enable recording of microphone input audio to file");
            }
        }

        if (options != null) {
            Log.d("PCRTCClient", "Factory networkIgnoreMask option: " + options.networkIgnoreMask);
        }

        boolean enableH264HighProfile = "H264 High".equals(this.config.videoCodec);
        VideoEncoderFactory encoderFactory;
        VideoDecoderFactory decoderFactory;
        if (this.config.hwCodecAcceleration) {
            encoderFactory = new DefaultVideoEncoderFactory(this.eglBase.getEglBaseContext(),
                                                            true, enableH264HighProfile);
            decoderFactory = new DefaultVideoDecoderFactory(this.eglBase.getEglBaseContext());
        } else {
            encoderFactory = new SoftwareVideoEncoderFactory();
            decoderFactory = new SoftwareVideoDecoderFactory();
        }

        this.factory = PeerConnectionFactory
                .builder()
                .setOptions(options)
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();

        Log.d("PCRTCClient", "Peer connection factory created.");
    }

    private void switchCameraOnExecutor(Runnable onSwitchDone) {
        switchCameraNow(onSwitchDone);
    }

    private void buildFactoryOnExecutor(PeerConnectionFactory.Options options) {
        buildFactory(options);
    }

    /**
     * Returns without a connection when the factory is missing or an error is recorded. The video
     * track, and with it the start of capture, is created only when a video call is enabled and a
     * capturer was given.
     */
    private void createPeerConnectionNow() {
        if (this.factory == null || this.peerConnectionError) {
            Log.e("PCRTCClient", "Peerconnection factory is not created");
            return;
        }

        Log.d("PCRTCClient", "Create peer connection.");
        // With iceServers left empty, no servers are configured. TCP candidates are off, all media
        // share one bundled transport with RTCP multiplexed, and DTLS-SRTP is off only in
        // loopback.
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(this.iceServers);
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        rtcConfig.enableDtlsSrtp = !this.config.loopback;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        this.peerConnection = this.factory.createPeerConnection(rtcConfig, createObserver());
        Logging.enableLogToDebugOutput(Logging.Severity.LS_INFO);
        List<String> mediaStreamLabels = Collections.singletonList("ARDAMS");
        if (this.canAddVideoTrack()) {
            this.peerConnection.addTrack(createVideoTrack(this.capturer), mediaStreamLabels);
        }

        Log.d("PCRTCClient", "Peer connection created.");
    }

    /**
     * Hears the peer connection's events; a local capture session ignores them.
     */
    protected PeerConnection.Observer createObserver() {
        return new PeerObserver();
    }

    /**
     * Every callback is empty, so connection events are dropped.
     */
    protected static class PeerObserver implements PeerConnection.Observer {
        public void onIceCandidate(IceCandidate candidate) {}

        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {}

        public void onSignalingChange(PeerConnection.SignalingState newState) {}

        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {}

        public void onIceConnectionReceivingChange(boolean receiving) {}

        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {}

        public void onAddStream(MediaStream stream) {}

        public void onRemoveStream(MediaStream stream) {}

        public void onDataChannel(DataChannel dataChannel) {}

        public void onRenegotiationNeeded() {}

        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

        public void onTrack(RtpTransceiver transceiver) {}
    }

    private boolean canAddVideoTrack() {
        return this.config.videoCallEnabled && this.capturer != null;
    }

    /**
     * Tears down in this order: the peer connection first, then the capturer is stopped and
     * disposed before the video source it feeds and the texture helper it was initialized with.
     * Afterwards capturer and sinks are null, so pause and resume do nothing.
     */
    private void closeSession() {
        if (factory != null && this.config.aecDump) {
            factory.stopAecDump();
        }

        Log.d("PCRTCClient", "Closing peer connection.");

        if (this.peerConnection != null) {
            this.peerConnection.dispose();
            this.peerConnection = null;
        }

        Log.d("PCRTCClient", "Stopping capture.");
        if (this.capturer != null) {
            // Unlike in stopVideoSource, an interrupt here is rethrown as a RuntimeException,
            // which ends this task before anything later is disposed.
            try {
                this.capturer.stopCapture();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            this.capturerStopped = true;
            this.capturer.dispose();
            this.capturer = null;
        }

        Log.d("PCRTCClient", "Closing video source.");
        if (this.videoSource != null) {
            this.videoSource.dispose();
            this.videoSource = null;
        }

        if (this.textureHelper != null) {
            this.textureHelper.dispose();
            this.textureHelper = null;
        }

        this.sinks = null;
        Log.d("PCRTCClient", "Closing peer connection done.");
        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
    }

    /**
     * Runs on the executor. Once set, the flag stays true until buildFactory clears it.
     */
    private void markPeerConnectionError() {
        if (!this.peerConnectionError) {
            this.peerConnectionError = true;
        }
    }

    /**
     * capturerStopped makes a repeated pause a no-op. An interrupt is ignored, and the capturer
     * still counts as stopped.
     */
    private void stopVideoSource() {
        if (this.capturer != null && !this.capturerStopped) {
            Log.d("PCRTCClient", "Stop video source.");

            try {
                this.capturer.stopCapture();
            } catch (InterruptedException e) {
            }

            this.capturerStopped = true;
        }
    }

    /**
     * Restarts only a capturer that pause stopped, feeding the existing video source with the same
     * configured sizes and rates.
     */
    private void restartVideoSource() {
        if (this.capturer != null && this.capturerStopped) {
            Log.d("PCRTCClient", "Restart video source.");
            startCapture(this.capturer);
            this.capturerStopped = false;
        }
    }

    /**
     * Reports the failure, which queues the error flag behind this task, then rethrows. The
     * exception ends the worker thread, and the next queued task runs on a fresh one.
     */
    private void createPeerConnectionSafely() {
        try {
            this.createPeerConnectionNow();
        } catch (Exception e) {
            this.reportError("Failed to createVideo peer connection: " + e.getMessage());
            throw e;
        }
    }

    @Override
    public void switchCamera2(Runnable onSwitchDone) {
        this.executor.execute(() -> WebRtcCaptureSession.this.switchCameraOnExecutor(onSwitchDone));
    }

    @Override
    public void resume() {
        this.executor.execute(this::restartVideoSource);
    }

    /**
     * Sinks and capturer are stored on the calling thread before setup is queued. Handing the task
     * to the executor makes these writes visible to it.
     */
    public void startSession(List<VideoSink> sinks, VideoCapturer capturer) {
        if (this.config == null) {
            Log.e("PCRTCClient", "Creating peer connection without initializing factory.");
            return;
        }

        this.sinks = sinks;
        this.capturer = capturer;
        this.executor.execute(WebRtcCaptureSession.this::createPeerConnectionSafely);
    }

    /**
     * Only queues the build. The factory exists once that task has run, and tasks queued after
     * this call see it.
     */
    public void initFactory(PeerConnectionFactory.Options options) {
        if (this.factory != null) {
            throw new IllegalStateException("PeerConnectionFactory has already been constructed");
        }

        this.executor.execute(() -> WebRtcCaptureSession.this.buildFactoryOnExecutor(options));
    }

    @Override
    public void pause() {
        this.executor.execute(WebRtcCaptureSession.this::stopVideoSource);
    }

    /**
     * Queued behind pending tasks, so a session start still in the queue runs before the teardown.
     */
    @Override
    public void release() {
        this.executor.execute(WebRtcCaptureSession.this::closeSession);
    }
}
