// Stand-in for WebRTC's org.webrtc.SurfaceTextureHelper (Google WebRTC is native and not served): no
// texture is used, since the stand-in camera hands out Bitmaps.
package org.webrtc;

public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
