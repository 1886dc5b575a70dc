/*
 * Mutable event pairing a video id with its Process; Lombok adds empty and all-field constructors.
 */
package eu.wellevex.sdk.video.contract.dto.stomp.event;

import eu.wellevex.sdk.video.contract.dto.domain.Process;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class VideoConnected {

    private String videoId;

    private Process process;
}
