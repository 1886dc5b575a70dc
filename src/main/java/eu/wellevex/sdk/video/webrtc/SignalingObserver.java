package eu.wellevex.sdk.video.webrtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Interface for notifying callbacks through parent component
 */
public interface SignalingObserver {

    /**
     * Error
     *
     * @param error Error text
     */
    void onPeerConnectionError(String error);

    /**
     * Send a new ice candidate
     *
     * @param candidate Candidate
     */
    void sendIceCandidate(IceCandidate candidate);

    /**
     * Send a new description
     *
     * @param description Description
     */
    void sendLocalDescription(SessionDescription description);

    /**
     * Ice candidate removed
     *
     * @param candidates Removed candidate
     */
    void onIceCandidatesRemoved(IceCandidate[] candidates);

    /**
     * Connected
     */
    void onConnected();

    /**
     * Unavailable
     */
    void onUnavailable();

    /**
     * Gathering ice candidates complete
     */
    void onIceGatheringComplete();

}
