/*
 * Runs VideoSession end to end against a local VideoIdServer, with a RecordingVideoActivity that
 * keeps the result, the overlays shown and the notifications. The tests then check the events,
 * acknowledgements and frames the server recorded. Most tests call start, which launches the
 * server, builds the activity and session, calls loadSettings and waits until the server has
 * opened a stream session. awaitTrue then pumps the Robolectric main looper until a condition
 * holds. The @After method destroys the session before it shuts the server down. The last two
 * tests also build an RtcConnection or a WebRtcCaptureSession directly to check how each behaves
 * after release.
 */
package eu.wellevex.sdk.video.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;

import eu.wellevex.sdk.video.camera.CameraController;
import eu.wellevex.sdk.video.capture.queued.WebRtcCaptureSession;
import eu.wellevex.sdk.video.contract.api.rest.VideoService;
import eu.wellevex.sdk.video.contract.dto.stomp.event.Notification;
import eu.wellevex.sdk.video.environment.Environment;
import eu.wellevex.sdk.video.webrtc.CallListener;
import eu.wellevex.sdk.video.webrtc.ConnectionConfig;
import eu.wellevex.sdk.video.webrtc.RtcConnection;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.CapturerObserver;
import org.webrtc.EglBase;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;

import server.videoid.StreamSession;
import server.videoid.VideoIdServer;

/**
 * Sessions against the stand-in server, through VideoSession, VideoStreamClient, the capture and
 * the frame sender, with a recording activity in place of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-mdpi")
public class VideoSessionTest {
    /**
     * Authorization value the server is built with; the first test checks that it reaches the
     * server's connect frame unchanged, in the authorization header.
     */
    private static final String TOKEN = "Bearer test-token";
    private VideoIdServer server;
    private RecordingVideoActivity activity;

    /**
     * Registers camera id 0 as back-facing and id 1 as front-facing with ShadowCamera before each
     * test, so that lookups by facing, such as CameraController.getCameraInfo(BACK), find a
     * camera.
     */
    @Before
    public void addCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
    }

    @After
    public void stop() throws Exception {
        // Null when a test never called start, as in the capture-session test; the session is
        // destroyed before the server shuts down.
        if (activity != null) {
            activity.session.destroy();
        }
        if (server != null) {
            server.shutdown();
        }
    }

    /**
     * Defaults to the adhoc server mode; only the WebRTC test calls the longer overload with
     * false.
     */
    private StreamSession start(VideoService service, int documentType, long frameTimeoutMs, long frameProcessingMs) throws Exception {
        return start(true, service, documentType, frameTimeoutMs, frameProcessingMs);
    }

    /**
     * adhoc, frameTimeoutMs and frameProcessingMs go straight to the VideoIdServer constructor,
     * and the server's url() after start(0) feeds the Environment. Returns the first stream
     * session the server records after loadSettings.
     */
    private StreamSession start(boolean adhoc, VideoService service, int documentType, long frameTimeoutMs, long frameProcessingMs) throws Exception {
        server = new VideoIdServer(TOKEN, adhoc, frameTimeoutMs, frameProcessingMs).start(0);
        // get() without setup() runs no lifecycle callbacks, so the renderer and session are put
        // on the activity by hand.
        activity = Robolectric.buildActivity(RecordingVideoActivity.class).get();
        activity.renderer = new SurfaceViewRenderer(activity);
        activity.session = new VideoSession(activity, new Environment(new URL(server.url()), TOKEN), documentType, service);
        activity.session.loadSettings("en");
        // Polls until the server lists its first session, which is then the one this activity
        // opened.
        awaitTrue(() -> !server.sessions().isEmpty());
        return server.sessions().get(0);
    }

    /**
     * Polls every 10 ms for up to 30 s of wall time and idles the main looper each round, so that
     * callbacks posted from other threads run. The condition is read once more after the loop, so
     * one that turns true right at the deadline still passes; otherwise the assert fails with
     * "timed out".
     */
    private void awaitTrue(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Copy of items with every occurrence of left removed and the rest kept in order; e.g.
     * without("a", [a, b, a, c]) gives [b, c]. Used where the count of detection attempts varies
     * from run to run.
     */
    private static List<String> without(String left, List<String> items) {
        List<String> kept = new ArrayList<>(items);
        kept.removeIf(left::equals);
        return kept;
    }

    /**
     * The activity's result stays null until the session reports either "OK " plus the video id or
     * an error as "code: message".
     */
    private void awaitResult() throws InterruptedException {
        awaitTrue(() -> activity.result != null);
    }

    @Test
    public void stompEventsReachTheSessionAndTheNotificationIsAcknowledged() throws Exception {
        // VIDEO_SCAN with document type 4 yields a single front phase in the expected events, with
        // no back or face phase.
        StreamSession stream = start(VideoService.VIDEO_SCAN, 4, 10000, 0);
        awaitResult();

        assertEquals("OK " + stream.videoId, activity.result);
        assertEquals(TOKEN, stream.connect.findHeader("authorization"));
        assertEquals("VideoScan", stream.connect.findHeader("videoType"));
        // How many frames are detected on depends on timing: detections are checked apart.
        assertEquals(Arrays.asList("Video.Connected", "VideoScan.Started", "Notification.Show", "DocumentFront.Scanning.Started",
                "ScanFrame.Requested", "DocumentFront.Scanned", "VideoScan.Completed"),
                without("RectDetection.Attempted", stream.events));
        // The first detection attempt must come before the scan request.
        assertTrue(stream.events.indexOf("RectDetection.Attempted") < stream.events.indexOf("ScanFrame.Requested"));
        // The shown list holds the region of interest and the phase; quad overlays are taken out
        // before comparing, because their count varies.
        assertEquals(Arrays.asList("roi 532x336", "phase FRONT"), without("quad FRONT", activity.shown));
        assertTrue(activity.shown.contains("quad FRONT"));
        Notification notification = activity.notifications.get(0);
        assertEquals("DocumentFront.Intro", notification.getName());
        assertEquals(Notification.NotificationAction.INFO, notification.getAction());
        assertEquals("Show the front of your document.", notification.getMessage().getText());
        // Exactly one acknowledgement, with an empty JSON body, for the one notification the
        // server showed.
        assertEquals(Arrays.asList("{}"), stream.acks);
    }

    @Test
    public void framesGoInOrderEachAfterTheServersReceiptTheLastFlagged() throws Exception {
        // The server takes longer over a frame than the camera takes to make the next one.
        StreamSession stream = start(VideoService.VIDEO_ID, 1, 10000, 150);
        awaitResult();

        assertEquals("OK " + stream.videoId, activity.result);
        List<StreamSession.Frame> frames = new ArrayList<>(stream.frames);
        List<Integer> scans = new ArrayList<>();
        for (int i = 0; i < frames.size(); i++) {
            StreamSession.Frame frame = frames.get(i);
            if (i > 0) {
                // arrivedNs and receiptNs are both server-side times, so the strict comparison
                // proves the next frame was sent only after the previous receipt.
                assertTrue("frame " + frame.index + " came before the receipt of the one before", frame.arrivedNs > frames.get(i - 1).receiptNs);
            }
            // Only the final frame carries the last flag.
            assertEquals(i == frames.size() - 1, frame.last);
            // Preview frames must all be 320x240; scan frames are collected by width, and VIDEO_ID
            // with document type 1 must yield three of them, each 640 wide.
            if (frame.scanning) {
                scans.add(frame.width);
            } else {
                assertEquals(320, frame.width);
                assertEquals(240, frame.height);
            }
        }
        assertEquals(Arrays.asList(640, 640, 640), scans);
        assertTrue(stream.events.containsAll(Arrays.asList("DocumentBack.Scanned", "FaceDetection.Attempted", "Face.Scanned")));
    }

    @Test
    public void aWebRtcCallIsSignalledAndItsScansAreSentOnRequest() throws Exception {
        // adhoc false makes the server take the WebRTC path: ICE server, SDP answer and candidate
        // events come before the scan, and the stream carries just one frame, the scan itself.
        StreamSession stream = start(false, VideoService.VIDEO_SCAN, 4, 10000, 0);
        awaitResult();

        assertEquals("OK " + stream.videoId, activity.result);
        assertEquals(Arrays.asList("Video.Connected", "IceServer.List", "VideoScan.Started", "SdpAnswer.Generated", "IceCandidate.Found",
                "RTCConnection.Established", "Notification.Show", "DocumentFront.Scanning.Started", "ScanFrame.Requested",
                "DocumentFront.Scanned", "VideoScan.Completed"), stream.events);
        assertEquals(1, stream.frames.size());
        assertTrue(stream.frames.get(0).scanning);
    }

    @Test
    public void aFailureEventFromTheServerIsReportedAsAnError() throws Exception {
        // The server gives up on frames before it has handled the first one.
        start(VideoService.VIDEO_SCAN, 4, 100, 500);
        awaitResult();

        // The error text is the server's event code, then a colon, then its message.
        assertEquals("VideoID.Timeout: No video arrived in time.", activity.result);
    }

    @Test
    public void aDroppedConnectionIsReportedAsConnectionLost() throws Exception {
        StreamSession stream = start(VideoService.VIDEO_SCAN, 4, 10000, 0);
        // Waits for the front phase to begin, so the shutdown drops a live connection mid-session
        // rather than before it starts.
        awaitTrue(() -> stream.events.contains("DocumentFront.Scanning.Started"));
        server.shutdown();
        awaitResult();

        assertEquals("Connection.Lost: The connection was lost.", activity.result);
    }

    @Test
    public void aPeerConnectionErrorAfterTheCallWasReleasedIsOnlyLogged() throws Exception {
        // The session runs to its end first; a separate RtcConnection is then built on the same
        // activity.
        start(VideoService.VIDEO_SCAN, 4, 10000, 0);
        awaitResult();
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        activity.renderer = new SurfaceViewRenderer(activity);
        RtcConnection connection = new RtcConnection(activity, new CallListener() {
            public void onCallConnected() {
                calls.add("connected");
            }

            public void onCallFailed() {
                calls.add("failed");
            }
        }, new ArrayList<>(), null, new LinkedBlockingQueue<>(), false, CameraController.getCameraInfo(CameraController.CameraFacing.BACK), false, true);

        // onUnavailable comes first, so the peer-connection error arrives after release; neither
        // listener method may be called, and the calls list must stay empty.
        connection.onUnavailable();
        connection.onPeerConnectionError("ICE connection failed.");

        assertEquals(Collections.emptyList(), calls);
    }

    /**
     * Starts a capture with camera first, releases it, starts again with camera second, then
     * pauses and resumes. The calls list must show that release stopped the first camera, pause
     * stopped the second and resume started it again.
     */
    @Test
    public void aCaptureSessionStartedAgainAfterItsReleaseStopsItsNewCameraOnPause() throws Exception {
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        // An anonymous subclass, so that settle() can reach the class's executor field.
        var capture = new WebRtcCaptureSession(RuntimeEnvironment.getApplication(), EglBase.create(),
                new ConnectionConfig(true, false, 640, 480, 30, 320, 240, 30, 0, "VP8", "OPUS", false)) {
            /** Returns once the work queued so far has run. */
            void settle() throws Exception {
                executor.submit(() -> { }).get();
            }
        };
        // The factory is set up before the first startSession.
        capture.initFactory(null);
        capture.startSession(new ArrayList<>(), camera("first", calls));
        capture.release();
        // Without this wait, the release work might still be queued when the second startSession
        // runs, and the stop of the first camera could be recorded out of order.
        capture.settle();
        capture.startSession(new ArrayList<>(), camera("second", calls));
        capture.pause();
        capture.resume();
        // Waits again, so the queued pause and resume have both run before the list is read.
        capture.settle();

        assertEquals(Arrays.asList("start first", "stop first", "start second", "stop second", "start second"), calls);
    }

    /**
     * A capturer that only records its start and stop calls, tagged with its name; initialize and
     * dispose do nothing, and it reports no screencast.
     */
    private static VideoCapturer camera(String name, List<String> calls) {
        return new VideoCapturer() {
            public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
            }

            public void startCapture(int width, int height, int framerate) {
                calls.add("start " + name);
            }

            public void stopCapture() {
                calls.add("stop " + name);
            }

            public void dispose() {
            }

            public boolean isScreencast() {
                return false;
            }
        };
    }
}
