package eu.wellevex.sdk.video.webrtc;

/**
 * Video and audio options for establish communications
 */
public class MediaOptions {

    /**
     * Use hardware scaler in Renderers
     */
    public boolean useHardwareScaler;

    /**
     * Obtained video width
     */
    public int width;

    /**
     * Obtained video height
     */
    public int height;

    /**
     * Use front camera
     */
    public boolean useFrontCamera;

    /**
     * Video codec
     */
    public String codec;

    /**
     * Video frame rate
     */
    public int frameRate;

}
