/*
 * Resume request whose type Gson writes as Ack, Timeout or Continue per the SerializedName names.
 */
package eu.wellevex.sdk.video.contract.dto.stomp.request;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class Resume {

    public enum ResumeType {

        @SerializedName("Ack")
        ACK,

        @SerializedName("Timeout")
        TIMEOUT,

        @SerializedName("Continue")
        CONTINUE;
    }

    /**
     * One prebuilt instance per type, reused by every caller.
     */
    public static Resume CONTINUE = new Resume(ResumeType.CONTINUE);
    public static Resume ACK = new Resume(ResumeType.ACK);
    public static Resume TIMEOUT = new Resume(ResumeType.TIMEOUT);

    private ResumeType type;

    public Resume(ResumeType type) {
        this.type = type;
    }
}
