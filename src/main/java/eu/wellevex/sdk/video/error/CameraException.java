/*
 * Unchecked exception carrying a camera failure message, which ServiceError keeps as its detail.
 */
package eu.wellevex.sdk.video.error;

public class CameraException extends RuntimeException {

    public CameraException(String message) {
        super(message);
    }
}
