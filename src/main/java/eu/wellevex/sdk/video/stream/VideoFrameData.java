/*
 * Holds one captured frame with its raw bytes, size, rotation flag, requested JPEG quality, frame
 * type and pixel format, for the senders to encode. Lombok generates the getters, a setter for
 * frameType only, and equals and hashCode over all fields.
 */
package eu.wellevex.sdk.video.stream;

import eu.wellevex.sdk.video.contract.control.FrameType;

import java.util.Arrays;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@EqualsAndHashCode
public class VideoFrameData {
    @Getter
    private int frameId;
    @Getter
    private byte[] data;
    @Getter
    private boolean rotated;
    @Getter
    private int width;
    @Getter
    private int height;
    @Getter
    private int quality;
    @Getter @Setter
    private FrameType frameType;
    @Getter
    private ImageFormat format;

    public VideoFrameData(int frameId, byte[] data, boolean rotated, int width, int height, int quality, FrameType frameType, ImageFormat format) {
        this.frameId = frameId;
        this.data = data;
        this.rotated = rotated;
        this.width = width;
        this.height = height;
        this.quality = quality;
        this.frameType = frameType;
        this.format = format;
    }

    @Override
    public String toString() {
        // Prints every data byte, so the string grows with the frame size.
        return "Frame(id=" + getFrameId() + ", data=" + Arrays.toString(getData()) + ", rotated=" + isRotated()
                + ", width=" + getWidth() + ", height=" + getHeight() + ", quality=" + getQuality()
                + ", frameType=" + getFrameType() + ", format=" + getFormat() + ")";
    }

    /**
     * YUV frames are treated as NV21 bytes by encodeFrame; JPEG frames are already compressed
     * bytes.
     */
    public enum ImageFormat {
        YUV, JPEG
    }
}
