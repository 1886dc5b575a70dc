/*
 * Response holding the created video identification's id and its tenant.
 */
package eu.wellevex.sdk.video.contract.dto.rest.response;

import lombok.Data;

@Data
public class VideoIDCreated {
    public String id;
    String tenantId;
}
