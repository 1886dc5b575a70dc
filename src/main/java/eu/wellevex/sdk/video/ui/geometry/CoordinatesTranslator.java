/*
 * Maps the four corners of a quad from frame pixel coordinates into a container's coordinates,
 * scaling uniformly and then adding a centring offset. Each point is scaled and shifted by one
 * shared Translation, and the results are truncated to whole pixels.
 */
package eu.wellevex.sdk.video.ui.geometry;

import eu.wellevex.sdk.video.contract.dto.domain.Point;
import eu.wellevex.sdk.video.contract.dto.domain.Quad;
import eu.wellevex.sdk.video.contract.dto.domain.Size;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

public class CoordinatesTranslator {

	private static Point transformPoint(Point point, Translation translation) {
		// The casts truncate toward zero, so 12.9 becomes 12 and -0.5 becomes 0.
		return new Point((int) (point.getX() * translation.getRatio() + translation.getOffsetX()),
					(int) (point.getY() * translation.getRatio() + translation.getOffsetY()));
	}

	private static Quad transformQuad(Quad quad, int containerWidth, int containerHeight, Size frameSize, Orientation orientation) {
		Translation translation = new Translation(containerWidth, containerHeight, frameSize, orientation);
		return new Quad(
				transformPoint(quad.getP1(), translation),
				transformPoint(quad.getP2(), translation),
				transformPoint(quad.getP3(), translation),
				transformPoint(quad.getP4(), translation));
	}

	/**
	 * The frame of frameSize is fitted into the container of containerSize.
	 */
	public static Quad transformQuad(Quad src, Size containerSize, Size frameSize, Orientation orientation) {
		return transformQuad(src, containerSize.getWidth(), containerSize.getHeight(), frameSize, orientation);
	}

	public enum Orientation {
		LANDSCAPE,
		PORTRAIT
	}

	/**
	 * Scale and offsets that fit a frame of the given size into the container,
	 * with the centring offset placed on the axis chosen by the orientation.
	 */
	@Getter
	@EqualsAndHashCode(callSuper = false)
	@ToString
	private static final class Translation {
		private final float ratio;
		private final float offsetX;
		private final float offsetY;

		Translation(int containerWidth, int containerHeight, Size size, Orientation orientation) {
			float sizeRatio = (float) size.getWidth() / (float) size.getHeight();
			float containerRatio = (float) containerWidth / (float) containerHeight;
			float horizontalOffset = 0f;
			float verticalOffset = 0f;
			// A container relatively wider than the frame scales by width, so the frame's height
			// overflows and the offset is negative. Example: container 1920x1080, frame 640x480,
			// LANDSCAPE: ratio is 1920/640 = 3, and the vertical offset is (1080 - 1440)/2 = -180,
			// so frame point (320,240) maps to (960,540), the container centre. In PORTRAIT, the
			// same -180 moves to the x offset instead.
			if (containerRatio > sizeRatio) {
				this.ratio = (float) containerWidth / (float) size.getWidth();
				verticalOffset = ((float) containerHeight - ratio * (float) size.getHeight()) / 2f;
				if (orientation != Orientation.LANDSCAPE) {
					horizontalOffset = verticalOffset;
					verticalOffset = 0f;
				}
			} else {
				this.ratio = (float) containerHeight / (float) size.getHeight();
				horizontalOffset = ((float) containerWidth - ratio * (float) size.getWidth()) / 2f;
				if (orientation != Orientation.LANDSCAPE) {
					verticalOffset = horizontalOffset;
					horizontalOffset = 0f;
				}
			}
			this.offsetX = horizontalOffset;
			this.offsetY = verticalOffset;
		}
	}
}
