package eu.wellevex.sdk.video.webrtc;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import eu.wellevex.sdk.video.R2;
import eu.wellevex.sdk.video.camera.CameraController;
import eu.wellevex.sdk.video.capture.CameraCaptureBase;
import eu.wellevex.sdk.video.capture.ProxyVideoSink;
import eu.wellevex.sdk.video.contract.api.stomp.VideoDestination;
import eu.wellevex.sdk.video.contract.control.Messages;
import eu.wellevex.sdk.video.contract.dto.rest.response.IceServerInfo;
import eu.wellevex.sdk.video.contract.dto.stomp.request.ConnectUserRequest;
import eu.wellevex.sdk.video.contract.dto.stomp.request.IceCandidateRequest;
import eu.wellevex.sdk.video.network.VideoStreamClient;
import eu.wellevex.sdk.video.stream.VideoFrameData;
import eu.wellevex.sdk.video.ui.VideoActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import lombok.NonNull;

import org.webrtc.CustomCamera1Capturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSink;
import org.webrtc.WebRTCFrameVideoRenderer;

/**
 * WebRTC connection implementation
 */
public class RtcConnection extends CameraCaptureBase implements SignalingObserver {

    private static final String TAG = "eu.wellevex.sdk.video.i.b.e";
    private final VideoActivity activity;
    private ConnectionConfig connectionConfig;

    /**
     * Proxy sink from the remote video to the PiP renderer
     */
    private ProxyVideoSink remoteSink = new ProxyVideoSink();

    private final List<VideoSink> remoteSinks = new ArrayList<>();
    private SurfaceViewRenderer pipRenderer = null;

    /**
     * Flag to mirror local video
     */
    private boolean mirrored;

    private boolean closed = false;
    private boolean errored = false;
    private boolean connecting = false;

    private PeerConnectionWrapper peerWrapper;
    private final VideoStreamClient signalingClient;
    private final CallListener listener;
    private long callStartTime = 0L;

    /**
     * Constructor: configure connection and setup UI
     *
     * @param activity        Activity
     * @param listener        Listener
     * @param iceServers      Ice servers
     * @param signalingClient Signaling client
     * @param framesQueue     Frame queue
     * @param useWebRtcScaler Use WebRTC scaler
     * @param cameraInfo      Camera in use
     * @param hasPip          If has Picture-in-Picture
     * @param hwCodecAcceleration Last flag of the connection config
     */
    @SuppressWarnings("this-escape")
    public RtcConnection(VideoActivity activity, CallListener listener, List<IceServerInfo> iceServers, VideoStreamClient signalingClient, @NonNull BlockingQueue<VideoFrameData> framesQueue, boolean useWebRtcScaler, CameraController.CameraInfo cameraInfo, boolean hasPip, boolean hwCodecAcceleration) {
        super(new ArrayList<>(), cameraInfo);
        // A null queue fails here, before any EGL or view setup and before the deferred UI-thread
        // work that needs the queue.
        if (framesQueue == null) {
            throw new NullPointerException("framesQueue");
        }
        this.activity = activity;
        this.signalingClient = signalingClient;
        this.listener = listener;

        // This EGL context is shared by both renderers, the snapshotter and the peer connection;
        // only release releases it, after releaseResources.
        eglBase = EglBase.create();
        size = config.getOutputSize();

        renderer = activity.findViewById(R2.ResourceIds.fullscreen_video_view);
        // proxy goes first in sinks; initRenderers appends the snapshotter to the same list.
        sinks.add(proxy);

        // remoteSinks holds only remoteSink, which gets a target only when hasPip is set.
        remoteSinks.add(remoteSink);

        // The parameters of the WebRTC connection.
        connectionConfig = new ConnectionConfig(true, useWebRtcScaler, cameraInfo.getPreviewSize().width, cameraInfo.getPreviewSize().height, 0, cameraInfo.getOutputSize().getWidth(), cameraInfo.getOutputSize().getHeight(), 15, 0, "VP8", "OPUS", hwCodecAcceleration);
        // The wrapper runs the peer connection with this EGL context and config, and reports back here.
        peerWrapper = new PeerConnectionWrapper(activity.getApplicationContext(), eglBase, connectionConfig, this);

        if (useWebRtcScaler) {
            // Options for the peer connection factory.
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            // A network ignore mask of 0 ignores no network interface.
            options.networkIgnoreMask = 0;
            // Builds the peer connection factory with these options.
            peerWrapper.createPeerConnectionFactory(options);
        }

        // Each IceServerInfo maps to one IceServer, in the same order; an empty list gives no ICE
        // servers.
        List<PeerConnection.IceServer> peerIceServers = new ArrayList<>();
        for (IceServerInfo iceServerInfo : iceServers) {
            PeerConnection.IceServer iceServer = new PeerConnection.IceServer(iceServerInfo.getUrl(), iceServerInfo.getUsername(), iceServerInfo.getPassword());
            peerIceServers.add(iceServer);
        }

        // Only the front camera starts mirrored; switchCamera flips this flag later.
        mirrored = cameraInfo.getSide() == CameraController.CameraFacing.FRONT;

        // Renderer, snapshotter and capturer setup runs on the UI thread, so those fields may
        // still be unset when the constructor returns off that thread.
        activity.runOnUiThread(() -> initRenderers(activity, hasPip, framesQueue, peerIceServers));
    }

    /**
     * Configure all renderers
     *
     * @param activity    Activity
     * @param hasPip      Has picture-in-picture
     * @param framesQueue Queue of frames
     * @param iceServers  Ice servers
     */
    private void initRenderers(final VideoActivity activity, boolean hasPip, BlockingQueue<VideoFrameData> framesQueue, List<PeerConnection.IceServer> iceServers) {
        // Order matters: views, sinks and capturer are set up before createPeerConnection receives
        // them.
        renderer.init(eglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {

            private void showRenderer(final VideoActivity activity) {
                renderer.setVisibility(View.VISIBLE);
                activity.fadeOutFullscreen(null);
            }

            @Override
            public void onFirstFrameRendered() {
                // The renderer reports its first frame off the UI thread, so the view changes are
                // posted back to it.
                activity.runOnUiThread(() -> {
                    showRenderer(activity);
                });
            }

            @Override
            public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
            }
        });
        // The main view fills and crops; the PiP view below fits the whole frame.
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        renderer.setEnableHardwareScaler(true);
        renderer.setMirror(mirrored);
        renderer.setBackgroundColor(Color.TRANSPARENT);

        if (hasPip) {
            pipRenderer = activity.findViewById(R2.ResourceIds.pip_video_view);
            pipRenderer.init(eglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {

                private void showPip() {
                    pipRenderer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFirstFrameRendered() {
                    Log.d(TAG, "onFirstFrameRendered: agent connected");
                    activity.runOnUiThread(() -> showPip());
                    activity.resetLoaderUi();
                }

                @Override
                public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                }
            });
            pipRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            pipRenderer.setZOrderMediaOverlay(true);
            pipRenderer.setEnableHardwareScaler(true);
            // PiP is always mirrored; only the main renderer follows the camera facing.
            pipRenderer.setMirror(true);

            // Re-adding both at index 0, PiP first, leaves renderer below pipRenderer in the child
            // order.
            ViewGroup parent = (ViewGroup) renderer.getParent();
            if (parent != null) {
                parent.removeView(renderer);
                parent.removeView(pipRenderer);
                parent.addView(pipRenderer, 0);
                parent.addView(renderer, 0);
            }

            proxy.setTarget(renderer);
            remoteSink.setTarget(pipRenderer);
        } else {
            proxy.setTarget(renderer);
        }

        if (framesQueue != null) {
            snapshotter = new WebRTCFrameVideoRenderer(framesQueue, eglBase.getEglBaseContext());
            sinks.add((WebRTCFrameVideoRenderer) snapshotter);
        }

        peerWrapper.createPeerConnectionFactory(null);

        // Without video, capturer stays unset and is passed to createPeerConnection as is.
        if (connectionConfig.videoCallEnabled) {
            capturer = (CustomCamera1Capturer) createCamera1Capturer(null);
            if (capturer != null) {
                capturer.setFramesQueue(framesQueue);
            }
        }

        // The sink lists are read here, so every sink must be added before this call.
        peerWrapper.createPeerConnection(sinks, remoteSinks, capturer, iceServers);
    }

    /**
     * Notify call connected
     */
    private void notifyCallConnected() {
        // Measured from start(), e.g. start at 1000 ms and connect at 3500 ms gives delay=2500ms.
        long delay = System.currentTimeMillis() - callStartTime;
        Log.i(TAG, "Call connected: delay=" + delay + "ms");

        // A connection reported after releaseResources, when peerWrapper is null, or after an
        // error aborted the call, is logged but not passed to the listener.
        if (peerWrapper == null || closed || errored) {
            Log.w(TAG, "Call is connected in closed or error state");
            return;
        }

        listener.onCallConnected();
    }

    /**
     * Release resources
     */
    private void releaseResources() {
        // Sinks are detached from their views before the peer connection closes and the renderers
        // are released. Nulling each field makes repeat calls skip it. eglBase is left for
        // release.
        connecting = false;

        if (remoteSink != null) {
            remoteSink.setTarget(null);
            remoteSink = null;
        }

        if (proxy != null) {
            proxy.setTarget(null);
            proxy = null;
        }

        // Close and release the PeerConnection.
        if (peerWrapper != null) {
            peerWrapper.close();
            peerWrapper = null;
        }

        // Release the pipRenderer.
        if (pipRenderer != null) {
            pipRenderer.release();
            pipRenderer = null;
        }

        if (snapshotter != null) {
            ((WebRTCFrameVideoRenderer) snapshotter).release();
            snapshotter = null;
        }

        // Release the main renderer.
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
    }

    /**
     * Abort call
     */
    private void abortCall() {
        // errored is set first so onPeerConnectionError notifies the listener only once. Unlike
        // releaseResources, this disconnects without closing and keeps peerWrapper, proxy and the
        // main renderer.
        errored = true;
        connecting = false;

        remoteSink.setTarget(null);

        // Close the peer connection.
        if (peerWrapper != null) {
            peerWrapper.disconnect();
        }

        if (pipRenderer != null) {
            pipRenderer.release();
            pipRenderer = null;
        }

        if (snapshotter != null) {
            ((WebRTCFrameVideoRenderer) snapshotter).release();
            snapshotter = null;
        }
    }

    @Override
    public int nextId() {
        return 0;
    }

    @Override
    public void switchCamera(Runnable callback) {
        // Only with a live peer connection; the mirror flips before the camera switch completes.
        if (peerWrapper != null) {
            mirrored = !mirrored;
            renderer.setMirror(mirrored);
            peerWrapper.switchCamera(callback);
        }
    }

    @Override
    public void onPeerConnectionError(String error) {
        Log.e(TAG, "PeerConnectionError: " + error);
        // As in notifyCallConnected, an error reported after releaseResources (peerWrapper null)
        // is only logged.
        if (!errored && peerWrapper != null) {
            abortCall();
            listener.onCallFailed();
        }
    }

    @Override
    public void sendIceCandidate(IceCandidate candidate) {
        signalingClient.sendMessage(VideoDestination.KURENTO_ADD_ICE_CANDIDATE, new IceCandidateRequest(candidate));
    }

    @Override
    public void sendLocalDescription(SessionDescription description) {
        signalingClient.sendMessage(VideoDestination.KURENTO_CONNECT, new ConnectUserRequest(description.description));
        // The bitrate cap is applied only for a positive value, after the local description has
        // been sent.
        if (connectionConfig.videoMaxBitrate > 0) {
            Log.d(TAG, "Set video maximum bitrate: " + connectionConfig.videoMaxBitrate);

            // Caps the video bitrate.
            peerWrapper.setVideoMaxBitrate(connectionConfig.videoMaxBitrate);
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
    }

    @Override
    public void pause() {
        // pause and resume toggle connecting and stop or start the video source; after release
        // they only change the flag.
        connecting = false;
        if (peerWrapper != null) {
            peerWrapper.stopVideoSource();
        }
    }

    /**
     * Add a new ICE candidate
     *
     * @param candidate candidate
     */
    public void addRemoteIceCandidate(final IceCandidate candidate) {
        // Candidates arriving after release are logged and dropped.
        if (peerWrapper != null) {
            peerWrapper.addRemoteIceCandidate(candidate);
        } else {
            Log.e(TAG, "Received ICE candidate for a non-initialized peer connection.");
        }
    }

    /**
     * Setup remote description
     *
     * @param description remote description
     */
    public void setRemoteDescription(SessionDescription description) {
        if (peerWrapper != null) {
            peerWrapper.setRemoteDescription(description);
        } else {
            Log.e(TAG, "Received remote SDP for non-initilized peer connection.");
        }
    }

    @Override
    public void resume() {
        connecting = true;
        if (peerWrapper != null) {
            peerWrapper.startVideoSource();
        }
    }

    @Override
    public void release() {
        // Peer connection and renderers go first, then the EGL context they use.
        releaseResources();
        eglBase.release();
    }

    @Override
    public void onConnected() {
        notifyCallConnected();
    }

    @Override
    public void onUnavailable() {
        // Resources are released before the activity is finished with the error.
        releaseResources();
        activity.finishWithError(Messages.ERROR_WEBRTC_NOT_AVAILABLE, Messages.getErrorMessage(Messages.ERROR_WEBRTC_NOT_AVAILABLE));
    }

    @Override
    public void onIceGatheringComplete() {
    }

    /**
     * Start connection
     */
    public void start() {
        // Records the start time for the connect-delay log; needs peerWrapper, so not valid after
        // release.
        callStartTime = System.currentTimeMillis();
        peerWrapper.createOffer();
    }

    /**
     * Returns null once resources have been released.
     */
    public PeerConnectionWrapper getPeerWrapper() {
        return peerWrapper;
    }

}
