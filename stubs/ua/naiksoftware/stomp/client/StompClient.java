// Stand-in for the STOMP-over-WebSocket client for Android (ua.naiksoftware StompProtocolAndroid, served
// nowhere reachable here), over OkHttp's WebSocket: CONNECT with the caller's headers, SUBSCRIBE per topic,
// SEND, DISCONNECT. A SEND made while its caller holds the lock given to setReceiptLock asks for a receipt;
// when the server's RECEIPT comes, the lock is notified, which wakes the sender waiting on it.
package ua.naiksoftware.stomp.client;

import android.util.Log;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import ua.naiksoftware.stomp.LifecycleEvent;
import ua.naiksoftware.stomp.StompHeader;

public class StompClient {
    private static final String TAG = "StompClient";

    private final String uri;
    private final OkHttpClient okHttpClient;
    private final Subject<LifecycleEvent> lifecycle = PublishSubject.<LifecycleEvent>create().toSerialized();
    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    private final AtomicInteger receipts = new AtomicInteger();
    private volatile WebSocket webSocket;
    private volatile boolean connected;
    private volatile Object receiptLock;

    private static class Subscription {
        final String destination;
        final FlowableEmitter<StompMessage> emitter;

        Subscription(String destination, FlowableEmitter<StompMessage> emitter) {
            this.destination = destination;
            this.emitter = emitter;
        }
    }

    public StompClient(String uri, OkHttpClient okHttpClient) {
        this.uri = uri;
        this.okHttpClient = okHttpClient;
    }

    public void connect(List<StompHeader> headers) {
        List<StompHeader> connectHeaders = new ArrayList<>();
        connectHeaders.add(new StompHeader("accept-version", "1.1,1.0"));
        connectHeaders.addAll(headers);
        webSocket = okHttpClient.newWebSocket(new Request.Builder().url(uri).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                socket.send(new StompMessage("CONNECT", connectHeaders, null).compile());
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                handleFrame(StompMessage.from(text));
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                closed();
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.ERROR, new Exception(t)));
                closed();
            }
        });
    }

    private void handleFrame(StompMessage frame) {
        if (frame == null) {
            return;
        }
        switch (frame.getStompCommand()) {
            case "CONNECTED":
                connected = true;
                lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.OPENED, null));
                break;
            case "MESSAGE":
                for (Subscription subscription : subscriptions.values()) {
                    if (subscription.destination.equals(frame.findHeader("destination"))) {
                        subscription.emitter.onNext(frame);
                    }
                }
                break;
            case "RECEIPT":
                Object lock = receiptLock;
                if (lock != null) {
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
                break;
            case "ERROR":
                lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.ERROR, new Exception(frame.findHeader("message"))));
                break;
            default:
                Log.w(TAG, "Unknown frame: " + frame.getStompCommand());
        }
    }

    private synchronized void closed() {
        if (webSocket != null) {
            webSocket = null;
            connected = false;
            lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.CLOSED, null));
        }
    }

    public Flowable<LifecycleEvent> lifecycle() {
        return lifecycle.toFlowable(BackpressureStrategy.BUFFER);
    }

    /** Subscribes on the server while the returned stream is subscribed to. */
    public Flowable<StompMessage> topic(String destination) {
        // Each subscriber to this stream sends its own SUBSCRIBE with a new random id. The public
        // library instead shares one server subscription per destination among all of its
        // subscribers.
        return Flowable.create(emitter -> {
            String id = UUID.randomUUID().toString();
            subscriptions.put(id, new Subscription(destination, emitter));
            emitter.setCancellable(() -> {
                subscriptions.remove(id);
                sendFrame("UNSUBSCRIBE", null, new StompHeader("id", id));
            });
            if (!sendFrame("SUBSCRIBE", null, new StompHeader("id", id), new StompHeader("destination", destination), new StompHeader("ack", "auto"))) {
                emitter.onError(new IllegalStateException("Not connected"));
            }
        }, BackpressureStrategy.BUFFER);
    }

    public Completable send(String destination, String data) {
        Object lock = receiptLock;
        // Whether the frame asks for a receipt depends on whether the caller holds the receipt
        // lock when send is called, not when the Completable runs. The public library's
        // send(destination, data) sends only a destination header, and it has no setReceiptLock.
        boolean awaited = lock != null && Thread.holdsLock(lock);
        return Completable.fromAction(() -> {
            StompHeader[] headers = {new StompHeader("destination", destination), new StompHeader("receipt", String.valueOf(receipts.incrementAndGet()))};
            if (!sendFrame("SEND", data, awaited ? headers : new StompHeader[]{headers[0]})) {
                throw new IllegalStateException("Not connected");
            }
        });
    }

    private boolean sendFrame(String command, String body, StompHeader... headers) {
        WebSocket socket = webSocket;
        return connected && socket != null && socket.send(new StompMessage(command, Arrays.asList(headers), body).compile());
    }

    /** lock: notified each time the server confirms, with a RECEIPT, a frame sent while holding it. */
    public void setReceiptLock(Object lock) {
        this.receiptLock = lock;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        WebSocket socket = webSocket;
        if (socket != null) {
            sendFrame("DISCONNECT", null);
            socket.close(1000, null);
            closed();
        }
    }
}
