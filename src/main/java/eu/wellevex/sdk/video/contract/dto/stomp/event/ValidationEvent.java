/*
 * Immutable per-frame verdict: frame id, validity flag and reason text.
 */
package eu.wellevex.sdk.video.contract.dto.stomp.event;

import lombok.Value;

@Value
public class ValidationEvent {

    public final int frameId;
    public final boolean valid;
    public final String invalidationReason;
}
