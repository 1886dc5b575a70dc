package eu.wellevex.sdk.video.webrtc;

/**
 * Interface for notifying call events
 */
public interface CallListener {

    /**
     * On call succesfully connected
     */
    void onCallConnected();

    /**
     * Call failed
     */
    void onCallFailed();

}
