// Stand-in for the video-ID server (see VideoIdServer): one STOMP session over a WebSocket. It answers
// CONNECT (checking the token), SUBSCRIBE, SEND (with a RECEIPT once the frame is handled) and DISCONNECT,
// and walks the session through the phases of its document type: started, then for each phase an intro
// notification and scanning started, detections on detection frames, a scan frame requested, scanned;
// completed after the last frame, or failed on a bad start, a frame that is no image, or no frames in time.
// A WebRTC session gets its SDP answer and a candidate, and its scans are asked for at once.
package server.videoid;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import ua.naiksoftware.stomp.StompHeader;
import ua.naiksoftware.stomp.client.StompMessage;

public class StreamSession extends WebSocketListener {
    static final String EVENTS = "/user/videoId.event";

    /** A frame as received: its flags, the size of its image, when it came and when its receipt went. */
    public static class Frame {
        public final int index;
        public final boolean scanning;
        public final boolean detection;
        public final boolean last;
        public final int width;
        public final int height;
        public final long arrivedNs;
        public volatile long receiptNs;

        Frame(JsonObject frame, BufferedImage image, long arrivedNs) {
            this.index = frame.get("index").getAsInt();
            this.scanning = frame.get("scanningFrame").getAsBoolean();
            this.detection = frame.get("detectionFrame").getAsBoolean();
            this.last = frame.get("lastFrame").getAsBoolean();
            this.width = image.getWidth();
            this.height = image.getHeight();
            this.arrivedNs = arrivedNs;
        }
    }

    private final VideoIdServer server;
    /** Frames are handled in the order they come, one at a time, off the socket's reader thread. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    public final String videoId = UUID.randomUUID().toString();
    public final List<Frame> frames = Collections.synchronizedList(new ArrayList<>());
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public final List<String> acks = Collections.synchronizedList(new ArrayList<>());
    public volatile StompMessage connect;
    private WebSocket socket;
    private String subscription;
    private int messageIds;
    private String service = "VideoID";
    private boolean webRtc;
    private List<String> phases = new ArrayList<>();
    private int phase;
    private boolean scanning;
    private boolean scanRequested;
    private int detections;
    private int scanWidth;
    private boolean finished;
    private ScheduledFuture<?> timeout;

    StreamSession(VideoIdServer server) {
        this.server = server;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        socket = webSocket;
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        long arrivedNs = System.nanoTime();
        StompMessage frame = StompMessage.from(text);
        if (frame != null) {
            worker.execute(() -> handle(frame, arrivedNs));
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        end();
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        end();
    }

    private void end() {
        timer.shutdownNow();
        worker.shutdown();
    }

    private void handle(StompMessage frame, long arrivedNs) {
        switch (frame.getStompCommand()) {
            case "CONNECT":
                connect = frame;
                if (!server.token.equals(frame.findHeader("authorization"))) {
                    send("ERROR", null, new StompHeader("message", "AccessToken.Invalid"));
                    socket.close(1008, "AccessToken.Invalid");
                    return;
                }
                if (frame.findHeader("videoType") != null) {
                    service = frame.findHeader("videoType");
                }
                send("CONNECTED", null, new StompHeader("version", "1.1"), new StompHeader("heart-beat", "0,0"));
                return;
            case "SUBSCRIBE":
                if (EVENTS.equals(frame.findHeader("destination"))) {
                    subscription = frame.findHeader("id");
                    JsonObject connected = new JsonObject();
                    connected.addProperty("videoId", videoId);
                    connected.addProperty("process", "Unattended");
                    event("Video.Connected", connected);
                }
                break;
            case "SEND":
                onSend(frame.findHeader("destination"), frame.getPayload(), arrivedNs);
                break;
            case "DISCONNECT":
                socket.close(1000, null);
                break;
            default:
                send("ERROR", null, new StompHeader("message", "Unknown command " + frame.getStompCommand()));
        }
        if (frame.findHeader("receipt") != null) {
            if (!frames.isEmpty() && "/videoId.frame".equals(frame.findHeader("destination"))) {
                frames.get(frames.size() - 1).receiptNs = System.nanoTime();
            }
            send("RECEIPT", null, new StompHeader("receipt-id", frame.findHeader("receipt")));
        }
    }

    private void onSend(String destination, String body, long arrivedNs) {
        if (destination.equals("/videoId.frame")) {
            onFrame(VideoIdServer.parse(body), arrivedNs);
        } else if (destination.endsWith(".startScanning")) {
            onStart(VideoIdServer.parse(body));
        } else if (destination.endsWith(".resume")) {
            startPhase();
        } else if (destination.endsWith(".ack")) {
            acks.add(body);
        } else if (destination.endsWith(".stopScanning") && phase >= phases.size()) {
            complete();
        } else if (destination.equals("/iceServer.list")) {
            event("IceServer.List", server.iceServers());
        } else if (destination.equals("/conference.connectUser")) {
            answer(VideoIdServer.parse(body).get("sdpOffer").getAsString());
        }
    }

    private void onStart(JsonObject start) {
        webRtc = "WebRTC".equals(start.get("protocol").getAsString());
        int width = start.get("width").getAsInt();
        int height = start.get("height").getAsInt();
        JsonObject document = start.has("idType") ? VideoIdServer.DOCUMENTS.get(start.get("idType").getAsInt()) : null;
        phases = new ArrayList<>();
        if (!service.equals("SmileID")) {
            if (document == null) {
                fail("VideoID.BadRequest", "Unknown document type: " + start.get("idType"));
                return;
            }
            String type = document.get("type").getAsString();
            phases.add("DocumentFront");
            if (!type.equals("Passport") && !type.equals("Visa")) {
                phases.add("DocumentBack");
            }
        }
        if (!service.equals("VideoScan")) {
            phases.add("Face");
        }
        JsonElement documentScanWidth = document != null ? document.get("scanWidth") : null;
        scanWidth = documentScanWidth != null && !documentScanWidth.isJsonNull() ? documentScanWidth.getAsInt() : 640;
        JsonObject started = new JsonObject();
        started.addProperty("videoId", videoId);
        if (document != null) {
            started.addProperty("tdType", document.get("icao").getAsString());
        }
        started.add("roi", quad(width, height, 1.586));
        started.addProperty("fps", start.get("fps").getAsInt());
        started.addProperty("width", width);
        started.addProperty("height", height);
        event(service + ".Started", started);
        awaitFrames();
    }

    private void startPhase() {
        if (phase >= phases.size()) {
            return;
        }
        String name = phases.get(phase);
        JsonObject notification = new JsonObject();
        notification.addProperty("name", name + ".Intro");
        notification.addProperty("action", "info");
        notification.addProperty("type", "text");
        notification.addProperty("ttl", 2000);
        notification.addProperty("ack", true);
        JsonObject message = new JsonObject();
        message.addProperty("text", VideoIdServer.MESSAGES.get("en").get("notifications").get(name + ".Intro"));
        notification.add("message", message);
        JsonObject show = new JsonObject();
        show.add("notification", notification);
        event("Notification.Show", show);
        scanning = true;
        scanRequested = false;
        detections = 0;
        event(name + ".Scanning.Started", null);
        if (webRtc) {
            // The call's video doesn't reach this stand-in, so there is nothing to detect on.
            requestScan();
        }
    }

    private void onFrame(JsonObject json, long arrivedNs) {
        try {
            // The sleep stands for processing time, and a frame is only checked to decode as an
            // image; nothing in the picture is analysed.
            Thread.sleep(server.frameProcessingMs);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(json.get("image").getAsString())));
            if (image == null) {
                fail("VideoID.BadRequest", "Frame " + json.get("index") + " is not an image");
                return;
            }
            Frame frame = new Frame(json, image, arrivedNs);
            frames.add(frame);
            awaitFrames();
            if (scanning && frame.scanning && scanRequested) {
                scanning = false;
                event(phases.get(phase++) + ".Scanned", null);
            } else if (scanning && frame.detection) {
                // The detection is a fixed box centred in the frame, worked out from its size
                // alone, always with fitness Ok and success, so the picture's content never
                // changes the result here.
                boolean face = phases.get(phase).equals("Face");
                JsonObject detection = new JsonObject();
                JsonObject imageSize = new JsonObject();
                imageSize.addProperty("width", frame.width);
                imageSize.addProperty("height", frame.height);
                detection.add("imageSize", imageSize);
                detection.add("coordinates", quad(frame.width, frame.height, face ? 0.75 : 1.586));
                detection.addProperty("fitness", "Ok");
                detection.addProperty("succeeded", true);
                event(face ? "FaceDetection.Attempted" : "RectDetection.Attempted", detection);
                if (++detections >= 2 && !scanRequested) {
                    requestScan();
                }
            }
            if (frame.last && phase >= phases.size()) {
                complete();
            }
        } catch (IOException | InterruptedException e) {
            fail("VideoID.BadRequest", "Frame " + json.get("index") + " can't be read: " + e);
        }
    }

    private void requestScan() {
        scanRequested = true;
        JsonObject request = new JsonObject();
        request.addProperty("width", scanWidth);
        request.addProperty("quality", 90);
        event("ScanFrame.Requested", request);
    }

    /** An adhoc session fails when no frame comes for the server's frame timeout. */
    private void awaitFrames() {
        if (timeout != null) {
            timeout.cancel(false);
        }
        if (!webRtc && !finished) {
            timeout = timer.schedule(() -> worker.execute(() -> {
                if (!finished) {
                    fail("VideoID.Timeout", "No frame for " + server.frameTimeoutMs + " ms");
                }
            }), server.frameTimeoutMs, TimeUnit.MILLISECONDS);
        }
    }

    private void answer(String offer) {
        // The answer is the offer sent back, flipped to recvonly and given this session's ufrag
        // rather than negotiated, and its one candidate is a fixed loopback host address.
        event("SdpAnswer.Generated", offer.replace("a=sendonly", "a=recvonly")
                .replaceAll("a=ice-ufrag:\\S+", "a=ice-ufrag:" + videoId.substring(0, 8)));
        JsonObject candidate = new JsonObject();
        candidate.addProperty("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host");
        candidate.addProperty("sdpMid", "0");
        candidate.addProperty("sdpMLineIndex", 0);
        event("IceCandidate.Found", candidate);
        event("RTCConnection.Established", null);
    }

    private void complete() {
        if (!finished) {
            finished = true;
            JsonObject completed = new JsonObject();
            completed.addProperty("videoId", videoId);
            event(service + ".Completed", completed);
        }
    }

    private void fail(String code, String message) {
        finished = true;
        JsonObject error = new JsonObject();
        error.addProperty("errorId", UUID.randomUUID().toString());
        error.addProperty("date", System.currentTimeMillis());
        error.addProperty("error", code);
        error.addProperty("message", message);
        JsonObject failed = new JsonObject();
        failed.add("error", error);
        event(service + ".Failed", failed);
    }

    /** p1 top left, p2 top right, p3 bottom right, p4 bottom left: a box of the given aspect in the middle. */
    private static JsonObject quad(int width, int height, double aspect) {
        int boxHeight = (int) Math.min(height * 0.7, width * 0.9 / aspect);
        int boxWidth = (int) (boxHeight * aspect);
        int left = (width - boxWidth) / 2;
        int top = (height - boxHeight) / 2;
        JsonObject quad = new JsonObject();
        int[][] corners = {{left, top}, {left + boxWidth, top}, {left + boxWidth, top + boxHeight}, {left, top + boxHeight}};
        for (int i = 0; i < 4; i++) {
            JsonObject point = new JsonObject();
            point.addProperty("x", corners[i][0]);
            point.addProperty("y", corners[i][1]);
            quad.add("p" + (i + 1), point);
        }
        return quad;
    }

    public void event(String name, Object data) {
        JsonObject event = new JsonObject();
        event.addProperty("name", name);
        event.add("data", VideoIdServer.GSON.toJsonTree(data));
        events.add(name);
        send("MESSAGE", VideoIdServer.GSON.toJson(event), new StompHeader("destination", EVENTS),
                new StompHeader("subscription", String.valueOf(subscription)), new StompHeader("message-id", String.valueOf(++messageIds)),
                new StompHeader("content-type", "application/json"));
    }

    private void send(String command, String body, StompHeader... headers) {
        socket.send(new StompMessage(command, Arrays.asList(headers), body).compile());
    }
}
