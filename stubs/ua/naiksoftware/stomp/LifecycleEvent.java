// Stand-in for the STOMP-over-WebSocket client for Android (ua.naiksoftware StompProtocolAndroid, served
// nowhere reachable here): a change of the connection's state.
package ua.naiksoftware.stomp;

public class LifecycleEvent {
    public enum Type { OPENED, CLOSED, ERROR }

    private final Type type;
    private final Exception exception;

    public LifecycleEvent(Type type, Exception exception) {
        this.type = type;
        this.exception = exception;
    }

    public Type getType() {
        return type;
    }

    public Exception getException() {
        return exception;
    }
}
