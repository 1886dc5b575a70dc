// Stand-in for the STOMP-over-WebSocket client for Android (ua.naiksoftware StompProtocolAndroid, served
// nowhere reachable here): one frame header.
package ua.naiksoftware.stomp;

public class StompHeader {
    private final String key;
    private final String value;

    public StompHeader(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
