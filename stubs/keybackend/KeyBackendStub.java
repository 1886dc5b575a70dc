/*
 * Stand-in of the key backend, which can't be had here: a small working server on a loopback
 * port (JDK HttpServer) that answers every endpoint of the SDK's ApiServices from memory. It checks
 * the signature headers the SDK computes (apiKey, authentication or session key, method, url, body
 * and timestamp, SHA-512) and the timestamp's delay, and refuses bad ones in its reply's envelope.
 * Other stand-ins read what it issued: virtualKeys(keyId) gives a key's virtual keys. The RTC time
 * of GET time is the server's clock encrypted for the vehicle and its box's random (VehicleStub).
 * Run alone: java keybackend.KeyBackendStub [port] [accessDeviceToken ...]
 */
package keybackend;

import com.callebex.sdk.core.tool.HashingTool;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import vehicle.VehicleStub;

/**
 * Keeps every vehicle, key, access device, session and report in maps guarded by the instance's
 * monitor, which both the setup methods and each HTTP exchange take, so tests may seed data while
 * the server runs; one counter numbers devices, vehicles and keys alike. Seed in order:
 * addAccessDevice and addVehicle before addKey, whose key then needs /key/enable before it has
 * virtual keys. A call to /authenticate/ is checked against the authentication key and opens a
 * session whose random key signs later calls; each other call is matched against the open sessions
 * to find its device. Every reply sent carries HTTP status 200, so callers read the outcome from
 * serverError.error.
 */
public final class KeyBackendStub {

    // The SDK's ApiCode numbers
    static final int NO_ERROR = 0;
    static final int ACCESS_DENIED = 1;
    static final int ERROR_INVALID_AUTH_API_KEY = 2;
    static final int ERROR_INVALID_AUTH_TIME_DELAY = 3;
    static final int UNKNOWN_ERROR = 999;

    static final long MAX_DELAY_MS = 5 * 60 * 1000;
    static final int DEFAULT_TOKEN_NBR = 5;
    static final Gson GSON = new Gson();

    /**
     * A virtual key issued for a key: the tokens the vehicle checks an action against.
     */
    public static final class VirtualKey {
        public String tokenPart1;
        public String tokenPart2;
        public String bluetoothName;
        public String bluetoothMacAddress;
        public int index;
        public String random;
        public String t2;
    }

    /**
     * Vehicles and keys go out as Gson writes their fields.
     */
    static final class Vehicle {
        long id;
        String extId;
        String vin;
        String brand;
        String model;
        String plate;
        String bluetoothName;
        String bluetoothMacAddress;
        boolean enabled = true;
    }

    static final class Key {
        long id;
        long accessDevice;
        String extId;
        Vehicle vehicle;
        String beginDate;
        String endDate;
        boolean enabled;
        boolean ended;
        Integer tokenNbr;
        Boolean singleShotSecurity;
        String security;
        int nextIndex;
        final List<VirtualKey> virtualKeys = new ArrayList<>();
    }

    private final String appId;
    private final String apiKey;
    private final String authenticationKey;
    private final Map<String, Long> accessDevices = new HashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<Long, Vehicle> vehicles = new LinkedHashMap<>();
    private final Map<Long, Key> keys = new LinkedHashMap<>();
    private final Map<Long, List<JsonObject>> syntheses = new HashMap<>();
    private final List<JsonObject> logActions = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1;
    private HttpServer server;

    /**
     * The one app this backend knows, with the credentials it signs with.
     */
    public KeyBackendStub(String appId, String apiKey, String authenticationKey) {
        this.appId = appId;
        this.apiKey = apiKey;
        this.authenticationKey = authenticationKey;
    }

    /**
     * Starts on a loopback port (0: any free one) and returns the base url for "callebex.url".
     */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized long addAccessDevice(String deviceToken) {
        accessDevices.put(deviceToken, nextId);
        return nextId++;
    }

    public synchronized long addVehicle(String vin, String brand, String model, String plate,
                                        String bluetoothName, String bluetoothMacAddress) {
        Vehicle vehicle = new Vehicle();
        vehicle.id = nextId++;
        vehicle.extId = vin;
        vehicle.vin = vin;
        vehicle.brand = brand;
        vehicle.model = model;
        vehicle.plate = plate;
        vehicle.bluetoothName = bluetoothName;
        vehicle.bluetoothMacAddress = bluetoothMacAddress;
        vehicles.put(vehicle.id, vehicle);
        return vehicle.id;
    }

    /**
     * A key on the vehicle for the access device, not yet enabled.
     */
    public synchronized long addKey(String deviceToken, long vehicleId) {
        Key key = new Key();
        key.id = nextId++;
        key.accessDevice = accessDevices.get(deviceToken);
        key.vehicle = vehicles.get(vehicleId);
        key.beginDate = Instant.now().toString();
        keys.put(key.id, key);
        return key.id;
    }

    public synchronized List<VirtualKey> virtualKeys(long keyId) {
        return new ArrayList<>(keys.get(keyId).virtualKeys);
    }

    public synchronized List<JsonObject> syntheses(long keyId) {
        return new ArrayList<>(syntheses.getOrDefault(keyId, new ArrayList<JsonObject>()));
    }

    public synchronized List<JsonObject> logActions() {
        return new ArrayList<>(logActions);
    }

    private void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int n; (n = in.read()) != -1; ) {
            bytes.write(n);
        }
        String body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        long now = System.currentTimeMillis();
        String reply;
        synchronized (this) {
            // The server time is the one reply without an envelope or a signature check
            reply = path.equals("/authenticate/time") ? Long.toString(now) : answer(exchange, path, body, now).toString();
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private JsonObject answer(HttpExchange exchange, String path, String body, long now) {
        String timestamp = exchange.getRequestHeaders().getFirst("auth-timestamp");
        String signature = exchange.getRequestHeaders().getFirst("auth-signature");
        String signed = exchange.getRequestMethod() + "+http://" + exchange.getRequestHeaders().getFirst("Host")
                + exchange.getRequestURI() + "+" + body + "+" + timestamp;
        if (!appId.equals(exchange.getRequestHeaders().getFirst("auth-appId")) || signature == null || timestamp == null) {
            return envelope(null, false, ERROR_INVALID_AUTH_API_KEY, "Unknown application", now);
        }
        if (Math.abs(Long.parseLong(timestamp) - now) > MAX_DELAY_MS) {
            return envelope(null, false, ERROR_INVALID_AUTH_TIME_DELAY, "Timestamp out of the allowed delay", now);
        }
        JsonObject request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        if (path.startsWith("/authenticate/")) {
            if (!signature.equals(sign(authenticationKey, signed))) {
                return envelope(null, false, ERROR_INVALID_AUTH_API_KEY, "Bad signature", now);
            }
            Long device = accessDevices.get(text(request, "deviceToken"));
            if (device == null) {
                return envelope(null, false, ACCESS_DENIED, "Unknown access device", now);
            }
            String sessionKey = hex(32);
            sessions.put(sessionKey, device);
            JsonObject accessDevice = new JsonObject();
            accessDevice.addProperty("id", device);
            JsonObject auth = new JsonObject();
            auth.addProperty("token", sessionKey);
            auth.add("accessDevice", accessDevice);
            return envelope(auth, true, NO_ERROR, "", now);
        }
        Long device = null;
        for (Map.Entry<String, Long> session : sessions.entrySet()) {
            if (signature.equals(sign(session.getKey(), signed))) {
                device = session.getValue();
            }
        }
        if (device == null) {
            return envelope(null, false, ERROR_INVALID_AUTH_API_KEY, "Bad signature", now);
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JsonObject result = new JsonObject();
        Key key;
        switch (path) {
            case "/key/create":
                key = new Key();
                key.vehicle = findVehicle(request);
                if (key.vehicle == null) {
                    return envelope(null, true, UNKNOWN_ERROR, "Unknown vehicle", now);
                }
                key.id = nextId++;
                key.accessDevice = device;
                key.beginDate = Instant.now().toString();
                keys.put(key.id, key);
                update(key, request);
                if (Boolean.TRUE.equals(bool(request, "enableNow"))) {
                    enable(key);
                }
                break;
            case "/key/update":
                key = findKey(device, number(request, "id"), text(request, "extId"));
                if (key != null) {
                    update(key, request);
                }
                break;
            case "/key/enable":
                key = findKey(device, number(request, "id"), text(request, "extId"));
                if (key != null && !key.ended) {
                    enable(key);
                }
                break;
            case "/key/restitute":
                key = findKey(device, number(request, "id"), text(request, "extId"));
                if (key != null) {
                    key.ended = true;
                    key.enabled = false;
                    key.endDate = Instant.now().toString();
                    key.virtualKeys.clear();
                }
                break;
            case "/key/generateToken":
                key = findKey(device, number(request, "id"), text(request, "extId"));
                if (key != null && key.enabled) {
                    Long tokenNbr = number(request, "tokenNbr");
                    issue(key, tokenNbr != null ? tokenNbr.intValue() : key.tokenNbr != null ? key.tokenNbr : DEFAULT_TOKEN_NBR);
                }
                break;
            case "/key":
                key = findKey(device, query.containsKey("id") ? Long.valueOf(query.get("id")) : null, query.get("extId"));
                break;
            case "/keys":
                JsonArray list = new JsonArray();
                for (Key each : keys.values()) {
                    if (each.accessDevice == device) {
                        list.add(GSON.toJsonTree(each));
                    }
                }
                result.add("keys", list);
                return envelope(result, true, NO_ERROR, "", now);
            case "/vehicle/list":
                int page = Integer.parseInt(query.getOrDefault("page", "0"));
                int size = Integer.parseInt(query.getOrDefault("size", "0"));
                List<Vehicle> all = new ArrayList<>(vehicles.values());
                int from = size > 0 ? Math.min(page * size, all.size()) : 0;
                int to = size > 0 ? Math.min(from + size, all.size()) : all.size();
                JsonArray vehicleList = new JsonArray();
                for (Vehicle vehicle : all.subList(from, to)) {
                    vehicleList.add(GSON.toJsonTree(vehicle));
                }
                // The vehicles that have an enabled key
                Set<Long> used = new LinkedHashSet<>();
                for (Key each : keys.values()) {
                    if (each.enabled) {
                        used.add(each.vehicle.id);
                    }
                }
                result.add("vehicleList", vehicleList);
                result.add("usedVehicleList", GSON.toJsonTree(used));
                return envelope(result, true, NO_ERROR, "", now);
            case "/time":
                if (!query.containsKey("vehicleId") || !vehicles.containsKey(Long.valueOf(query.get("vehicleId")))
                        || query.get("moduleRandom") == null) {
                    return envelope(null, true, UNKNOWN_ERROR, "Unknown vehicle", now);
                }
                result.addProperty("time", VehicleStub.encryptTime(vehicles.get(Long.valueOf(query.get("vehicleId"))).vin,
                        query.get("moduleRandom"), now / 1000));
                return envelope(result, true, NO_ERROR, "", now);
            case "/synthesis":
                key = findKey(device, number(request, "id"), null);
                if (key == null) {
                    return envelope(null, true, UNKNOWN_ERROR, "Unknown key", now);
                }
                List<JsonObject> stored = syntheses.computeIfAbsent(key.id, id -> new ArrayList<>());
                for (JsonElement synthesis : request.getAsJsonArray("syntheses")) {
                    stored.add(synthesis.getAsJsonObject());
                }
                return envelope(null, true, NO_ERROR, "", now);
            case "/report/log":
                for (JsonElement action : request.getAsJsonArray("actions")) {
                    logActions.add(action.getAsJsonObject());
                }
                return envelope(null, true, NO_ERROR, "", now);
            default:
                return envelope(null, true, UNKNOWN_ERROR, "Unknown endpoint " + path, now);
        }
        if (key == null) {
            return envelope(null, true, UNKNOWN_ERROR, "No such key", now);
        }
        result.add("key", GSON.toJsonTree(key));
        return envelope(result, true, NO_ERROR, "", now);
    }

    private String sign(String secret, String signed) {
        return HashingTool.toSha512(apiKey + "+" + secret + "+" + signed);
    }

    private Key findKey(long device, Long id, String extId) {
        for (Key key : keys.values()) {
            if (key.accessDevice == device && (id != null ? id == key.id : extId != null && extId.equals(key.extId))) {
                return key;
            }
        }
        return null;
    }

    private Vehicle findVehicle(JsonObject request) {
        Long id = number(request, "vehicleId");
        for (Vehicle vehicle : vehicles.values()) {
            if (id != null ? id == vehicle.id : vehicle.extId.equals(text(request, "vehicleExtId"))) {
                return vehicle;
            }
        }
        return null;
    }

    private void update(Key key, JsonObject request) {
        if (request.has("extId")) {
            key.extId = text(request, "extId");
        }
        if (request.has("beginDate")) {
            key.beginDate = text(request, "beginDate");
        }
        if (request.has("endDate")) {
            key.endDate = text(request, "endDate");
        }
        if (request.has("security")) {
            key.security = text(request, "security");
        }
        if (request.has("tokenNbr")) {
            key.tokenNbr = number(request, "tokenNbr").intValue();
        }
        if (request.has("singleShotSecurity")) {
            key.singleShotSecurity = bool(request, "singleShotSecurity");
        }
    }

    private void enable(Key key) {
        key.enabled = true;
        if (key.virtualKeys.isEmpty()) {
            issue(key, key.tokenNbr != null ? key.tokenNbr : DEFAULT_TOKEN_NBR);
        }
    }

    private void issue(Key key, int count) {
        for (int i = 0; i < count; i++) {
            VirtualKey virtualKey = new VirtualKey();
            virtualKey.tokenPart1 = hex(16);
            virtualKey.tokenPart2 = hex(16);
            virtualKey.bluetoothName = key.vehicle.bluetoothName;
            virtualKey.bluetoothMacAddress = key.vehicle.bluetoothMacAddress;
            virtualKey.index = key.nextIndex++;
            virtualKey.random = hex(8);
            virtualKey.t2 = hex(4);
            key.virtualKeys.add(virtualKey);
        }
    }

    private static JsonObject envelope(JsonObject result, boolean authenticated, int error, String message, long now) {
        JsonObject serverError = new JsonObject();
        serverError.addProperty("authenticated", authenticated);
        serverError.addProperty("disconnectDevice", false);
        serverError.addProperty("error", error);
        serverError.addProperty("message", message);
        JsonObject serverInformation = new JsonObject();
        serverInformation.addProperty("serverTime", now);
        JsonObject envelope = new JsonObject();
        envelope.add("result", result);
        envelope.add("serverError", serverError);
        envelope.add("serverInformation", serverInformation);
        return envelope;
    }

    private static String text(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Long number(JsonObject json, String name) {
        return text(json, name) == null ? null : Long.valueOf(text(json, name));
    }

    private static Boolean bool(JsonObject json, String name) {
        return text(json, name) == null ? null : Boolean.valueOf(text(json, name));
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private String hex(int byteCount) {
        byte[] bytes = new byte[byteCount];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Serves the app of src/main/AndroidManifest.xml's <meta-data>, with one vehicle and, for
     * each access device token given, a key on it.
     */
    public static void main(String[] args) throws IOException {
        KeyBackendStub backend = new KeyBackendStub("callebex-app", "callebex-api-key", "callebex-authentication-key");
        long vehicle = backend.addVehicle("VF1AAAAA555777999", "Demo", "City car", "AB-123-CD", "CALLEBEX-0001", "00:11:22:33:44:55");
        String url = backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Key backend stand-in on " + url + " (-Dcallebex.url=" + url + "), vehicle " + vehicle);
        for (int i = 1; i < args.length; i++) {
            backend.addAccessDevice(args[i]);
            System.out.println("Access device " + args[i] + ": key " + backend.addKey(args[i], vehicle));
        }
    }
}
