// Stand-in for WebRTC's org.webrtc.VideoSource (Google WebRTC is native and not served): passes the
// frames its capturer delivers on to the tracks made from it.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();

    private final CapturerObserver capturerObserver = frame -> {
        for (VideoTrack track : tracks) {
            track.deliver(frame);
        }
    };

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
        tracks.clear();
    }
}
