// Stand-in for the STOMP-over-WebSocket client for Android (ua.naiksoftware StompProtocolAndroid, served
// nowhere reachable here): makes a client for a ws:// address; every provider runs over OkHttp's WebSocket.
package ua.naiksoftware.stomp;

import okhttp3.OkHttpClient;

import ua.naiksoftware.stomp.client.StompClient;

public class Stomp {
    public enum ConnectionProvider { JWS }

    public static StompClient over(ConnectionProvider provider, String uri) {
        return new StompClient(uri, new OkHttpClient());
    }
}
