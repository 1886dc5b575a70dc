/*
 * Frame request with an index, image string and boolean flags mirroring its FrameType. The type
 * field is transient, so Gson leaves it out and sends only the flags.
 */
package eu.wellevex.sdk.video.contract.dto.stomp.request;

import eu.wellevex.sdk.video.contract.control.FrameType;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Data
public class VideoFrame {

    private final int index;
    private final String image;
    private boolean scanningFrame;
    private boolean detectionFrame;
    private final boolean lastFrame;

    /**
     * Lombok accessors are suppressed so the hand-written setter keeps the flags in step with the
     * type.
     */
    @Getter(value = AccessLevel.NONE)
    @Setter(value = AccessLevel.NONE)
    private transient FrameType frameType;

    public VideoFrame(int index, String image) {
        this.index = index;
        this.image = image;
        this.scanningFrame = true;
        this.detectionFrame = false;
        this.lastFrame = false;
        this.frameType = FrameType.SCANNING;
    }

    public VideoFrame(int index, String image, FrameType frameType, boolean lastFrame) {
        this.index = index;
        this.image = image;
        this.lastFrame = lastFrame;
        this.frameType = frameType;
        // Derives both flags from the type; unlike the two-argument constructor, lastFrame comes
        // from the caller.
        setFrameType(frameType);
    }

    public FrameType getFrameType() {
        return frameType;
    }

    /**
     * A null type throws NullPointerException at the switch. SCANNING sets only scanningFrame,
     * DETECTION only detectionFrame, and any other type clears both.
     */
    public void setFrameType(FrameType frameType) {
        this.frameType = frameType;
        switch (frameType) {
            case SCANNING:
                this.scanningFrame = true;
                break;
            case DETECTION:
                this.scanningFrame = false;
                this.detectionFrame = true;
                return;
            default:
                this.scanningFrame = false;
                break;
        }
        this.detectionFrame = false;
    }
}
