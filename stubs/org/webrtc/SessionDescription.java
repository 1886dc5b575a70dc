// Stand-in for WebRTC's org.webrtc.SessionDescription (Google WebRTC is native and not served).
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, PRANSWER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
