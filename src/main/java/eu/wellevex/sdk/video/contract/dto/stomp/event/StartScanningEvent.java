/*
 * Event payload holding one Quad region, with Lombok-generated accessors.
 */
package eu.wellevex.sdk.video.contract.dto.stomp.event;

import eu.wellevex.sdk.video.contract.dto.domain.Quad;

import lombok.Data;

@Data
public class StartScanningEvent {

    private Quad roi;
}
