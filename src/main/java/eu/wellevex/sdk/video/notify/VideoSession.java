/*
 * Runs one video identification session. It loads SDK settings and the ID type over REST, builds
 * the ordered list of capture phases, opens the STOMP stream, and then reacts to server events: it
 * starts the camera feed, advances through the phases and finishes the activity with a result or
 * an error. loadSettings has to complete before capture starts, because applySettings creates the
 * sender thread that startCapture starts. Events given to postVideoEvent are queued on a dedicated
 * handler thread and handled one at a time in onVideoEvent, which shares phaseIndex, scanning,
 * videoFeed and the adhoc flag with the UI callbacks. Camera frames go through framesQueue to a
 * frame sender thread that pushes them over the stream client, and a failed WebRTC call in an
 * unattended session switches the session to the adhoc protocol in place.
 */
package eu.wellevex.sdk.video.notify;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;

import eu.wellevex.sdk.video.camera.CameraController;
import eu.wellevex.sdk.video.capture.CameraCaptureBase;
import eu.wellevex.sdk.video.capture.queued.QueuedCameraCapture;
import eu.wellevex.sdk.video.webrtc.CallListener;
import eu.wellevex.sdk.video.webrtc.RtcConnection;
import eu.wellevex.sdk.video.environment.Environment;
import eu.wellevex.sdk.video.contract.api.rest.VideoService;
import eu.wellevex.sdk.video.contract.api.stomp.VideoDestination;
import eu.wellevex.sdk.video.contract.api.stomp.VideoEventType;
import eu.wellevex.sdk.video.contract.control.CommunicationProtocol;
import eu.wellevex.sdk.video.contract.control.Messages;
import eu.wellevex.sdk.video.contract.control.Phase;
import eu.wellevex.sdk.video.contract.dto.domain.Fitness;
import eu.wellevex.sdk.video.contract.dto.domain.IDType;
import eu.wellevex.sdk.video.contract.dto.domain.Protocol;
import eu.wellevex.sdk.video.contract.dto.domain.Quad;
import eu.wellevex.sdk.video.contract.dto.domain.Size;
import eu.wellevex.sdk.video.contract.dto.rest.request.Ack;
import eu.wellevex.sdk.video.contract.dto.rest.response.IceServerInfo;
import eu.wellevex.sdk.video.contract.dto.rest.response.SdkSettings;
import eu.wellevex.sdk.video.contract.dto.stomp.common.IceCandidate;
import eu.wellevex.sdk.video.contract.dto.stomp.event.CompletedEvent;
import eu.wellevex.sdk.video.contract.dto.stomp.event.DetectionEvent;
import eu.wellevex.sdk.video.contract.dto.stomp.event.ErrorEvent;
import eu.wellevex.sdk.video.contract.dto.stomp.event.Notification;
import eu.wellevex.sdk.video.contract.dto.stomp.event.NotificationEvent;
import eu.wellevex.sdk.video.contract.dto.stomp.event.ProtocolEvent;
import eu.wellevex.sdk.video.contract.dto.stomp.event.ScanFrameRequested;
import eu.wellevex.sdk.video.contract.dto.stomp.event.VideoConnected;
import eu.wellevex.sdk.video.contract.dto.stomp.event.VideoIDStarted;
import eu.wellevex.sdk.video.contract.dto.stomp.request.VideoStart;
import eu.wellevex.sdk.video.device.DeviceInfo;
import eu.wellevex.sdk.video.error.ServiceError;
import eu.wellevex.sdk.video.network.ClientInfo;
import eu.wellevex.sdk.video.network.VideoIdClient;
import eu.wellevex.sdk.video.network.VideoStreamClient;
import eu.wellevex.sdk.video.stream.FrameSender;
import eu.wellevex.sdk.video.stream.SimpleFrameSender;
import eu.wellevex.sdk.video.stream.ThrottledFrameSender;
import eu.wellevex.sdk.video.stream.VideoFrameData;
import eu.wellevex.sdk.video.ui.VideoActivity;
import eu.wellevex.sdk.video.ui.geometry.CoordinatesTranslator;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.webrtc.SessionDescription;

/**
 * Acts as the CallListener for the RtcConnection it creates, so a failed call comes back to
 * onCallFailed.
 */
public class VideoSession implements CallListener {
    private static final String LOG_TAG = "eu.wellevex.sdk.video.k.b";
    private final VideoActivity activity;

    private final Environment sessionConfig;
    private final VideoIdClient restClient;
    private final VideoStreamClient stompClient;
    /**
     * Unbounded queue shared by the active camera capture and the frame sender thread;
     * onCallFailed reuses it for the replacement capture and sender.
     */
    private final BlockingQueue<VideoFrameData> framesQueue;
    private final VideoService service;

    private CameraController.CameraInfo cameraSettings;
    private List<Phase> phases;
    private IDType idType;
    private VideoStart startRequest;
    /**
     * Position in phases of the phase being captured; only onScanned advances it, so it equals
     * phases.size() once the last phase is scanned.
     */
    private int phaseIndex = 0;
    private Thread senderThread;
    private FrameSender frameSender;
    private eu.wellevex.sdk.video.contract.dto.domain.Process process;
    /**
     * True from a Scanning event until the next Scanned event; onDetection ignores detection
     * events outside that window.
     */
    private boolean scanning = false;
    /**
     * Region of interest from the started event, already mapped into screen coordinates, handed to
     * the activity by showFirstPhase.
     */
    private Quad roi;
    private boolean attended;
    private String language;
    private Size screenSize;
    /**
     * Starts true and stays true for SMILE_ID; otherwise applySettings takes it from the server
     * settings, and onCallFailed can set it back to true. It selects the capture class, the sender
     * class and the protocol announced in VideoStart.
     */
    private boolean adhoc = true;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final HandlerThread eventsThread;
    private final Handler eventsHandler;
    /**
     * Once set by destroy, onVideoEvent drops every later event.
     */
    private volatile boolean destroyed = false;
    private CameraCaptureBase videoFeed;
    private int sessionType;

    public VideoSession(VideoActivity activity, Environment sessionConfig, int sessionType, VideoService service) {
        this.sessionConfig = sessionConfig;
        this.activity = activity;
        this.sessionType = sessionType;
        this.service = service;
        this.framesQueue = new LinkedBlockingQueue<>();
        this.stompClient = new VideoStreamClient(this.sessionConfig.getWebSocketUrl(), this);
        this.restClient = new VideoIdClient(this.sessionConfig.getRestURL(), this.sessionConfig.getAuthorizationToken(), null);
        // Sets the destination prefix for the selected service before any message is sent through
        // VideoDestination.
        VideoDestination.updatePrefix(this.service);
        this.eventsThread = new HandlerThread("eventsHandlerThread");
        // The thread must be started before its looper is read, or getLooper returns null and the
        // handler cannot be built.
        this.eventsThread.start();
        this.eventsHandler = new Handler(eventsThread.getLooper());
    }


    // Fits the screen aspect ratio into the given size, rounding the scaled side up to an even value
    private Size fitSize(Size size) {
        // Example: screen 2340x1080 and feed 640x480 give scale 3.656 and scaleH 2.25, so the
        // height branch runs: 1080 / 3.656 = 295, which is odd and becomes 296, giving 640x296.
        float scale = screenSize.getWidth() / (float) size.getWidth();
        float scaleH = screenSize.getHeight() / (float) size.getHeight();

        if (scale > scaleH) {
            int scaledHeight = (int) ((float) screenSize.getHeight() / scale);
            return new Size(size.getWidth(), scaledHeight % 2 != 0 ? scaledHeight + 1 : scaledHeight );
        }
        int scaledWidth = (int) ((float) screenSize.getWidth() / scaleH);
        return new Size(scaledWidth % 2 != 0 ? scaledWidth + 1 : scaledWidth, size.getHeight());
    }

    private void runWithOrientation(int orientation, Runnable action) {
        // switchOrientation runs inside the full-screen fade. Once the camera switch completes,
        // completePhase shows the preview, runs the action and fades back out.
        activity.fadeInFullscreen(() -> switchOrientation(action, orientation));
    }

    private void showPhase(Phase phase) {
        // Attended sessions show no phase prompt here. Otherwise the activity presents the phase
        // and later calls sendVideoResume to let the server continue.
        if (!attended) {
            activity.runForPhase(phase, this::sendVideoResume);
        }
    }

    private void startWithIdType(IDType idType) throws Exception {
        this.idType = idType;
        // The phases are built before the stream is connected, whose events read them.
        buildPhases(this.idType, this.service);
        startCapture();
    }

    private void buildPhases(IDType idType, VideoService service) {
        // Example: for a Passport or Visa this gives FRONT, FACE and for other types FRONT, BACK,
        // FACE. VIDEO_SCAN omits FACE, and SMILE_ID gets only FACE, which is why idType may be
        // null on that path.
        phases = new ArrayList<>();
        if (service != VideoService.SMILE_ID) {
            switch (idType.getType()) {
                case Passport:
                case Visa:
                    phases.add(Phase.FRONT);
                    break;

                default:
                    phases.addAll(Arrays.asList(Phase.FRONT, Phase.BACK));
                    break;
            }
            if (service == VideoService.VIDEO_SCAN) {
                return;
            }
        }
        phases.add(Phase.FACE);
    }

    private void startVideoFeed(eu.wellevex.sdk.video.contract.dto.domain.Process process, List<IceServerInfo> iceServers) {
        // The process comes from the VideoConnected event; a null process counts as unattended.
        attended = process != null && process == eu.wellevex.sdk.video.contract.dto.domain.Process.Attended;
        // resolveCameraFacing also locks the activity orientation, portrait for the front camera
        // and landscape for the back camera.
        cameraSettings = CameraController.getCameraInfo(resolveCameraFacing());
        // Adhoc capture only fills framesQueue. The WebRTC connection also gets the ICE servers
        // and the stream client for signalling, and it reports call results back to this session.
        videoFeed = adhoc ?
                new QueuedCameraCapture(activity, framesQueue, cameraSettings)
                :
                new RtcConnection(activity, this, iceServers, stompClient, framesQueue,
                        false, cameraSettings, attended, DeviceInfo.isSupportedHardware());
        // The feed is resumed before sendVideoStart, which reads the feed size for the request.
        videoFeed.resume();
        sendVideoStart();
    }

    private void onDetection(DetectionEvent detectionData) {
        // Also ignores detections that arrive after the final phase, when phaseIndex has reached
        // phases.size().
        if (!scanning || phaseIndex >= phases.size()) {
            return;
        }
        Phase phase = phaseAt(phaseIndex);
        Size size = detectionData.getImageSize();
        Quad coordinates = detectionData.getCoordinates();
        Quad quad = null;
        if (coordinates != null && size != null) {
            if (phase == Phase.FACE) {
                // Face coordinates are mapped for portrait and then mirrored across the screen
                // height, matching the front camera used for FACE.
                quad = CoordinatesTranslator.transformQuad(coordinates, screenSize, size, CoordinatesTranslator.Orientation.PORTRAIT);
                quad.mirror(screenSize.getHeight());
                Log.d("Quad", quad.getWidth() + " " + quad.getHeight());
            } else {
                quad = CoordinatesTranslator.transformQuad(coordinates, screenSize, size, CoordinatesTranslator.Orientation.LANDSCAPE);
                long timestamp = System.currentTimeMillis();
                // Because lastFeedbackTime starts at Long.MAX_VALUE, adding 2000 wraps to a large
                // negative number, so the first document detection always refocuses. After that,
                // refocusing happens at most once every 2 seconds.
                if (timestamp > (lastFeedbackTime + 2 * 1000)) {
                    // Refocus uses the raw detection coordinates rather than the screen-mapped
                    // quad.
                    videoFeed.setFocusArea(coordinates, false);
                    lastFeedbackTime = timestamp;
                }
            }
        }
        // The activity gets a null quad unless the detection fitness is Ok, even when coordinates
        // were present.
        activity.onPhaseQuad(phase, detectionData.getFitness() == Fitness.Ok ? quad : null);
    }

    /**
     * Time in milliseconds of the last focus-area update, read and written only by onDetection.
     */
    private long lastFeedbackTime = Long.MAX_VALUE;

    private void completePhase(Runnable after) {
        // The preview is restored on the UI thread before the follow-up action runs and the
        // full-screen fade is removed.
        activity.runOnUiThread(this::showPreview);
        if (after != null) {
            after.run();
        }
        activity.fadeOutFullscreen(null);
    }

    private void switchOrientation(Runnable after, int orientation) {
        activity.runOnUiThread(this::hidePreview);
        // The orientation request is issued right after the camera switch starts; completePhase
        // runs only when the switch reports completion.
        videoFeed.switchCamera(() -> completePhase(after));
        activity.setRequestedOrientation(orientation);
    }

    private void applySettings(String language, SdkSettings sdkSettings) throws Exception {
        if (service != VideoService.SMILE_ID) {
            // For SMILE_ID the server's forceAdhoc is ignored and adhoc stays at its initial true.
            this.adhoc = sdkSettings.forceAdhoc;
        }
        // The throttled sender is used for adhoc, because onVideoEvent, onScanned and
        // endAdhocCapture cast frameSender to ThrottledFrameSender when adhoc is set.
        this.frameSender = adhoc ? new ThrottledFrameSender(stompClient, framesQueue, this) : new SimpleFrameSender(stompClient, framesQueue);
        this.senderThread = new Thread(frameSender);
        // A null language falls back to "en", and that value selects the message set.
        this.language = language == null ? "en" : language;
        Messages.MESSAGES = sdkSettings.getMessages().get(this.language);
        // Audio stays enabled unless the settings carry an audio block with an explicit enabled
        // value.
        boolean enabled = sdkSettings.getAudio() != null && sdkSettings.getAudio().getEnabled() != null ? sdkSettings.getAudio().getEnabled() : true;
        activity.setAudioEnabled(enabled);
    }

    private void notifyError(Throwable error) throws Exception {
        // Error path of the ID type request in startSession; it ends the activity with the wrapped
        // error.
        activity.finishWithException(new ServiceError(error));
    }

    private Phase phaseAt(int phaseIndex) {
        return phases.get(phaseIndex);
    }

    private void onPhaseReady(Phase phase) {
        showPhase(phase);
    }

    private void onNotification(ProtocolEvent event) {
        NotificationEvent notificationData = (NotificationEvent) event.getData();
        if (notificationData != null && notificationData.getNotification() != null) {
            Notification notification = notificationData.getNotification();
            // An acknowledge callback is attached only for FEEDBACK notifications or when ack is
            // true. For example, a non-FEEDBACK notification with ack null or false gets null and
            // cannot be answered.
            notification.setAcknowledge((notification.getAction() != Notification.NotificationAction.FEEDBACK &&
                    (notification.getAck() == null || !notification.getAck()))? null : new NotificationAcknowledge() {
                @Override
                public void acknowledge(String feedback) {
                    // Sends the feedback text when present and Ack.EMPTY otherwise.
                    stompClient.sendMessage(VideoDestination.getVideoAck(), (feedback != null) ? new Ack(feedback) : Ack.EMPTY);
                }
            });
            activity.handleNotification(notification);
        }
    }

    private void reportError(Throwable error) throws Exception {
        activity.finishWithException(new ServiceError(error));
    }

    private void startPhaseInPortrait(Phase phase) {
        runWithOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, () -> startPhase(phase));
    }

    // Synchronized with destroy, so the feed is not released under a running handler.
    private synchronized void onVideoEvent(ProtocolEvent event) {
        String eventType = event.getName();
        Log.d(LOG_TAG, "onVideoEvent: " + eventType);
        VideoEventType eventTypeValue = VideoEventType.getValue(eventType);
        // Before the feed exists, only VideoConnected, IceServers and VideoFailed are handled,
        // since these create the feed or end the session. Everything is dropped after destroy.
        if ((videoFeed == null && eventTypeValue != VideoEventType.VideoConnected && eventTypeValue != VideoEventType.VideoFailed && eventTypeValue != VideoEventType.IceServers) || destroyed) {
            Log.w(LOG_TAG, "Not initialized or already destroyed");
            return;
        }
        switch (eventTypeValue) {
            case VideoConnected:
                process = ((VideoConnected) event.getData()).getProcess();
                // Adhoc starts the feed at once. WebRTC first asks for ICE servers, and the
                // IceServers event then starts the feed with them.
                if (adhoc) {
                    startVideoFeed(process, null);
                } else {
                    stompClient.sendMessage(VideoDestination.ICE_SERVERS, new Object());
                }
                return;
            case IceServers:
                startVideoFeed(process, (List<IceServerInfo>) event.getData());
                return;
            case VideoIDStarted:
            case VideoScanStarted:
            case SmileIDStarted:
                VideoIDStarted videoIDStarted = (VideoIDStarted) event.getData();
                // The ROI is mapped in landscape using the feed size, since document phases run in
                // landscape.
                roi = CoordinatesTranslator.transformQuad(videoIDStarted.getRoi(), screenSize, videoFeed.getSize(), CoordinatesTranslator.Orientation.LANDSCAPE);
                // Adhoc starts queuing frames and falls through to showFirstPhase. WebRTC starts
                // the call and waits for RTCConnectionEstablished before showing the first phase.
                if (adhoc) {
                    ((QueuedCameraCapture) videoFeed).setCapturing(true);
                } else {
                    RtcConnection rtcConnection = (RtcConnection) videoFeed;
                    rtcConnection.start();
                    return;
                }
                break;
            case RectDetectionAttempted:
            case FaceDetectionAttempted:
                onDetection((DetectionEvent) event.getData());
                return;
            case Scanning:
                // Attended sessions start in portrait with the front camera, so the first scan
                // rotates the screen to landscape with no follow-up action.
                if (attended && phaseIndex == 0) {
                    runWithOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, null);
                }
                activity.onPhaseChanged(phaseAt(phaseIndex));
                if (adhoc) {
                    ((ThrottledFrameSender)frameSender).setScanMode(true);
                }
                scanning = true;
                return;
            case RTCConnectionEstablished:
                // Only a WebRTC feed goes on to showFirstPhase from this event.
                if (!(videoFeed instanceof RtcConnection)) {
                    return;
                }
                break;
            case ScanFrameRequested:
                ScanFrameRequested scanFrameRequested = (ScanFrameRequested) event.getData();
                // The second argument is true when the requested width is at least 1024. The third
                // is true only for the FACE phase over WebRTC.
                videoFeed.takePicture(scanFrameRequested, scanFrameRequested.getWidth() >= 1024, (phaseAt(phaseIndex) == Phase.FACE) && !adhoc);
                return;
            case IceCandidateFound:
                if (videoFeed instanceof RtcConnection) {
                    ((RtcConnection)videoFeed).addRemoteIceCandidate(((IceCandidate)event.getData()).getNativeIceCandidate());
                }
                return;
            case SdpAnswerGenerated:
                if (videoFeed instanceof RtcConnection) {
                    ((RtcConnection)videoFeed).setRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, (String) event.getData()));
                }
                return;
            case Scanned:
                onScanned();
                return;
            case VideoIDCompleted:
            case VideoScanCompleted:
            case SmileIDCompleted:
                CompletedEvent completedData = (CompletedEvent) event.getData();
                // Completion of any of the three services ends the activity with the returned
                // video id.
                activity.finishWithResult(completedData.getVideoId());
                return;
            case VideoFailed:
                ErrorEvent errorData = (ErrorEvent) event.getData();
                // A missing error body or error passes null as the error code to the activity and
                // to the message lookup.
                String error = errorData != null && errorData.getError() != null ? errorData.getError().getError() : null;
                activity.finishWithError(error, Messages.getErrorMessage(error));
                return;
            case Notification:
                onNotification(event);
                return;
            default:
                return;
        }
        // Reached only by the started events in adhoc mode and by RTCConnectionEstablished with a
        // WebRTC feed.
        showFirstPhase();
    }

    private void startPhase(Phase phase) {
        showPhase(phase);
    }

    private void startCapture() {
        // The scan width defaults to 640 and is raised to at least 640. For example, 480 becomes
        // 640, and 1280 also turns on the limited area.
        int scanWidth = (idType != null && idType.getScanWidth() != null) ? idType.getScanWidth() : 640;
        if (scanWidth < 640) {
            scanWidth = 640;
        }
        boolean useLimitedArea = scanWidth >= 1024;
        screenSize = getScreenSize();
        CameraController.init(activity, scanWidth, 640, useLimitedArea, screenSize);

        // Connecting after CameraController.init means events that need the camera settings arrive
        // only once they exist.
        stompClient.connect(this.sessionConfig.getAuthorizationToken(), CommunicationProtocol.VERSION_1_1, service);
        // Throws if applySettings has not yet assigned senderThread.
        senderThread.start();
    }

    private CameraController.CameraFacing resolveCameraFacing() {
        // Attended and SMILE_ID sessions use the front camera; all others use the back camera.
        if (attended || service == VideoService.SMILE_ID) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return CameraController.CameraFacing.FRONT;
        }
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        return CameraController.CameraFacing.BACK;
    }

    private void sendVideoStart() {
        // Identifies the device by its Android ID together with the device description.
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        VideoStart.Device device = new VideoStart.Device(androidId, DeviceInfo.getDeviceDescription());
        VideoStart.Webcams webcams = new VideoStart.Webcams(new VideoStart.Webcam(640, 480), new VideoStart.Webcam(0, 0));
        VideoStart.UserEnvironment user = new VideoStart.UserEnvironment("5.2.4", "ANDROID", ClientInfo.getIpAddress(), String.valueOf(Build.VERSION.SDK_INT), device, webcams);
        // Both the full feed size and the fitted visible size are sent, so the server knows what
        // part of the frame the screen shows.
        Size visibleSize = fitSize(videoFeed.getSize());
        startRequest = new VideoStart(idType != null ? idType.getId() : null, videoFeed.getSize().getWidth(), videoFeed.getSize().getHeight(), false,
                adhoc ? Protocol.Adhoc : Protocol.WebRTC, user, language, visibleSize.getWidth(), visibleSize.getHeight());
        stompClient.sendMessage(VideoDestination.getVideoStart(), startRequest);
    }

    private void sendVideoFinish() {
        stompClient.sendMessage(VideoDestination.getVideoFinish(), "{}");
    }

    private void showFirstPhase() {
        // In adhoc mode this passes the ROI mapped from the started event; on the
        // RTCConnectionEstablished path it may still be null.
        activity.onQuadReceived(roi);
        if (attended) {
            activity.showWaitingMessage();
        }
        // Always starts from the first phase, whatever phaseIndex holds.
        showPhase(phaseAt(0));
    }

    private void sendVideoResume() {
        // Once every phase has been scanned, no further resume is sent.
        if (phaseIndex < phases.size()) {
            stompClient.sendMessage(VideoDestination.getVideoResume(), "{}");
        }
    }

    private void onScanned() {
        scanning = false;
        if (adhoc) {
            ((ThrottledFrameSender)frameSender).setScanMode(false);
        }
        // Example with FRONT, BACK, FACE: after FRONT the index becomes 1 and BACK is shown; after
        // BACK it becomes 2 and FACE starts in portrait; after FACE it becomes 3 and the ending
        // action is chosen.
        Phase last = phaseAt(phaseIndex);
        phaseIndex++;
        Runnable after;
        if (phaseIndex >= phases.size()) {
            // At the end, adhoc stops capturing, unattended WebRTC sends VideoFinish, and attended
            // sessions do nothing more.
            if (adhoc) {
                after = this::endAdhocCapture;
            } else if (!attended) {
                after = this::sendVideoFinish;
            } else {
                after = VideoSession::doNothing;
            }
        } else {
            Phase next = phaseAt(phaseIndex);
            after = next == Phase.FACE ? () -> startPhaseInPortrait(next) : () -> onPhaseReady(next);
        }
        // The activity presents the phase just finished before running the chosen action.
        activity.showPhaseThen(last, after);
    }

    private Size getScreenSize() {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        // The real display size is returned landscape-first, so 1080x2340 becomes 2340x1080
        // whatever the current rotation.
        int max = Math.max(size.x, size.y);
        int min = Math.min(size.x, size.y);
        return new Size(max, min);
    }

    private static void doNothing() {
    }

    private void endAdhocCapture() {
        ((ThrottledFrameSender)frameSender).setEnding(true);
        ((QueuedCameraCapture)videoFeed).setCapturing(false);
    }

    private void showPreview() {
        videoFeed.setPreviewVisible(true);
    }

    private void hidePreview() {
        videoFeed.setPreviewVisible(false);
    }

    /**
     * Nothing is done here; in the WebRTC flow the first phase is shown when the
     * RTCConnectionEstablished event arrives.
     */
    @Override
    public void onCallConnected() {
    }

    // Falls back to the adhoc protocol when the WebRTC call cannot be established
    @Override
    public void onCallFailed() {
        // Attended sessions end with a WebRTC-not-available error, and an unattended session
        // already in adhoc mode does nothing.
        if (attended) {
            activity.finishWithError(Messages.ERROR_WEBRTC_NOT_AVAILABLE, Messages.getErrorMessage(Messages.ERROR_WEBRTC_NOT_AVAILABLE));
        } else if (!adhoc) {
            adhoc = true;
            RtcConnection rtcConnection = (RtcConnection) videoFeed;
            // The adhoc capture reuses the EGL base, renderer and peer wrapper of the failed
            // connection, and so keeps the existing preview surface.
            videoFeed = new QueuedCameraCapture(
                    framesQueue, cameraSettings, rtcConnection.getEglBase(),
                    rtcConnection.getRenderer(), rtcConnection.getPeerWrapper());
            // The old sender is interrupted before its replacement starts, so only one sender
            // drains framesQueue.
            senderThread.interrupt();
            frameSender = new ThrottledFrameSender(stompClient, framesQueue, this);
            senderThread = new Thread(frameSender);
            senderThread.start();
            // The earlier VideoStart request is updated in place and sent again, announcing the
            // adhoc protocol and the new capture sizes.
            startRequest.setProtocol(Protocol.Adhoc);
            Size visibleSize = fitSize(videoFeed.getSize());
            startRequest.setWidth(videoFeed.getSize().getWidth());
            startRequest.setHeight(videoFeed.getSize().getHeight());
            startRequest.setVisibleWidth(visibleSize.getWidth());
            startRequest.setVisibleHeight(visibleSize.getHeight());
            stompClient.sendMessage(VideoDestination.getVideoStart(), startRequest);
        }
    }

    public void setProgress(int progress) {
        activity.onProgress(progress);
    }

    public void postVideoEvent(ProtocolEvent videoEvent) {
        // The event is handled later on the events thread, never on the caller's thread.
        eventsHandler.post(() -> onVideoEvent(videoEvent));
    }

    public void loadSettings(String language) {
        // If the settings request takes more than 3 seconds or fails, reportError ends the
        // activity. On success, applySettings runs on the main thread.
        disposables.add(restClient.getApi().getSdkSettings()
                .timeout(3L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(sdkSettings -> applySettings(language, sdkSettings),
                        error -> reportError(error)));
    }

    public void startSession() {
        // The ID type for sessionType arrives on a computation thread, and startWithIdType runs
        // there, starting the stream connection.
        if(service != VideoService.SMILE_ID) {
            disposables.add(restClient.getApi().getVideoIDType(sessionType)
                    .subscribeOn(Schedulers.io()).observeOn(Schedulers.computation())
                    .subscribe(idType -> startWithIdType(idType),
                            error -> notifyError(error)));
        } else {
            buildPhases(null, service);
            startCapture();
        }
    }

    public Phase getCurrentPhase() {
        // Only valid while phaseIndex is below phases.size(); after the last Scanned event
        // phases.get throws IndexOutOfBoundsException.
        return phases.get(phaseIndex);
    }

    public void notifyConnectionLost() {
        activity.finishWithError(Messages.ERROR_CONNECTION_LOST, Messages.getErrorMessage(Messages.ERROR_CONNECTION_LOST));
    }

    public void startDetection() {
        // Needs an existing feed; the feed is created only after VideoConnected or IceServers.
        videoFeed.resume();
    }

    public void pauseDetection() {
        if (videoFeed != null) {
            videoFeed.pause();
        }
    }

    public synchronized void destroy() {
        // The flag is set first, under the same lock as onVideoEvent, so no event handler touches
        // the feed while it is released.
        destroyed = true;
        if (videoFeed != null) {
            videoFeed.release();
            videoFeed = null;
        }
        if (frameSender != null) {
            Log.d(LOG_TAG, "destroy: Tying to interrupt");
            senderThread.interrupt();
        }
        if (stompClient != null) {
            stompClient.disconnect();
        }
        // Quitting the looper discards events still waiting in the queue, and disposing the
        // subscriptions cancels pending REST requests.
        eventsThread.quit();
        disposables.dispose();
    }
}
