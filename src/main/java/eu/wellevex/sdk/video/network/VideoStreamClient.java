/*
 * Keeps a STOMP-over-WebSocket session to the video stream endpoint, turning incoming event JSON
 * into ProtocolEvent objects for a VideoSession and sending outgoing messages as JSON. connect
 * subscribes to lifecycle events first and then opens the connection; the OPENED event subscribes
 * to the event topic, and CLOSED reports a lost connection unless disconnect caused it. The static
 * Gson instance, shared by every client, uses a deserializer that maps event names to payload
 * classes. sendAndWait blocks its caller on a lock that connect hands to the STOMP client.
 */
package eu.wellevex.sdk.video.network;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import eu.wellevex.sdk.video.contract.api.rest.VideoService;
import eu.wellevex.sdk.video.contract.api.stomp.VideoDestination;
import eu.wellevex.sdk.video.contract.dto.rest.response.IceServerInfo;
import eu.wellevex.sdk.video.contract.dto.stomp.common.IceCandidate;
import eu.wellevex.sdk.video.contract.dto.stomp.event.CompletedEvent;
import eu.wellevex.sdk.video.contract.dto.stomp.event.DetectionEvent;
import eu.wellevex.sdk.video.contract.dto.stomp.event.ErrorEvent;
import eu.wellevex.sdk.video.contract.dto.stomp.event.NotificationEvent;
import eu.wellevex.sdk.video.contract.dto.stomp.event.ProtocolEvent;
import eu.wellevex.sdk.video.contract.dto.stomp.event.ScanFrameRequested;
import eu.wellevex.sdk.video.contract.dto.stomp.event.VideoConnected;
import eu.wellevex.sdk.video.contract.dto.stomp.event.VideoIDStarted;

import eu.wellevex.sdk.video.notify.VideoSession;
import eu.wellevex.sdk.video.serial.ProtocolEventDeserializer;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import ua.naiksoftware.stomp.LifecycleEvent;
import ua.naiksoftware.stomp.Stomp;
import ua.naiksoftware.stomp.StompHeader;
import ua.naiksoftware.stomp.client.StompClient;
import ua.naiksoftware.stomp.client.StompMessage;

public class VideoStreamClient {

    private static final String TAG = "eu.wellevex.sdk.video.h.d";

    /**
     * Shared by all instances and set once in the static block.
     */
    private static final Gson gson;

    /**
     * Monitor handed to the STOMP client through setReceiptLock; sendAndWait waits on it.
     */
    private final Object lock = new Object();

    private final VideoSession listener;

    /**
     * Set by disconnect so the following CLOSED event is not reported as a lost connection;
     * nothing sets it back to false.
     */
    private boolean intentionalClose = false;

    private final StompClient stompClient;

    private final CompositeDisposable disposables = new CompositeDisposable();

    public VideoStreamClient(String endpoint, VideoSession listener) {
        this(endpoint, null, listener);
    }

    private VideoStreamClient(String endpoint, SSLContext sslContext, VideoSession listener) {
        this.listener = listener;
        // Appends the fixed path videoid_stream, adding a slash only when missing: endpoints
        // ending in "/ws" and "/ws/" both give "/ws/videoid_stream".
        stompClient = Stomp.over(Stomp.ConnectionProvider.JWS, endpoint.endsWith("/") ? endpoint + "videoid_stream" : endpoint + "/" + "videoid_stream");
    }

    private void handleMessage(StompMessage message) throws Exception {
        // The registered ProtocolEventDeserializer picks the concrete event type.
        ProtocolEvent event = gson.fromJson(message.getPayload(), ProtocolEvent.class);
        listener.postVideoEvent(event);
    }

    private void onStompLifecycle(LifecycleEvent event) throws Exception {
        switch (event.getType()) {

            case OPENED:
                Log.d(TAG, "Stomp connection opened");
                // The topic subscription is made on each open, once the connection exists.
                subscribe();
                break;

            case ERROR:
                Log.e(TAG, "Error", event.getException());
                break;

            case CLOSED:
                Log.d(TAG, "Stomp connection closed");
                if (!intentionalClose) {
                    listener.notifyConnectionLost();
                }

                // Disposing the composite also ends the lifecycle subscription, and RxJava
                // disposes anything added to it later right away, so a later connect on this
                // instance would lose its subscriptions.
                disposables.dispose();
                break;
        }
    }

    private static void logSendError(String destination, Throwable throwable) throws Exception {
        Log.e(TAG, "Error sending message to: " + destination);
    }

    /**
     * A failed topic subscription is treated like a lost connection.
     */
    private void onSubscribeError(Throwable throwable) throws Exception {
        Log.e(TAG, "subscribe error: " + throwable.getMessage());
        listener.notifyConnectionLost();
    }

    private void subscribe() {
        disposables.add(stompClient.topic(VideoDestination.VIDEO_EVENT)
                .subscribe(this::handleMessage, this::onSubscribeError));
    }

    private static void noop() throws Exception {
    }

    @SuppressLint("CheckResult")
    private void send(String destination, Object content) {
        String payload = gson.toJson(content);
        // The send runs on the io scheduler and its outcome goes to the lambdas, so the log below
        // runs as soon as the send is scheduled, before it finishes.
        stompClient.send(destination, payload)
                .subscribeOn(Schedulers.io())
                .subscribe(VideoStreamClient::noop, throwable -> logSendError(destination, throwable));
        Log.d(TAG, "Send completed: " + destination);
    }

    public void disconnect() {
        // Does nothing when not connected, leaving intentionalClose false.
        if (stompClient != null && stompClient.isConnected()) {
            intentionalClose = true;
            stompClient.disconnect();
        }
    }

    public void sendMessage(String destination, Object content) {
        send(destination, content);
    }

    public void connect(String authorization, String communicationProtocol, VideoService service) {

        // Lifecycle events drive subscribe() and the lost-connection report. Subscribed before
        // connecting, so that OPENED is not missed.
        disposables.add(stompClient.lifecycle().subscribe(this::onStompLifecycle));
        // Headers carry the authorization, a 2000 ms heartbeat in each direction, the protocol and
        // the service name.
        stompClient.connect(Arrays.asList(
                new StompHeader("authorization", authorization),
                new StompHeader("heart-beat", "2000,2000"),
                new StompHeader("communicationProtocol", communicationProtocol),
                new StompHeader("videoType", service.getName())
        ));
        // The same lock that sendAndWait waits on.
        stompClient.setReceiptLock(lock);
    }

    public void sendAndWait(String destination, Object content) {
        // send happens inside the synchronized block, so a notify on lock cannot come before this
        // thread waits; the wait returns only after some holder of lock calls notify.
        synchronized (lock) {
            send(destination, content);
            Log.d(TAG, "waiting");
            try {
                lock.wait();
            } catch (InterruptedException e) {
                // Kept for the caller, whose loop ends on it.
                Thread.currentThread().interrupt();
            }
            Log.d(TAG, "waiting finished");
        }
    }

    static {

        // event names mapped to the classes their payloads are read into
        Map<String, Class<?>> predefinedClasses = new HashMap<>();
        // Several services share classes; for example, the Failed events of VideoID, VideoScan,
        // SmileID and Video are all read into ErrorEvent.
        predefinedClasses.put("FaceDetection.Attempted", DetectionEvent.class);
        predefinedClasses.put("RectDetection.Attempted", DetectionEvent.class);
        predefinedClasses.put("IceCandidate.Found", IceCandidate.class);
        predefinedClasses.put("ScanFrame.Requested", ScanFrameRequested.class);
        predefinedClasses.put("VideoID.Started", VideoIDStarted.class);
        predefinedClasses.put("VideoID.Failed", ErrorEvent.class);
        predefinedClasses.put("VideoID.Completed", CompletedEvent.class);
        predefinedClasses.put("VideoScan.Started", VideoIDStarted.class);
        predefinedClasses.put("VideoScan.Failed", ErrorEvent.class);
        predefinedClasses.put("VideoScan.Completed", CompletedEvent.class);
        predefinedClasses.put("SmileID.Started", VideoIDStarted.class);
        predefinedClasses.put("SmileID.Failed", ErrorEvent.class);
        predefinedClasses.put("SmileID.Completed", CompletedEvent.class);
        predefinedClasses.put("Video.Connected", VideoConnected.class);
        predefinedClasses.put("Video.Failed", ErrorEvent.class);
        predefinedClasses.put("Notification.Show", NotificationEvent.class);

        Map<String, Type> extraTypes = new HashMap<>();
        // A TypeToken keeps the generic List element type, which a plain Class cannot express.
        extraTypes.put("IceServer.List", new TypeToken<List<IceServerInfo>>(){}.getType());

        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(ProtocolEvent.class, new ProtocolEventDeserializer(predefinedClasses, extraTypes));
        gson = builder.create();
    }
}
