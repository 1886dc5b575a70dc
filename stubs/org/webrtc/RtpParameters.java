// Stand-in for WebRTC's org.webrtc.RtpParameters (Google WebRTC is native and not served): the encodings of a sender.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public static class Encoding {
        public Integer maxBitrateBps;
    }

    public final List<Encoding> encodings = new ArrayList<>();
}
