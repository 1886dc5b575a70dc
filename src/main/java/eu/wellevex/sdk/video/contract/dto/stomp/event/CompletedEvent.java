/*
 * Holds the id of a completed video; Lombok generates its accessors, equals and toString.
 */
package eu.wellevex.sdk.video.contract.dto.stomp.event;

import lombok.Data;

@Data
public class CompletedEvent {
    public String videoId;
}
