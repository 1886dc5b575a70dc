/*
 * Forwards each frame to a replaceable target sink and drops frames while no target is set.
 * setTarget and onFrame lock the same instance, so a swap never interleaves with a delivery, and
 * once setTarget(null) returns no later frame reaches the old target. Equality and hash follow the
 * current target.
 */
package eu.wellevex.sdk.video.capture;

import org.webrtc.Logging;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * ProxyVideoSink is a VideoSink that forwards received video frames to a target VideoSink.
 * It allows for dynamically changing the target VideoSink during the lifecycle of the ProxyVideoSink.
 */
public class ProxyVideoSink implements VideoSink {

    private final static String TAG = "eu.wellevex.sdk.video.i.c";

    private VideoSink target;

    public VideoSink getTarget() {
        return this.target;
    }

    public synchronized void setTarget(VideoSink target) {
        this.target = target;
    }

    protected boolean canEqual(Object other) {
        return other instanceof ProxyVideoSink;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ProxyVideoSink)) {
            return false;
        }
        ProxyVideoSink other = (ProxyVideoSink) o;
        // Lets a subclass that overrides canEqual refuse equality with a plain proxy, which keeps
        // equals symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        VideoSink thisTarget = getTarget();
        VideoSink otherTarget = other.getTarget();
        if (thisTarget == null ? otherTarget != null : !thisTarget.equals(otherTarget)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        VideoSink currentTarget = getTarget();
        // No target hashes to 59 + 43 = 102, and the value changes whenever the target does.
        return 59 + (currentTarget == null ? 43 : currentTarget.hashCode());
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (this.target == null) {
            Logging.d(TAG, "Dropping frame in proxy because target is null.");
            return;
        }
        this.target.onFrame(frame);
    }

    @Override
    public String toString() {
        return "ProxyVideoSink(target=" + getTarget() + ")";
    }
}
