// Stand-in for WebRTC's org.webrtc.SurfaceViewRenderer (Google WebRTC is native and not served): a
// SurfaceView that draws nothing; it reports the first frame and each new frame size, as the real one does.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents events;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.events = rendererEvents;
        this.firstFrameRendered = false;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void setMirror(boolean mirror) {
    }

    public synchronized void release() {
        events = null;
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (events == null) {
            return;
        }
        if (frame.getRotatedWidth() != frameWidth || frame.getRotatedHeight() != frameHeight) {
            frameWidth = frame.getRotatedWidth();
            frameHeight = frame.getRotatedHeight();
            // Nothing is drawn; this renderer reports the rotated size with rotation 0, where
            // WebRTC reports the buffer size and the frame's rotation.
            events.onFrameResolutionChanged(frameWidth, frameHeight, 0);
        }
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            events.onFirstFrameRendered();
        }
    }
}
