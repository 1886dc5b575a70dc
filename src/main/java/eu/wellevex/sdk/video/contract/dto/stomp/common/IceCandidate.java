/*
 * Immutable value for an ICE candidate, holding the candidate line, media id and media line index;
 * getNativeIceCandidate converts it to the WebRTC library's own candidate type.
 */
package eu.wellevex.sdk.video.contract.dto.stomp.common;

import lombok.Getter;
import lombok.Value;

@Value
public class IceCandidate {

    @Getter
    private final String candidate;
    @Getter
    private final String sdpMid;
    @Getter
    private final int sdpMLineIndex;


    public IceCandidate(final String candidate, final String sdpMid, final int sdpMLineIndex) {
        this.candidate = candidate;
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
    }

    /**
     * Passes the fields in the native constructor's order (mid, line index, candidate), which
     * differs from this class's constructor order. Each call builds a new native object.
     */
    public org.webrtc.IceCandidate getNativeIceCandidate() {
        return new org.webrtc.IceCandidate(sdpMid, sdpMLineIndex, candidate);
    }
}
