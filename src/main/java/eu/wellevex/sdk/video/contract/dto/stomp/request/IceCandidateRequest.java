/*
 * Converts ICE candidates between WebRTC's native class and the serializable DTO, in both
 * directions.
 */
package eu.wellevex.sdk.video.contract.dto.stomp.request;

import eu.wellevex.sdk.video.contract.dto.stomp.common.IceCandidate;

import java.util.Map;

import lombok.Data;
import lombok.NonNull;

/**
 * ICE candidate of the local peer connection, in the form sent as a request.
 */
@Data
public final class IceCandidateRequest {

    @NonNull
    private final IceCandidate candidate;

    public IceCandidateRequest(final org.webrtc.IceCandidate iceCandidate) {
        this.candidate = new IceCandidate(iceCandidate.sdp, iceCandidate.sdpMid, iceCandidate.sdpMLineIndex);
    }

    /**
     * Builds a native candidate from a parsed map; the index goes through Number so a value such
     * as 0.0 becomes 0, and a missing index throws NullPointerException.
     */
    public static org.webrtc.IceCandidate toNativeCandidate(Map<String, ?> iceCandidate) {
        return new org.webrtc.IceCandidate(
                (String)iceCandidate.get("sdpMid"),
                ((Number)iceCandidate.get("sdpMLineIndex")).intValue(),
                (String)iceCandidate.get("candidate")
        );
    }
}
