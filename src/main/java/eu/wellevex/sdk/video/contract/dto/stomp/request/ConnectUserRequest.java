/*
 * Request carrying a fixed, mandatory SDP offer and a changeable KurentoProfile.
 */
package eu.wellevex.sdk.video.contract.dto.stomp.request;

import lombok.Data;
import lombok.NonNull;

@Data
public class ConnectUserRequest {

    public enum KurentoProfile {
        VIDEO,
        VIDEO_ONLY,
        AUDIO_ONLY
    }

    @NonNull
    private final String sdpOffer;

    private KurentoProfile profile = KurentoProfile.VIDEO;

    public ConnectUserRequest(@NonNull final String sdpOffer, final KurentoProfile profile) {
        this.sdpOffer = sdpOffer;
        this.profile = profile;
    }

    /**
     * Keeps the VIDEO default profile; a null offer throws NullPointerException via Lombok's
     * generated check.
     */
    public ConnectUserRequest(@NonNull final String sdpOffer) {
        this.sdpOffer = sdpOffer;
    }
}
