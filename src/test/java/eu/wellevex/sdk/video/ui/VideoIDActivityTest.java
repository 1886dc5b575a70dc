/*
 * Launches VideoIDActivity through Robolectric with the intent an app builds, against a local
 * VideoIdServer. The tests check the result code and extras, the notification cards, sound and
 * video handling, swipes and permission outcomes. serve starts the server with its mode and
 * timings and returns the intent; start then grants the permissions or not and runs the activity
 * through setup(). Tests push events through the StreamSession that stream() returns and wait with
 * the shared await helper, which moves the main looper's clock forward 20 ms at a time. result()
 * waits for the activity to finish and then reads its result. The @After method destroys the
 * activity before it shuts the server down.
 */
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
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.google.gson.JsonObject;

import eu.wellevex.sdk.video.R;
import eu.wellevex.sdk.video.ui.fragment.CustomFragment;
import eu.wellevex.sdk.video.ui.gesture.SwipeTouchListener;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.videoid.StreamSession;
import server.videoid.VideoIdServer;

/** VideoIDActivity started as an app starts it, against the stand-in video-ID server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-mdpi")
public class VideoIDActivityTest {
    /**
     * Same authorization value is given to the server and put in the intent's Environment.
     */
    private static final String TOKEN = "Bearer test-token";
    private VideoIdServer server;
    /**
     * A wildcard type, because one test builds the CaptchaActivity subclass instead of
     * VideoIDActivity.
     */
    private ActivityController<? extends VideoIDActivity> controller;
    private VideoIDActivity activity;

    @Before
    public void addCameras() {
        // Back and front cameras, each listing preview sizes up to 1280x960.
        VideoIDActivityExample.addCameras();
    }

    @After
    public void stop() throws Exception {
        // Null in tests that failed before start; destroying the activity first ends its session
        // while the server is still up.
        if (controller != null) {
            controller.destroy();
        }
        if (server != null) {
            server.shutdown();
        }
    }

    /** The stand-in server, and the intent that starts VideoIDActivity against it for the document type. */
    private Intent serve(boolean adhoc, long frameTimeoutMs, long frameProcessingMs, int documentType) throws Exception {
        // The server is started on port 0, and the intent's URL then comes from url().
        server = new VideoIdServer(TOKEN, adhoc, frameTimeoutMs, frameProcessingMs).start(0);
        return videoIdIntent(server.url(), TOKEN, documentType);
    }

    /**
     * With grant false nothing is granted, so the activity has to request permissions; setup()
     * runs create, start and resume before returning.
     */
    private void start(Intent intent, boolean grant) {
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
        controller = Robolectric.buildActivity(VideoIDActivity.class, intent).setup();
        activity = controller.get();
    }

    /** The server shows a notification with the action, type and display time, and the message's fields in pairs. */
    private static void show(StreamSession stream, String action, String type, Integer ttl, String... message) {
        // Message fields come from alternating key and value arguments; e.g. "text", "One",
        // "audio", "/sdcard/missing.ogg" gives {"text":"One","audio":"/sdcard/missing.ogg"}. An
        // odd count throws at the last key, because message[i + 1] is out of range.
        JsonObject fields = new JsonObject();
        for (int i = 0; i < message.length; i += 2) {
            fields.addProperty(message[i], message[i + 1]);
        }
        JsonObject notification = new JsonObject();
        notification.addProperty("name", "Help");
        notification.addProperty("action", action);
        notification.addProperty("type", type);
        // A null ttl is stored as JSON null by Gson's addProperty, which is how the tests send a
        // card with no display time.
        notification.addProperty("ttl", ttl);
        notification.addProperty("ack", true);
        notification.add("message", fields);
        JsonObject show = new JsonObject();
        show.add("notification", notification);
        stream.event("Notification.Show", show);
    }

    /** The text of the card shown, or null. */
    private String card() {
        // findViewById returns null when no card's text view is in the layout; the tests use this
        // to tell that a card has closed.
        TextView text = activity.findViewById(R.id.notificationTextView);
        return text != null ? text.getText().toString() : null;
    }

    /** Waits for the card with the text, and reports its video prepared, as the player does. */
    private void prepared(String text) throws InterruptedException {
        await(() -> text.equals(card()));
        VideoView video = activity.findViewById(R.id.notificationVideoView);
        // getOnPreparedListener returns the listener the activity set on the VideoView; calling it
        // with a fresh MediaPlayer delivers the prepared callback.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
    }

    /** A finger flung sideways across the view, at 3000 px/s. */
    private static void fling(View.OnTouchListener listener, View view, float fromX, float toX) {
        // Down, move and up over 100 ms, all at y = 100; e.g. 100 to 400 covers 300 px in 0.1 s,
        // which is 3000 px/s, with the move at x = 250 after 50 ms.
        long t = SystemClock.uptimeMillis();
        listener.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        listener.onTouch(view, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        listener.onTouch(view, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    private StreamSession stream() throws InterruptedException {
        // The first session the server lists is the one the activity opened.
        await(() -> !server.sessions().isEmpty());
        return server.sessions().get(0);
    }

    /** RESULT_OK and the video id, or the error code. */
    private String result() throws InterruptedException {
        // The result extra holds the video id on RESULT_OK; the error-code extra is read
        // otherwise.
        await(activity::isFinishing);
        ShadowActivity shadow = shadowOf(activity);
        Intent data = shadow.getResultIntent();
        return shadow.getResultCode() == Activity.RESULT_OK ? "OK " + data.getStringExtra("eu.wellevex.sdk.videoid.RESULT")
                : "CANCELED " + data.getStringExtra("eu.wellevex.sdk.videoid.RESULT_ERROR_CODE");
    }

    @Test
    public void aPassportIsIdentifiedInOnePhase() throws Exception {
        // Document type 2 must give a front scan and a face scan, but no back phase.
        start(serve(true, 10000, 0, 2), true);
        StreamSession stream = stream();

        assertEquals("OK " + stream.videoId, result());
        assertTrue(stream.events.containsAll(Arrays.asList("DocumentFront.Scanned", "Face.Scanned")));
        assertFalse(stream.events.contains("DocumentBack.Scanning.Started"));
    }

    @Test
    public void anIdCardIsIdentifiedFrontBackThenFace() throws Exception {
        // Document type 1 goes front, then back, then face.
        start(serve(true, 10000, 0, 1), true);
        StreamSession stream = stream();

        assertEquals("OK " + stream.videoId, result());
        assertTrue(stream.events.containsAll(Arrays.asList("DocumentFront.Scanned", "DocumentBack.Scanned", "Face.Scanned")));
        // The full-screen view faded out after the switch to the front camera for the face.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fullscreen_view).getVisibility());
    }

    @Test
    public void aWebRtcSessionIsIdentified() throws Exception {
        // adhoc false: the server runs the WebRTC signalling, and the face scan must still arrive.
        start(serve(false, 10000, 0, 1), true);
        StreamSession stream = stream();

        assertEquals("OK " + stream.videoId, result());
        assertTrue(stream.events.containsAll(Arrays.asList("SdpAnswer.Generated", "RTCConnection.Established", "Face.Scanned")));
    }

    @Test
    public void aTextNotificationIsShownThenAcknowledged() throws Exception {
        // The label must show the intro text, and an empty acknowledgement must follow once the
        // card is done.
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
        // Waits for the front phase, so the hand-built input card arrives during a running
        // session.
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

        // The title view exists only while the card is up, so the test waits for it before reading
        // the title.
        await(() -> activity.findViewById(R.id.notificationTitleView) != null);
        assertEquals("The hologram", ((TextView) activity.findViewById(R.id.notificationTitleView)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notificationImageView).getVisibility());
        ((EditText) activity.findViewById(R.id.notificationInputTextView)).setText("42");
        activity.findViewById(R.id.notificationCloseButton).performClick();

        await(() -> stream.acks.contains("{\"input\":\"42\"}"));
        // After the close click, the card's views are gone from the layout.
        assertEquals(null, activity.findViewById(R.id.notificationTitleView));
    }

    @Test
    public void aSoundThatFailsToLoadLeavesTheNextOnesPlaying() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of each MediaPlayer the app creates; the first one created is taken
        // below as the player for notification sounds.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // missing.ogg throws IOException when it is set as the data source. broken.ogg has
        // duration 500 and preparation delay -1, so it never finishes preparing and the test fires
        // its error. chime.ogg has delay 0 and prepares at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/missing.ogg"), new IOException("No such file"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/broken.ogg"), new ShadowMediaPlayer.MediaInfo(500, -1));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/chime.ogg"), new ShadowMediaPlayer.MediaInfo(500, 0));
        start(serve(true, 10000, 3000, 1), true);
        StreamSession stream = stream();
        await(() -> stream.events.contains("DocumentFront.Scanning.Started"));
        ShadowMediaPlayer speaker = players.get(0);
        TextView label = activity.findViewById(R.id.notificationLabel);

        // A sound that fails to load must not hold back its card: "One" must still show.
        show(stream, "info", "text", null, "text", "One", "audio", "/sdcard/missing.ogg");
        await(() -> "One".equals(label.getText().toString()));
        // The second sound's player reports an error while it prepares.
        show(stream, "info", "text", null, "text", "Two", "audio", "/sdcard/broken.ogg");
        await(() -> speaker.getState() == ShadowMediaPlayer.State.PREPARING);
        // The error comes while the player is preparing, and the card text must still appear after
        // it.
        speaker.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        await(() -> "Two".equals(label.getText().toString()));
        // The same sound is loaded again, and fails again.
        show(stream, "info", "text", null, "text", "Two again", "audio", "/sdcard/broken.ogg");
        // Reaching PREPARING again shows that the same failing source is loaded anew rather than
        // skipped.
        await(() -> speaker.getState() == ShadowMediaPlayer.State.PREPARING);
        speaker.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        await(() -> "Two again".equals(label.getText().toString()));
        // A file gives no buffering progress: its text shows once it is prepared.
        show(stream, "info", "text", null, "text", "Three", "audio", "/sdcard/chime.ogg");
        await(() -> "Three".equals(label.getText().toString()));
        // The player ends up holding the last sound's data source.
        assertEquals(DataSource.toDataSource("/sdcard/chime.ogg"), speaker.getDataSource());
    }

    @Test
    public void videoCardsCloseAfterTheirTimeOrASwipeAndAreNotRestored() throws Exception {
        // Card One has 500 ms and closes by itself after its video is prepared. Card Two has 3000
        // ms and is swiped away. Card Three has no display time and stays. After the activity is
        // recreated, no card may come back.
        start(serve(true, 10000, 3000, 1), true);
        StreamSession stream = stream();
        await(() -> stream.events.contains("DocumentFront.Scanning.Started"));

        show(stream, "info", "video", 500, "text", "One", "video", server.url() + "one.mp4");
        prepared("One");
        await(() -> card() == null);

        show(stream, "info", "video", 3000, "text", "Two", "video", server.url() + "two.mp4");
        prepared("Two");
        // The card's root view is the fragment container's first child, and it carries the swipe
        // touch listener.
        View two = ((ViewGroup) activity.findViewById(R.id.fragmentView)).getChildAt(0);
        fling(shadowOf(two).getOnTouchListener(), two, 100, 400);
        await(() -> card() == null);
        // The next card stays past the time the swiped one had left.
        show(stream, "info", "video", null, "text", "Three", "video", server.url() + "three.mp4");
        await(() -> "Three".equals(card()));
        // Moves the main looper clock 3 s at once; any timer left from card Two would have fired
        // by then and closed "Three".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("Three", card());

        // recreate() destroys the activity and builds a new instance from the same controller, so
        // the reference has to be read again.
        controller.recreate();
        activity = controller.get();
        assertEquals(null, card());
    }

    /** An app's screen that shows INPUT notifications in its own fragment, where the user typed 42. */
    public static class CaptchaActivity extends VideoIDActivity {
        /**
         * The hook for INPUT notifications returns the app's own fragment in place of the built-in
         * card.
         */
        @Override
        protected CustomFragment getCustomCaptchaMultimediaNotification() {
            return new CaptchaFragment();
        }
    }

    public static class CaptchaFragment extends CustomFragment {
        @Override
        public void onStart() {
            super.onStart();
            // The input is set when the fragment starts, so it is already in place when the test
            // pops the fragment.
            setInputText("42");
        }
    }

    @Test
    public void anAppsOwnInputFragmentSendsTheTypedInput() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Built directly rather than through start(), because start always builds VideoIDActivity.
        controller = Robolectric.buildActivity(CaptchaActivity.class, serve(true, 10000, 3000, 1)).setup();
        activity = controller.get();
        StreamSession stream = stream();
        await(() -> stream.events.contains("DocumentFront.Scanning.Started"));

        show(stream, "input", "image", null, "text", "Type the code.", "image", server.url() + "code.png");
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentView) instanceof CaptchaFragment);
        // Popping the app's fragment from the back stack closes the card; its acknowledgement must
        // carry the input set in onStart.
        activity.getSupportFragmentManager().popBackStack();

        await(() -> stream.acks.contains("{\"input\":\"42\"}"));
    }

    @Test
    public void aFingerFlungFromLeftToRightIsARightSwipe() {
        List<String> swipes = new ArrayList<>();
        // SwipeTouchListener on a bare view, without any activity: 100 to 400 must count as a
        // right swipe, and 400 to 100 as a left one.
        View view = new View(RuntimeEnvironment.getApplication());
        SwipeTouchListener listener = new SwipeTouchListener(RuntimeEnvironment.getApplication()) {
            @Override
            public void onSwipeLeft() {
                swipes.add("left");
            }

            @Override
            public void onSwipeRight() {
                swipes.add("right");
            }
        };
        fling(listener, view, 100, 400);
        fling(listener, view, 400, 100);

        assertEquals(Arrays.asList("right", "left"), swipes);
    }

    @Test
    public void twoInputCardsInARowSendEachItsOwnInput() throws Exception {
        start(serve(true, 10000, 3000, 1), true);
        StreamSession stream = stream();
        await(() -> stream.events.contains("DocumentFront.Scanning.Started"));
        show(stream, "input", "image", null, "text", "One", "image", server.url() + "one.png");
        // The first input card gets 7 typed into it, then a second input card replaces it before
        // it is closed.
        await(() -> "One".equals(card()));
        ((EditText) activity.findViewById(R.id.notificationInputTextView)).setText("7");

        show(stream, "input", "video", null, "text", "Two", "video", server.url() + "two.mp4");
        await(() -> "Two".equals(card()));
        // After a second of looper time, the second card's video view must be visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notificationVideoView).getVisibility());
        ((EditText) activity.findViewById(R.id.notificationInputTextView)).setText("42");
        activity.findViewById(R.id.notificationCloseButton).performClick();

        // Each card must send its own input, 7 for the image card and 42 for the video card.
        await(() -> stream.acks.containsAll(Arrays.asList("{\"input\":\"7\"}", "{\"input\":\"42\"}")));
    }

    @Test
    public void refusedPermissionsEndTheSession() throws Exception {
        start(serve(true, 10000, 0, 1), false);
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        // Answers with request code 10, CAMERA denied and the other three granted (0 is
        // PERMISSION_GRANTED); the session must end as Permissions.Refused.
        activity.onRequestPermissionsResult(10, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, 0, 0, 0});

        assertEquals("CANCELED Permissions.Refused", result());
    }

    @Test
    public void soundTurnedOffByTheAppHidesItsSwitch() throws Exception {
        // INTENT_AUDIO false; permissions are not granted, so the check happens before any
        // permission answer arrives.
        start(serve(true, 10000, 0, 1).putExtra("eu.wellevex.sdk.videoid.INTENT_AUDIO", false), false);
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);

        ToggleButton sound = activity.findViewById(R.id.audioToggleButton);
        assertEquals(View.INVISIBLE, sound.getVisibility());
        // The hidden switch is still checked.
        assertTrue(sound.isChecked());
    }

    @Test
    public void aServerFailureEndsTheSessionWithItsCode() throws Exception {
        // The server gives up waiting for frames before it has handled the first one.
        start(serve(true, 100, 500, 1), true);

        // Only the error code comes back in the result, without the message.
        assertEquals("CANCELED VideoID.Timeout", result());
    }

    @Test
    public void anUnknownDocumentTypeEndsTheSession() throws Exception {
        // Type 99 is not a document type the session handles, so it ends with
        // Service.NotAvailable.
        start(serve(true, 10000, 0, 99), true);

        assertEquals("CANCELED Service.NotAvailable", result());
    }
}
