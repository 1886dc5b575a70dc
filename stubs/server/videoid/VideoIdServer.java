// Stand-in for the video-ID server (a server that can't be had here): REST and STOMP over WebSocket on one
// loopback port (OkHttp's MockWebServer). REST gives the SDK settings, document types, messages and ICE
// servers to a client with the right token. Each STOMP connection is a session (StreamSession) that
// is walked through the phases of its document type from the frames it receives. Start it on its own with
// main, or from a test with new VideoIdServer(...).start().
package server.videoid;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class VideoIdServer {
    static final Gson GSON = new Gson();

    /** Document types by id: type, ICAO format and the width asked for scans (null: the client's choice). */
    static final Map<Integer, JsonObject> DOCUMENTS = new HashMap<>();

    static {
        document(1, "ESP", "Spain", "IdCard", "DNI", "TD1", null);
        document(2, "ESP", "Spain", "Passport", "Pasaporte", "TD3", 1280);
        document(3, "ESP", "Spain", "DriverLicense", "Permiso de conducir", "EULICENSE", 640);
        document(4, "USA", "United States", "Visa", "Visa", "TD2", null);
    }

    private static void document(int id, String country, String countryName, String type, String name, String icao, Integer scanWidth) {
        JsonObject document = new JsonObject();
        document.addProperty("id", id);
        document.addProperty("country", country);
        document.addProperty("countryName", countryName);
        document.addProperty("type", type);
        document.addProperty("name", name);
        document.addProperty("kind", type);
        document.addProperty("icao", icao);
        document.addProperty("scanWidth", scanWidth);
        DOCUMENTS.put(id, document);
    }

    /** Texts by language: error codes and notification names. */
    static final Map<String, Map<String, Map<String, String>>> MESSAGES = new HashMap<>();

    static {
        Map<String, String> errors = new HashMap<>();
        errors.put("AccessToken.Invalid", "The access token is not valid.");
        errors.put("VideoID.BadRequest", "The video identification could not be started.");
        errors.put("VideoID.Timeout", "No video arrived in time.");
        errors.put("Service.NotAvailable", "The service is not available.");
        errors.put("Camera.InvalidRequeriments", "The cameras of this device can't be used.");
        errors.put("Connection.Lost", "The connection was lost.");
        errors.put("RTCConnection.NotAvailable", "The video call is not available.");
        errors.put("Permissions.Refused", "The permissions were refused.");
        errors.put("User.Aborted", "Cancelled.");
        Map<String, String> notifications = new HashMap<>();
        notifications.put("DocumentFront.Intro", "Show the front of your document.");
        notifications.put("DocumentBack.Intro", "Now show the back of your document.");
        notifications.put("Face.Intro", "Now look at the camera.");
        notifications.put("User.WaitingAgent", "Waiting for an agent.");
        notifications.put("VideoID.Finishing", "Saving the video");
        Map<String, Map<String, String>> english = new HashMap<>();
        english.put("errors", errors);
        english.put("notifications", notifications);
        MESSAGES.put("en", english);
    }

    private final MockWebServer http = new MockWebServer();
    final String token;
    final boolean forceAdhoc;
    final long frameTimeoutMs;
    final long frameProcessingMs;
    final List<StreamSession> sessions = Collections.synchronizedList(new ArrayList<>());

    /**
     * @param token             the Authorization value clients must send
     * @param forceAdhoc        frames over STOMP (true) or a WebRTC call (false)
     * @param frameTimeoutMs    an adhoc session that gets no frame for this long fails
     * @param frameProcessingMs how long the server takes over each frame before its receipt
     */
    public VideoIdServer(String token, boolean forceAdhoc, long frameTimeoutMs, long frameProcessingMs) {
        this.token = token;
        this.forceAdhoc = forceAdhoc;
        this.frameTimeoutMs = frameTimeoutMs;
        this.frameProcessingMs = frameProcessingMs;
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
    }

    public VideoIdServer start(int port) throws IOException {
        http.start(InetAddress.getLoopbackAddress(), port);
        return this;
    }

    /** The REST base address; the STOMP endpoint is videoid_stream under it. */
    public String url() {
        return http.url("/api/").toString();
    }

    /** Stops the server; open connections drop. */
    public void shutdown() throws IOException {
        http.shutdown();
    }

    /** The sessions so far, oldest first. */
    public List<StreamSession> sessions() {
        synchronized (sessions) {
            return new ArrayList<>(sessions);
        }
    }

    private MockResponse answer(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        if (path.endsWith("/videoid_stream")) {
            StreamSession session = new StreamSession(this);
            sessions.add(session);
            return new MockResponse().withWebSocketUpgrade(session);
        }
        if (!token.equals(request.getHeader("Authorization"))) {
            return json(401, error("AccessToken.Invalid"));
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.endsWith("/videoid.sdkSettings")) {
            JsonObject settings = new JsonObject();
            JsonObject audio = new JsonObject();
            audio.addProperty("enabled", true);
            settings.add("audio", audio);
            settings.add("messages", GSON.toJsonTree(MESSAGES));
            settings.addProperty("forceAdhoc", forceAdhoc);
            return json(200, settings);
        } else if (path.contains("/videoid.idtypes/")) {
            JsonObject document = name.matches("\\d+") ? DOCUMENTS.get(Integer.parseInt(name)) : null;
            return document != null ? json(200, document) : json(404, error("IDType.NotFound"));
        } else if (path.contains("/videoid.messages/")) {
            Map<String, Map<String, String>> messages = MESSAGES.get(name);
            return messages != null ? json(200, GSON.toJsonTree(messages)) : json(404, error("Language.NotFound"));
        } else if (path.endsWith("/ice-server")) {
            return json(200, iceServers());
        }
        return json(404, error("NotFound"));
    }

    /** A STUN and a TURN server on this machine, as a list of {url, username, password}. */
    JsonArray iceServers() {
        JsonArray servers = new JsonArray();
        for (String url : new String[]{"stun:127.0.0.1:3478", "turn:127.0.0.1:3478"}) {
            JsonObject server = new JsonObject();
            server.addProperty("url", url);
            server.addProperty("username", url.startsWith("turn") ? "videoid" : "");
            server.addProperty("password", url.startsWith("turn") ? token : "");
            servers.add(server);
        }
        return servers;
    }

    private static JsonObject error(String code) {
        JsonObject error = new JsonObject();
        error.addProperty("error", code);
        return error;
    }

    private static MockResponse json(int status, Object body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(GSON.toJson(body));
    }

    /** Arguments: port (0: any free one), token, "webrtc" for WebRTC calls (default: adhoc). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        String token = args.length > 1 ? args[1] : "Bearer video-token";
        boolean adhoc = args.length <= 2 || !args[2].equals("webrtc");
        VideoIdServer server = new VideoIdServer(token, adhoc, 30000, 0).start(port);
        System.out.println("Video-ID server stand-in at " + server.url() + " (token \"" + token + "\", "
                + (adhoc ? "adhoc" : "WebRTC") + "); STOMP at " + server.url().replaceFirst("http", "ws") + "videoid_stream");
    }

    static JsonObject parse(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }
}
