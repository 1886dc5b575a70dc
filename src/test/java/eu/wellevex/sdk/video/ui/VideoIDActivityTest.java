package eu.wellevex.sdk.video.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static eu.wellevex.sdk.video.ui.VideoIDActivityExample.PERMISSIONS;
import static eu.wellevex.sdk.video.ui.VideoIDActivityExample.await;
import static eu.wellevex.sdk.video.ui.VideoIDActivityExample.videoIdIntent;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;

import eu.wellevex.sdk.video.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import server.videoid.StreamSession;
import server.videoid.VideoIdServer;

/** VideoIDActivity started as an app starts it, against the stand-in video-ID server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-mdpi")
public class VideoIDActivityTest {
    private static final String TOKEN = "Bearer test-token";
    private VideoIdServer server;
    private ActivityController<VideoIDActivity> controller;
    private VideoIDActivity activity;

    @Before
    public void addCameras() {
        VideoIDActivityExample.addCameras();
    }

    @After
    public void stop() throws Exception {
        if (controller != null) {
            controller.destroy();
        }
        server.shutdown();
    }

    /** The stand-in server, and the intent that starts VideoIDActivity against it for the document type. */
    private Intent serve(boolean adhoc, long frameTimeoutMs, long frameProcessingMs, int documentType) throws Exception {
        server = new VideoIdServer(TOKEN, adhoc, frameTimeoutMs, frameProcessingMs).start(0);
        return videoIdIntent(server.url(), TOKEN, documentType);
    }

    private void start(Intent intent, boolean grant) {
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
        controller = Robolectric.buildActivity(VideoIDActivity.class, intent).setup();
        activity = controller.get();
    }

    private StreamSession stream() throws InterruptedException {
        await(() -> !server.sessions().isEmpty());
        return server.sessions().get(0);
    }

    /** RESULT_OK and the video id, or the error code. */
    private String result() throws InterruptedException {
        await(activity::isFinishing);
        ShadowActivity shadow = shadowOf(activity);
        Intent data = shadow.getResultIntent();
        return shadow.getResultCode() == Activity.RESULT_OK ? "OK " + data.getStringExtra("eu.wellevex.sdk.videoid.RESULT")
                : "CANCELED " + data.getStringExtra("eu.wellevex.sdk.videoid.RESULT_ERROR_CODE");
    }

    @Test
    public void aPassportIsIdentifiedInOnePhase() throws Exception {
        start(serve(true, 10000, 0, 2), true);
        StreamSession stream = stream();

        assertEquals("OK " + stream.videoId, result());
        assertTrue(stream.events.containsAll(Arrays.asList("DocumentFront.Scanned", "Face.Scanned")));
        assertFalse(stream.events.contains("DocumentBack.Scanning.Started"));
    }

    @Test
    public void anIdCardIsIdentifiedFrontBackThenFace() throws Exception {
        start(serve(true, 10000, 0, 1), true);
        StreamSession stream = stream();

        assertEquals("OK " + stream.videoId, result());
        assertTrue(stream.events.containsAll(Arrays.asList("DocumentFront.Scanned", "DocumentBack.Scanned", "Face.Scanned")));
        // The full-screen view faded out after the switch to the front camera for the face.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fullscreen_view).getVisibility());
    }

    @Test
    public void aWebRtcSessionIsIdentified() throws Exception {
        start(serve(false, 10000, 0, 1), true);
        StreamSession stream = stream();

        assertEquals("OK " + stream.videoId, result());
        assertTrue(stream.events.containsAll(Arrays.asList("SdpAnswer.Generated", "RTCConnection.Established", "Face.Scanned")));
    }

    @Test
    public void aTextNotificationIsShownThenAcknowledged() throws Exception {
        start(serve(true, 10000, 1000, 1), true);
        StreamSession stream = stream();
        TextView label = activity.findViewById(R.id.notificationLabel);
        await(() -> label.getVisibility() == View.VISIBLE && "Show the front of your document.".equals(label.getText().toString()));

        await(() -> stream.acks.contains("{}"));
    }

    @Test
    public void anImageCardIsShownThenClosedWithTheTypedInput() throws Exception {
        start(serve(true, 10000, 1000, 1), true);
        StreamSession stream = stream();
        await(() -> stream.events.contains("DocumentFront.Scanning.Started"));
        JsonObject message = new JsonObject();
        message.addProperty("text", "Tilt the document until the hologram shows.");
        message.addProperty("image", server.url() + "hologram.png");
        message.addProperty("action", "Send");
        JsonObject notification = new JsonObject();
        notification.addProperty("name", "Hologram.Help");
        notification.addProperty("action", "input");
        notification.addProperty("type", "image");
        notification.addProperty("ack", true);
        notification.addProperty("title", "The hologram");
        notification.add("message", message);
        JsonObject show = new JsonObject();
        show.add("notification", notification);
        stream.event("Notification.Show", show);

        await(() -> activity.findViewById(R.id.notificationTitleView) != null);
        assertEquals("The hologram", ((TextView) activity.findViewById(R.id.notificationTitleView)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notificationImageView).getVisibility());
        ((EditText) activity.findViewById(R.id.notificationInputTextView)).setText("42");
        activity.findViewById(R.id.notificationCloseButton).performClick();

        await(() -> stream.acks.contains("{\"input\":\"42\"}"));
        assertEquals(null, activity.findViewById(R.id.notificationTitleView));
    }

    @Test
    public void refusedPermissionsEndTheSession() throws Exception {
        start(serve(true, 10000, 0, 1), false);
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        activity.onRequestPermissionsResult(10, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, 0, 0, 0});

        assertEquals("CANCELED Permissions.Refused", result());
    }

    @Test
    public void soundTurnedOffByTheAppHidesItsSwitch() throws Exception {
        start(serve(true, 10000, 0, 1).putExtra("eu.wellevex.sdk.videoid.INTENT_AUDIO", false), false);
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);

        ToggleButton sound = activity.findViewById(R.id.audioToggleButton);
        assertEquals(View.INVISIBLE, sound.getVisibility());
        assertTrue(sound.isChecked());
    }

    @Test
    public void aServerFailureEndsTheSessionWithItsCode() throws Exception {
        // The server gives up waiting for frames before it has handled the first one.
        start(serve(true, 100, 500, 1), true);

        assertEquals("CANCELED VideoID.Timeout", result());
    }

    @Test
    public void anUnknownDocumentTypeEndsTheSession() throws Exception {
        start(serve(true, 10000, 0, 99), true);

        assertEquals("CANCELED Service.NotAvailable", result());
    }
}
