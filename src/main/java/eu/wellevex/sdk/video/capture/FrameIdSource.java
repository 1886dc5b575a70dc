package eu.wellevex.sdk.video.capture;

/**
 * Interface for generating a sequence of unique identifiers for each captured frame.
 */
public interface FrameIdSource {
    /**
     * Generates and returns the next identifier in a sequence of unique IDs.
     *
     * @return the next unique identifier for a frame.
     */
    int nextId();
}
