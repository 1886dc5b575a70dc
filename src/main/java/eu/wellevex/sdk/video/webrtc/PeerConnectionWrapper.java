/*
 * Drives a WebRTC call that makes offers, on top of the capture session it extends.
 * createPeerConnection starts the camera session and stores the remote sinks, createOffer asks for
 * an offer, and setRemoteDescription and addRemoteIceCandidate pass in what the other side sends.
 * Each step that touches the peer connection or the pending local description is posted to the
 * inherited executor, and the WebRTC callbacks that reach the SignalingObserver hop onto it first.
 * An offer may be asked for before the peer connection exists.
 */
package eu.wellevex.sdk.video.webrtc;

import android.content.Context;
import android.util.Log;

import eu.wellevex.sdk.video.capture.queued.WebRtcCaptureSession;

import java.util.List;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * The WebRTC client of a call: the capture session of the local camera, plus the offer, answer and
 * ICE candidates, which go through the SignalingObserver. The observer also hears when the call
 * connects, drops or fails. All peer connection work runs on the session's executor.
 */
public class PeerConnectionWrapper extends WebRtcCaptureSession {

    private static final String TAG = "PCRTCClient";

    private final SignalingObserver events;
    /**
     * Set by createPeerConnection and read only when a remote track arrives, so it must be set
     * before the other side adds video.
     */
    private List<VideoSink> remoteSinks;
    /**
     * Holds a created description until setting it locally succeeds. It is cleared after it is
     * sent, so the onSetSuccess that follows setting a remote description finds null and sends
     * nothing.
     */
    private SessionDescription localDescription;
    /** An offer asked for before the peer connection exists is made once it does. */
    private boolean offerWanted;

    /**
     * One observer serves createOffer, setLocalDescription and setRemoteDescription, so
     * onSetSuccess cannot tell which call it follows and relies on localDescription instead.
     */
    private final SdpObserver sdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription description) {
            executor.execute(() -> {
                localDescription = description;
                if (peerConnection != null) {
                    // Inside the lambda, this still refers to the SDP observer, so the result of
                    // setting the local description comes back to onSetSuccess below.
                    peerConnection.setLocalDescription(this, description);
                }
            });
        }

        @Override
        public void onSetSuccess() {
            // The offer is sent once it is set locally; setting the answer needs nothing more.
            executor.execute(() -> {
                if (localDescription != null) {
                    events.sendLocalDescription(localDescription);
                    localDescription = null;
                }
            });
        }

        @Override
        public void onCreateFailure(String error) {
            // Failures go straight to reportError without the executor hop, and the signaling
            // observer hears them as onPeerConnectionError.
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            reportError("setSDP error: " + error);
        }
    };

    public PeerConnectionWrapper(Context context, EglBase eglBase, ConnectionConfig config, SignalingObserver events) {
        super(context, eglBase, config);
        this.events = events;
    }

    @Override
    protected void reportError(String description) {
        // The session's own handling runs first, then the signaling observer is told.
        super.reportError(description);
        events.onPeerConnectionError(description);
    }

    @Override
    protected PeerConnection.Observer createObserver() {
        return new PeerObserver() {
            @Override
            public void onIceCandidate(IceCandidate candidate) {
                executor.execute(() -> events.sendIceCandidate(candidate));
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] candidates) {
                executor.execute(() -> events.onIceCandidatesRemoved(candidates));
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                Log.d(TAG, "IceConnectionState: " + newState);
                // Only CONNECTED, DISCONNECTED and FAILED are acted on; checking, completed,
                // closed and the other states are only logged.
                if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                    executor.execute(events::onConnected);
                } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    executor.execute(events::onUnavailable);
                } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                    // Failure is not posted to the executor; it is reported at once through
                    // reportError.
                    reportError("ICE connection failed.");
                }
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
                if (newState == PeerConnection.IceGatheringState.COMPLETE) {
                    executor.execute(events::onIceGatheringComplete);
                }
            }

            @Override
            public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
                MediaStreamTrack track = receiver.track();
                // Audio tracks are ignored. A video track is attached to every remote sink, so one
                // incoming stream can feed several views.
                if (track instanceof VideoTrack) {
                    for (VideoSink sink : remoteSinks) {
                        ((VideoTrack) track).addSink(sink);
                    }
                }
            }
        };
    }

    public void createPeerConnectionFactory(PeerConnectionFactory.Options options) {
        initFactory(options);
    }

    /**
     * The local sinks show the camera, the remote sinks the video the other side sends.
     */
    public void createPeerConnection(List<VideoSink> localSinks, List<VideoSink> remoteSinks, VideoCapturer capturer,
                                     List<PeerConnection.IceServer> iceServers) {
        this.remoteSinks = remoteSinks;
        this.iceServers = iceServers;
        startSession(localSinks, capturer);
        // Posted after startSession, so an offer asked for earlier is made now if the peer
        // connection exists by the time this runs.
        executor.execute(this::offerIfWanted);
    }

    public void createOffer() {
        executor.execute(() -> {
            // Setting the flag on the executor keeps it in order with the check that
            // createPeerConnection posts, so a request made before or after setup leads to one
            // offer.
            offerWanted = true;
            offerIfWanted();
        });
    }

    private void offerIfWanted() {
        if (offerWanted && peerConnection != null) {
            // Cleared before creating, so several createOffer calls queued before setup still give
            // a single offer.
            offerWanted = false;
            peerConnection.createOffer(sdpObserver, new MediaConstraints());
        }
    }

    public void setRemoteDescription(SessionDescription description) {
        executor.execute(() -> {
            // Before createPeerConnection or after disconnect, the description is dropped without
            // notice.
            if (peerConnection != null) {
                peerConnection.setRemoteDescription(sdpObserver, description);
            }
        });
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        executor.execute(() -> {
            // Candidates that arrive with no peer connection are dropped in the same way.
            if (peerConnection != null) {
                peerConnection.addIceCandidate(candidate);
            }
        });
    }

    public void setVideoMaxBitrate(int maxBitrateKbps) {
        executor.execute(() -> {
            if (peerConnection == null) {
                return;
            }
            for (RtpSender sender : peerConnection.getSenders()) {
                if (sender.track() instanceof VideoTrack) {
                    RtpParameters parameters = sender.getParameters();
                    for (RtpParameters.Encoding encoding : parameters.encodings) {
                        // The argument is in kilobits, so 800 becomes 800000 bits per second;
                        // values above 2147483 overflow the int product. Only senders that carry a
                        // video track are changed.
                        encoding.maxBitrateBps = maxBitrateKbps * 1000;
                    }
                    sender.setParameters(parameters);
                }
            }
        });
    }

    public void switchCamera(Runnable onSwitchDone) {
        switchCamera2(onSwitchDone);
    }

    public void startVideoSource() {
        resume();
    }

    public void stopVideoSource() {
        pause();
    }

    /**
     * Ends the call but keeps the camera, its track and sinks, which an adhoc capture can take over.
     */
    public void disconnect() {
        executor.execute(() -> {
            if (peerConnection != null) {
                peerConnection.dispose();
                peerConnection = null;
            }
        });
    }

    public void close() {
        release();
    }

    public List<VideoSink> getSinks() {
        return sinks;
    }

    public VideoCapturer getCapturer() {
        return capturer;
    }

    public VideoTrack getVideoTrack() {
        return videoTrack;
    }
}
