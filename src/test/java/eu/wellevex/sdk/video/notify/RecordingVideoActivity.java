/*
 * Overrides VideoActivity so tests can drive a VideoSession without real views or animations. The
 * test sets session and renderer first, then reads shown, notifications, progress and result. The
 * lists are synchronized and result is volatile, so the test thread can read what the session
 * writes.
 */
package eu.wellevex.sdk.video.notify;

import android.view.View;

import eu.wellevex.sdk.video.R;
import eu.wellevex.sdk.video.contract.control.Phase;
import eu.wellevex.sdk.video.contract.dto.domain.Quad;
import eu.wellevex.sdk.video.contract.dto.stomp.event.Notification;
import eu.wellevex.sdk.video.error.ServiceError;
import eu.wellevex.sdk.video.ui.VideoActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.webrtc.SurfaceViewRenderer;

/**
 * Plays the screen for a VideoSession: records what the session shows, runs each step at once,
 * acknowledges each notification and keeps how the session ended.
 */
public class RecordingVideoActivity extends VideoActivity {
    VideoSession session;
    SurfaceViewRenderer renderer;
    final List<String> shown = Collections.synchronizedList(new ArrayList<>());
    final List<Notification> notifications = Collections.synchronizedList(new ArrayList<>());
    final List<Integer> progress = Collections.synchronizedList(new ArrayList<>());
    volatile String result;

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        // Only the fullscreen video view resolves, to the test's renderer; every other id gives
        // null.
        return id == R.id.fullscreen_video_view ? (T) renderer : null;
    }

    @Override
    public void setAudioEnabled(boolean enabled) {
        // Any audio setting call starts the session, whatever the flag.
        session.startSession();
    }

    @Override
    public void runForPhase(Phase type, Runnable action) {
        // Phase steps and fades run their action at once on the calling thread, so no timing or
        // animation delays the flow.
        action.run();
    }

    @Override
    public void showPhaseThen(Phase phase, Runnable action) {
        action.run();
    }

    @Override
    public void fadeInFullscreen(Runnable onFinished) {
        onFinished.run();
    }

    @Override
    public void fadeOutFullscreen(Runnable onFinished) {
        // A null callback is skipped here.
        if (onFinished != null) {
            onFinished.run();
        }
    }

    @Override
    public void onQuadReceived(Quad quad) {
        shown.add("roi " + quad.getWidth() + "x" + quad.getHeight());
    }

    @Override
    public void onPhaseChanged(Phase phase) {
        shown.add("phase " + phase);
    }

    @Override
    public void onPhaseQuad(Phase type, Quad quad) {
        // Each entry names the phase, with none appended when no quad came.
        shown.add("quad " + type + (quad != null ? "" : " none"));
    }

    @Override
    public void handleNotification(Notification notification) {
        notifications.add(notification);
        // Each notification is acknowledged right after it is kept, so the session gets an answer
        // without a user.
        notification.ack();
    }

    @Override
    public void onProgress(int percentage) {
        progress.add(percentage);
    }

    @Override
    public void finishWithResult(String videoId) {
        // result ends in one of three forms: OK and the video id, code: message, or code: message
        // detail for a ServiceError; the last finish call wins.
        result = "OK " + videoId;
    }

    @Override
    public void finishWithError(String errorCode, String errorMessage) {
        result = errorCode + ": " + errorMessage;
    }

    @Override
    public void finishWithException(ServiceError error) {
        result = error.getCode() + ": " + error.getMessage() + " " + error.getDetail();
    }
}
