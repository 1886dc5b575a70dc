package eu.wellevex.sdk.video.capture;

import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.View;

import eu.wellevex.sdk.video.camera.CameraController;
import eu.wellevex.sdk.video.camera.CameraController.CameraFacing;
import eu.wellevex.sdk.video.camera.CameraController.CameraInfo;
import eu.wellevex.sdk.video.contract.dto.domain.Quad;
import eu.wellevex.sdk.video.contract.dto.domain.Size;
import eu.wellevex.sdk.video.contract.dto.stomp.event.ScanFrameRequested;

import java.util.List;

import org.webrtc.CameraEnumerator;
import org.webrtc.CustomCamera1Capturer;
import org.webrtc.CustomCamera1Enumerator;
import org.webrtc.EglBase;
import org.webrtc.IProcessImage;
import org.webrtc.ITakeSnapshot;
import org.webrtc.Logging;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;

/**
 * Holds the renderer, EGL context, proxy sink, camera capturer and snapshotter shared by capture
 * modes. Subclasses provide the lifecycle and the frame ids.
 */
public abstract class CameraCaptureBase implements FrameIdSource {

    private final static String TAG = "eu.wellevex.sdk.video.i.d";

    /** Renderer for local video */
     protected SurfaceViewRenderer renderer;
    /** EGL context used for rendering */
     protected EglBase eglBase;
    /** Size to put all obtained frames in */
     protected Size size;
     protected ProxyVideoSink proxy = new ProxyVideoSink();
     protected CustomCamera1Capturer capturer = null;
     protected ITakeSnapshot snapshotter = null;
     protected final List<VideoSink> sinks;
     protected final CameraInfo config;
     protected final CameraInfo backCameraInfo;

    private float scaleX;
    private float scaleY;

    /**
     * The scale factors map coordinates given in video-size space onto the back camera's preview
     * size, whatever facing config asks for. For example, a 1280x720 preview with a 640x360 video
     * gives 2.0 on both axes. Without back camera info they stay 1:1.
     */
    protected CameraCaptureBase(List<VideoSink> sinks, CameraInfo config) {
        this.sinks = sinks;
        this.config = config;

        // Always back camera input multiplier
        this.backCameraInfo = CameraController.getCameraInfo(CameraFacing.BACK);
        // Video multiplier
        if (backCameraInfo != null && backCameraInfo.getPreviewSize() != null) {
            scaleX = (float) backCameraInfo.getPreviewSize().width / (float)config.getOutputSize().getWidth();
            scaleY = (float) backCameraInfo.getPreviewSize().height / (float)config.getOutputSize().getHeight();
        } else {
            scaleX = 1;
            scaleY = 1;
        }
    }

    /**
     * Maps the quad into the camera focus-area space of -1000..1000 on each axis. Only P1
     * (top-left) and P3 (bottom-right) are read, so the quad is treated as an axis-aligned box.
     * With scaleX 2 and width 1280, x = 320 gives 320*2*2000/1280 - 1000 = 0, the centre. Returns
     * null for a null quad, and for a box that is out of range or empty.
     */
    private Rect focusRect(Quad quad, int width, int height) {
        if (quad == null) {
            return null;
        }

        float pleft = quad.getP1().getX();
        float ptop = quad.getP1().getY();
        float pright = quad.getP3().getX();
        float pbottom = quad.getP3().getY();

        // Converting coordinates
        int left = (int)(pleft * scaleX * 2000 / width) - 1000;
        int top = (int)(ptop * scaleY * 2000 / height) - 1000;
        int right = (int)(pright * scaleX * 2000 / width) - 1000;
        int bottom = (int)(pbottom * scaleY * 2000 / height) - 1000;

        // Check coordinates
        if (left < - 1000 || top < - 1000 || right > 1000 || bottom > 1000 ||
            left >= right || top >= bottom) {
            Log.w(TAG, "focusArea: coordinates not valid: " + quad);
            return null;
        }

        Log.w(TAG, "focusArea: coordinates " + left + ", " + top + ", " + right + ", " + bottom);

        return new Rect(left, top, right, bottom);
    }

    private VideoCapturer createFacingCapturer(CameraEnumerator enumerator) {
        Logging.d(TAG, "Looking for " + config.getSide() + " camera.");

        return findFacingCapturer(enumerator, config.getSide());
    }

    /**
     * Returns the first device that matches the requested facing, or null if none does. The loop
     * stops as soon as a capturer has been created.
     */
    private VideoCapturer findFacingCapturer(CameraEnumerator enumerator, CameraFacing cameraFacing) {
        VideoCapturer videoCapturer = null;
        String[] deviceNames = enumerator.getDeviceNames();
        int nextCameraId = 0;
        for (int i = nextCameraId; videoCapturer == null && i < deviceNames.length; i++) {
            if (enumerator.isFrontFacing(deviceNames[i]) && cameraFacing == CameraFacing.FRONT) {
                videoCapturer = enumerator.createCapturer(deviceNames[i], null);
            } else {
                if (enumerator.isBackFacing(deviceNames[i]) && cameraFacing == CameraFacing.BACK) {
                    videoCapturer = enumerator.createCapturer(deviceNames[i], null);
                }
            }
        }
        return videoCapturer;
    }

    /**
     * Null when no camera with the configured facing exists. Callers must handle that.
     */
    protected VideoCapturer createCamera1Capturer(IProcessImage imageProcessor) {
        Logging.d(TAG, "Creating capturer using camera1 API.");
        VideoCapturer videoCapturer = createFacingCapturer(
                new CustomCamera1Enumerator(false, imageProcessor));

        if (videoCapturer == null) {
            return null;
        }

        return videoCapturer;
    }

    /**
     * Method for setting the focus area of the camera.
     *
     * @param focusArea       Quad which defines where to focus on the captured image.
     * @param rotatedToPortrait Boolean to indicate if the focusArea is in rotated portrait coordinates.
     *
     */
    public void setFocusArea(Quad focusArea, boolean rotatedToPortrait) {
        // Requires capturer to be non-null. The back camera preview size is used even when the
        // front camera is configured; without back camera info, the configured camera's is used.
        Camera.Size captureSize = backCameraInfo != null && backCameraInfo.getPreviewSize() != null ? backCameraInfo.getPreviewSize() : config.getPreviewSize();
        Rect rect;
        if (!rotatedToPortrait) {
            rect = focusRect(focusArea, captureSize.width, captureSize.height);
        } else {
            // Portrait coordinates have their axes transposed relative to the sensor, so width and
            // height are swapped. A null rect is passed on as it is.
            rect = focusRect(focusArea, captureSize.height, captureSize.width);
        }

        this.capturer.focusArea(rect);
    }

    /**
     * Takes a picture.
     * @param scan Parameters of the picture
     * @param frameScaled Specifies if the frame to be send will be a scaled one
     */
    public void takePicture(ScanFrameRequested scan, boolean frameScaled, boolean mirror) {
        //Calculate height based on video proportion
        float proportion = (float)config.getPreviewSize().width / scan.getWidth();
        // The height keeps the preview aspect at the requested width. For example, a 1280x720
        // preview and scan width 320 give proportion 4 and height 180.
        int height = (int) (config.getPreviewSize().height / proportion);

        //Width and height need to be divisible by 2
        height = height % 2 == 0 ? height: ++height;

        //Take snapshot
        if (!frameScaled) {
            // The unscaled path goes through the snapshotter. The scaled path goes through the
            // capturer and takes a fresh frame id.
            snapshotter.takeSnapshot(scan.getWidth(), height, scan.getQuality(), mirror);
        } else {
            capturer.takePicture(this.nextId(), scan.getWidth(), height, scan.getQuality(), mirror);
        }
    }

    /**
     * Switches the camera.
     * @param onSwitchDone Callback to call once is done
     */
    public abstract void switchCamera(Runnable onSwitchDone);

    /**
     * Pauses the capture.
     */
    public abstract void pause();

    /**
     * Set whether preview is visible or not.
     * @param visible Show/hide preview
     */
    public void setPreviewVisible(boolean visible) {
        // INVISIBLE keeps the view's layout space, unlike GONE.
        renderer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Resumes the capture.
     */
    public abstract void resume();

    /**
     * Releases the capture resources.
     */
    public abstract void release();

    /**
     * Gets the object which is to be used for rendering.
     * @return The SurfaceViewRenderer used by this Camera Capturer.
     */
    public SurfaceViewRenderer getRenderer() {
        return this.renderer;
    }

    /**
     * Gets the EGL context.
     * @return The EglBase object being used by this Camera Capturer.
     */
    public EglBase getEglBase() {
        return this.eglBase;
    }

    /**
     * Gets the Size object representing the dimensions of the frame which will be obtained
     * from the camera.
     * @return A Size object representing the capture dimensions of this Camera Capturer.
     */
    public Size getSize() {
        return this.size;

    }
}
