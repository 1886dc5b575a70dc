/*
 * Lifecycle a capture session offers: camera switch, resume, pause and release.
 */
package eu.wellevex.sdk.video.capture;

public interface CaptureSession {

    void switchCamera2(Runnable callback);

    void resume();

    void pause();

    void release();
}
