// Stand-in for WebRTC's org.webrtc.PeerConnection (Google WebRTC is native and not served). It walks the
// signalling as the real one does: an offer is created, the local description gathers one loopback host
// candidate, and once the answer and a remote candidate are in, ICE reports CONNECTED. No media is sent.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {

    public enum TcpCandidatePolicy { DISABLED }

    public enum BundlePolicy { MAXBUNDLE }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public enum KeyType { ECDSA }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public KeyType keyType;
        public Boolean enableDtlsSrtp;
        public SdpSemantics sdpSemantics;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    private final Observer observer;
    private final List<RtpSender> senders = new ArrayList<>();
    /** Signalling callbacks come on this thread, as on WebRTC's signalling thread. */
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor();
    private final String iceUfrag = UUID.randomUUID().toString().substring(0, 8);
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;

    /**
     * The configuration is dropped, so its ICE servers and policies change nothing here.
     */
    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.observer = observer;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track);
        senders.add(sender);
        return sender;
    }

    public List<RtpSender> getSenders() {
        return senders;
    }

    /**
     * Constraints are ignored; the offer always has one sendonly VP8 video section per sender,
     * whatever kind the track is, and creating it never fails.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.currentTimeMillis() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int mid = 0; mid < senders.size(); mid++) {
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(iceUfrag)
                    .append("\r\na=mid:").append(mid).append("\r\na=sendonly\r\na=rtpmap:96 VP8/90000\r\n");
        }
        signalingThread.execute(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString())));
    }

    /**
     * The state becomes HAVE_LOCAL_OFFER whatever the description's type, nothing fails, and only
     * one loopback candidate is gathered, unlike WebRTC, which gathers from the device's networks
     * and ICE servers.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        signalingThread.execute(() -> {
            localDescription = description;
            observer.onSignalingChange(SignalingState.HAVE_LOCAL_OFFER);
            sdpObserver.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host ufrag " + iceUfrag));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            checkConnected();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        signalingThread.execute(() -> {
            remoteDescription = description;
            observer.onSignalingChange(SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            checkConnected();
        });
    }

    /**
     * Always true here, whereas WebRTC refuses a candidate that comes before any remote
     * description.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        signalingThread.execute(() -> {
            remoteCandidates.add(candidate);
            checkConnected();
        });
        return true;
    }

    /**
     * No connectivity check runs here: CONNECTED follows CHECKING at once, and FAILED or
     * DISCONNECTED never comes.
     */
    private void checkConnected() {
        if (iceConnectionState == IceConnectionState.NEW && localDescription != null && remoteDescription != null && !remoteCandidates.isEmpty()) {
            iceConnectionState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            iceConnectionState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }

    public void close() {
        signalingThread.execute(() -> {
            if (iceConnectionState != IceConnectionState.CLOSED) {
                iceConnectionState = IceConnectionState.CLOSED;
                observer.onIceConnectionChange(IceConnectionState.CLOSED);
                observer.onSignalingChange(SignalingState.CLOSED);
            }
        });
    }

    public void dispose() {
        close();
        signalingThread.shutdown();
    }
}
