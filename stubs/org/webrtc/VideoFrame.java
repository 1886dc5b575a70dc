// Stand-in for WebRTC's org.webrtc.VideoFrame (Google WebRTC is native and not served): one camera
// picture, held as a Bitmap, that can be handed on as a scaled JPEG.
package org.webrtc;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

public class VideoFrame {
    private final Bitmap bitmap;
    private final long timestampNs;

    public VideoFrame(Bitmap bitmap, long timestampNs) {
        this.bitmap = bitmap;
        this.timestampNs = timestampNs;
    }

    public int getRotatedWidth() {
        return bitmap.getWidth();
    }

    public int getRotatedHeight() {
        return bitmap.getHeight();
    }

    public long getTimestampNs() {
        return timestampNs;
    }

    /** The picture scaled to width x height, mirrored if asked, as JPEG of the given quality. */
    public byte[] toJpeg(int width, int height, int quality, boolean mirror) {
        Matrix matrix = new Matrix();
        matrix.postScale((mirror ? -1f : 1f) * width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }
}
