/*
 * Mutable event giving a started video's id, TDType, Quad region, frame rate, width and height.
 */
package eu.wellevex.sdk.video.contract.dto.stomp.event;

import eu.wellevex.sdk.video.contract.dto.domain.IDType;
import eu.wellevex.sdk.video.contract.dto.domain.Quad;

import lombok.Data;

@Data
public class VideoIDStarted {

    String videoId;

    IDType.TDType tdType;

    Quad roi;

    int fps;

    int width;

    int height;
}
