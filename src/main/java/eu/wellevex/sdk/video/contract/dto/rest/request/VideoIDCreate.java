/*
 * Immutable request to create a video identification for a tenant with a minimum similarity level
 * and process, optionally tied to a rauthorityId; @Value makes the fields private final and
 * generates getters, equals, hashCode and toString.
 */
package eu.wellevex.sdk.video.contract.dto.rest.request;

import eu.wellevex.sdk.video.contract.dto.domain.Process;
import eu.wellevex.sdk.video.contract.dto.domain.SimilarityLevel;

import lombok.NonNull;
import lombok.Value;

@Value
public class VideoIDCreate {
    @NonNull
    String tenantId;
    @NonNull
    SimilarityLevel minSimilarityLevel;
    @NonNull
    Process process;
    String rauthorityId;

    public VideoIDCreate(
            @NonNull String tenantId,
            @NonNull SimilarityLevel minSimilarityLevel,
            @NonNull Process process,
            String rauthorityId) {
        this.tenantId = tenantId;
        this.minSimilarityLevel = minSimilarityLevel;
        this.process = process;
        this.rauthorityId = rauthorityId;
    }
}
