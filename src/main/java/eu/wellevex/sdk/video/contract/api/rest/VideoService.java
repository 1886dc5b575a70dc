/*
 * Names the three video session kinds, each with the display string returned by getName.
 */
package eu.wellevex.sdk.video.contract.api.rest;

public enum VideoService {
    VIDEO_ID("VideoID"), VIDEO_SCAN("VideoScan"), SMILE_ID("SmileID");

    private String name;

    VideoService(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
