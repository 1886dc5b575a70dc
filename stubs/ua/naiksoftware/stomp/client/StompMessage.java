// Stand-in for the STOMP-over-WebSocket client for Android (ua.naiksoftware StompProtocolAndroid, served
// nowhere reachable here): one STOMP 1.1 frame, written and read as text (command, headers, body, NUL).
package ua.naiksoftware.stomp.client;

import java.util.ArrayList;
import java.util.List;

import ua.naiksoftware.stomp.StompHeader;

public class StompMessage {
    private final String stompCommand;
    private final List<StompHeader> headers;
    private final String payload;

    public StompMessage(String stompCommand, List<StompHeader> headers, String payload) {
        this.stompCommand = stompCommand;
        this.headers = headers;
        this.payload = payload;
    }

    public String getStompCommand() {
        return stompCommand;
    }

    public String getPayload() {
        return payload;
    }

    public String findHeader(String key) {
        for (StompHeader header : headers) {
            if (header.getKey().equals(key)) {
                return header.getValue();
            }
        }
        return null;
    }

    public String compile() {
        StringBuilder frame = new StringBuilder(stompCommand).append('\n');
        for (StompHeader header : headers) {
            frame.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        return frame.append('\n').append(payload == null ? "" : payload).append('\0').toString();
    }

    /** Null for a heart-beat (a bare end of line). */
    public static StompMessage from(String data) {
        String frame = data.replace("\r\n", "\n").replaceFirst("^\n+", "");
        if (frame.isEmpty()) {
            return null;
        }
        int bodyStart = frame.indexOf("\n\n");
        String head = bodyStart < 0 ? frame : frame.substring(0, bodyStart);
        String body = bodyStart < 0 ? "" : frame.substring(bodyStart + 2);
        int end = body.indexOf('\0');
        String[] lines = head.split("\n");
        List<StompHeader> headers = new ArrayList<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.add(new StompHeader(lines[i].substring(0, colon), lines[i].substring(colon + 1)));
            }
        }
        return new StompMessage(lines[0].replace("\0", ""), headers, end < 0 ? body : body.substring(0, end));
    }
}
