/*
 * Request to scan a frame, giving integer width and quality values.
 */
package eu.wellevex.sdk.video.contract.dto.stomp.event;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ScanFrameRequested {
    private int width;
    private int quality;
}
