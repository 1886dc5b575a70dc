/*
 * Runs as a consumer thread that takes captured frames from a shared blocking queue and passes
 * each to the subclass's processFrame, which in both subclasses encodes it with encodeFrame and
 * sends it through the VideoStreamClient. Subclasses supply the JPEG quality through
 * computeQuality and their cleanup through release, which run calls once the thread is
 * interrupted. YUV frames are encoded as NV21 JPEGs, while JPEG frames are decoded, scaled to the
 * target width and re-encoded.
 */
package eu.wellevex.sdk.video.stream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import eu.wellevex.sdk.video.network.VideoStreamClient;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.BlockingQueue;

public abstract class FrameSender implements Runnable {
    private static final String logTag = "eu.wellevex.sdk.video.b.b";

    final VideoStreamClient client;
    private final BlockingQueue<VideoFrameData> queue;

    FrameSender(VideoStreamClient client, BlockingQueue<VideoFrameData> captureQueue) {
        this.client = client;
        this.queue = captureQueue;
    }

    /**
     * Decodes JPEG bytes, scales to the requested width, optionally rotates, and re-encodes at the
     * given quality; returns null when the bytes cannot be decoded.
     */
    private byte[] compressBitmap(byte[] imageBytes, int width, int quality, boolean rotate) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        if (bitmap == null) {
            Log.w(logTag, "Unable to decode image with bytes: " + imageBytes.length);
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (rotate) {
            Matrix matrix = new Matrix();

            int bitmapWidth = bitmap.getWidth();

            // Scaling is uniform, so a 640-wide bitmap with width 320 gives ratio 0.5 on both
            // axes.
            if (bitmapWidth != width) {
                float ratio = (float) width / bitmapWidth;
                matrix.postScale(ratio, ratio);
            }

            // The rotation shares the matrix with the scaling, so the output's width is the scaled
            // height.
            matrix.postRotate(270);

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);

            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        } else {
            int bitmapWidth = bitmap.getWidth();
            if (bitmapWidth == width) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            } else {
                int bitmapHeight = bitmap.getHeight();

                // Keeps the aspect ratio: 1280x720 scaled to width 640 gives height 360.
                int newHeight = (int) ((float) bitmapHeight * width / bitmapWidth);

                // An odd height is rounded up to even, so 361 becomes 362.
                if (newHeight % 2 != 0) newHeight++;

                bitmap = Bitmap.createScaledBitmap(bitmap, width,
                        newHeight, false);

                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            }
        }

        return baos.toByteArray();
    }

    protected abstract void release();

    protected abstract void processFrame(VideoFrameData frame);

    protected abstract int computeQuality(VideoFrameData frame);

    byte[] encodeFrame(VideoFrameData frame) {
        if (frame.getFormat() == VideoFrameData.ImageFormat.YUV) {
            YuvImage yuvImage = new YuvImage(frame.getData(), ImageFormat.NV21, frame.getWidth(),
                    frame.getHeight(), null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();


            // Rotated YUV frames are first encoded at quality 100 so the rotation can be done on a
            // bitmap, and the computed quality is applied in the second encoding.
            if (frame.isRotated()) {
                yuvImage.compressToJpeg(new Rect(0, 0, frame.getWidth(), frame.getHeight()), 100,
                        baos);
                return compressBitmap(baos.toByteArray(), frame.getWidth(), computeQuality(frame),
                        true);
            }

            yuvImage.compressToJpeg(new Rect(0, 0, frame.getWidth(), frame.getHeight()),
                    computeQuality(frame), baos);
            return baos.toByteArray();
        } else {
            // JPEG input is always decoded and re-encoded, even when the width matches and no
            // rotation is asked for.
            return compressBitmap(frame.getData(), frame.getWidth(), computeQuality(frame),
                    frame.isRotated());
        }
    }

    @Override
    public void run() {
        while (!Thread.interrupted()) {
            try {
                VideoFrameData frame = queue.take();
                if (frame == null) {
                    return;
                }
                processFrame(frame);
            } catch (InterruptedException e) {
                Log.d(logTag, "Waiting for queue interrupted");
                release();
                return;
            }
        }
        // Interrupted outside take(), for example while processFrame ran.
        release();
    }
}
