/*
 * Mutable result of a detection: the image size, the detected quad, a fitness value and a success
 * flag.
 */
package eu.wellevex.sdk.video.contract.dto.stomp.event;

import eu.wellevex.sdk.video.contract.dto.domain.Fitness;
import eu.wellevex.sdk.video.contract.dto.domain.Quad;
import eu.wellevex.sdk.video.contract.dto.domain.Size;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
public class DetectionEvent {
    Size imageSize;
    Quad coordinates;
    Fitness fitness;
    /**
     * False unless set, including when built with the no-args constructor.
     */
    private boolean succeeded;
}
