/*
 * Chooses preview, output and picture sizes for one front and one back camera through the
 * android.hardware.Camera API. init reads each camera's parameters into a static map keyed by
 * facing and checks autofocus. chooseResolutions then filters and orders both cameras' preview
 * sizes and walks the back list for a size the front camera can match. configure records the
 * chosen preview size, an output size scaled by computeSize and, for the back camera when photos
 * are allowed, a picture size with the same aspect ratio. Callers read the results through
 * getCameraInfo, and the checks here report failure by throwing CameraException.
 */
package eu.wellevex.sdk.video.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import eu.wellevex.sdk.video.contract.dto.domain.Size;
import eu.wellevex.sdk.video.error.CameraException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CameraController {

    /**
     * Filled by init, one entry per facing, so a later camera with the same facing replaces an
     * earlier one. It is null until init runs and is replaced on each init.
     */
    private static Map<CameraFacing, CameraInfo> cameras;

    /**
     * A candidate camera size with its width/height ratio and its distance from the target video
     * ratio, as built by filterResolutions; equality and hash cover all three fields.
     */
    static class CameraResolution {
        Camera.Size size;
        float aspectRatio;
        float aspectDiff;

        public Camera.Size getSize() {
            return size;
        }

        public float getAspectRatio() {
            return aspectRatio;
        }

        public float getAspectDiff() {
            return aspectDiff;
        }

        public CameraResolution() {
        }

        public CameraResolution(Camera.Size size, float aspectRatio, float aspectDiff) {
            this.size = size;
            this.aspectRatio = aspectRatio;
            this.aspectDiff = aspectDiff;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof CameraResolution)) return false;
            final CameraResolution other = (CameraResolution) o;
            if (!other.canEqual(this)) return false;
            final Object this$size = this.getSize();
            final Object other$size = other.getSize();
            if (this$size == null ? other$size != null : !this$size.equals(other$size)) return false;
            if (Float.compare(this.getAspectRatio(), other.getAspectRatio()) != 0) return false;
            if (Float.compare(this.getAspectDiff(), other.getAspectDiff()) != 0) return false;
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof eu.wellevex.sdk.video.camera.CameraController.CameraResolution;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $size = this.getSize();
            result = result * PRIME + ($size == null ? 43 : $size.hashCode());
            result = result * PRIME + Float.floatToIntBits(this.getAspectRatio());
            result = result * PRIME + Float.floatToIntBits(this.getAspectDiff());
            return result;
        }

        @Override
        public String toString() {
            return "CameraController.CameraResolution(size=" + this.getSize() + ", aspectRatio=" + this.getAspectRatio() + ", aspectDiff=" + this.getAspectDiff() + ")";
        }
    }

    /**
     * Per-side record: id, facing and the parameters copied while the camera was open are fixed,
     * while preview, output and picture sizes are filled in by configure.
     */
    public static class CameraInfo {
        private final int id;
        private final CameraFacing side;
        private final Camera.Parameters parameters;
        private Size outputSize;
        private Camera.Size previewSize;
        private Camera.Size pictureSize;

        public CameraInfo(int id, CameraFacing side, Camera.Parameters parameters) {
            this.id = id;
            this.side = side;
            this.parameters = parameters;
        }

        public int getId() {
            return id;
        }

        public void setPreviewSize(Camera.Size previewSize) {
            this.previewSize = previewSize;
        }

        public void setOutputSize(Size outputSize) {
            this.outputSize = outputSize;
        }

        protected boolean canEqual(Object other) {
            return other instanceof eu.wellevex.sdk.video.camera.CameraController.CameraInfo;
        }

        public CameraFacing getSide() {
            return side;
        }

        public void setPictureSize(Camera.Size pictureSize) {
            this.pictureSize = pictureSize;
        }

        public Camera.Parameters getParameters() {
            return parameters;
        }

        public Size getOutputSize() {
            return outputSize;
        }

        public Camera.Size getPreviewSize() {
            return previewSize;
        }

        /**
         * Equality and hash include the sizes set by configure, so both change once configure has
         * run on an instance.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof CameraInfo)) return false;
            final CameraInfo other = (CameraInfo) o;
            if (!other.canEqual(this)) return false;
            if (this.getId() != other.getId()) return false;
            final Object this$side = this.getSide();
            final Object other$side = other.getSide();
            if (this$side == null ? other$side != null : !this$side.equals(other$side)) return false;
            final Object this$parameters = this.getParameters();
            final Object other$parameters = other.getParameters();
            if (this$parameters == null ? other$parameters != null : !this$parameters.equals(other$parameters)) return false;
            final Object this$outputSize = this.getOutputSize();
            final Object other$outputSize = other.getOutputSize();
            if (this$outputSize == null ? other$outputSize != null : !this$outputSize.equals(other$outputSize)) return false;
            final Object this$previewSize = this.getPreviewSize();
            final Object other$previewSize = other.getPreviewSize();
            if (this$previewSize == null ? other$previewSize != null : !this$previewSize.equals(other$previewSize)) return false;
            final Object this$pictureSize = this.getPictureSize();
            final Object other$pictureSize = other.getPictureSize();
            if (this$pictureSize == null ? other$pictureSize != null : !this$pictureSize.equals(other$pictureSize)) return false;
            return true;
        }

        public Camera.Size getPictureSize() {
            return pictureSize;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + this.getId();
            final Object $side = this.getSide();
            result = result * PRIME + ($side == null ? 43 : $side.hashCode());
            final Object $parameters = this.getParameters();
            result = result * PRIME + ($parameters == null ? 43 : $parameters.hashCode());
            final Object $outputSize = this.getOutputSize();
            result = result * PRIME + ($outputSize == null ? 43 : $outputSize.hashCode());
            final Object $previewSize = this.getPreviewSize();
            result = result * PRIME + ($previewSize == null ? 43 : $previewSize.hashCode());
            final Object $pictureSize = this.getPictureSize();
            result = result * PRIME + ($pictureSize == null ? 43 : $pictureSize.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "CameraController.CameraInfo(id=" + this.getId() + ", side=" + this.getSide() + ", parameters=" + this.getParameters() + ", outputSize=" + this.getOutputSize() + ", previewSize=" + this.getPreviewSize() + ", pictureSize=" + this.getPictureSize() + ")";
        }
    }

    public enum CameraFacing {
        FRONT, BACK
    }

    /**
     * A scale factor numerator/denominator used by computeSize. area applies it to both sides, so
     * it squares the factor: 3/4 on 921600 gives 9*921600/16 = 518400, multiplying before the
     * integer division.
     */
    static class Ratio {
        int numerator = 1;
        int denominator = 1;

        int area(int originalArea) {
            return numerator * numerator * originalArea / (denominator * denominator);
        }
    }

    /**
     * Ratios are compared elsewhere with == and Float equality, so two sizes match only when their
     * ratios give the same float.
     */
    private static float aspectRatio(Camera.Size size) {
        return (float) size.width / size.height;
    }

    /**
     * Rounds n up to a multiple of step and, if that passes max, uses the largest multiple of step
     * not above max: alignToStep(721, 4, 720) first gives 724, which exceeds 720, so the result is
     * 720.
     */
    private static int alignToStep(int n, int step, int max) {
        int result = ((n + step - 1) / step) * step;
        if (result > max) {
            result = (max / step) * step;
        }
        return result;
    }

    /**
     * Orders by width, then by height for equal widths.
     */
    private static int compareSizes(Camera.Size size, Camera.Size size1) {
        int compare = Integer.compare(size.width, size1.width);
        return compare == 0 ? Integer.compare(size.height, size1.height) : compare;
    }

    /**
     * Orders by width, then by closeness to the target ratio. The TreeSet in filterResolutions
     * uses this, so two candidates with equal width and equal aspectDiff count as one, and
     * contains matches on these two values only.
     */
    private static int compareResolutions(CameraResolution size, CameraResolution size1) {
        int compare = Integer.compare(size.size.width, size1.size.width);
        return compare == 0 ? Float.compare(size.aspectDiff, size1.aspectDiff) : compare;
    }

    /**
     * Largest size by width then height, or null for an empty list, which configure turns into an
     * exception.
     */
    private static Camera.Size maxSize(List<Camera.Size> list) {
        if (!list.isEmpty()) {
            return Collections.max(list, (a, b) -> {
                return compareSizes(a, b);
            });
        } else {
            return null;
        }
    }

    /**
     * Null before init or when no camera with that facing was found.
     */
    public static CameraInfo getCameraInfo(CameraFacing side) {
        return cameras == null ? null : cameras.get(side);
    }

    /**
     * Returns the first element in the set's iteration order whose ratio equals targetRatio
     * exactly, or null; with the TreeSet from filterResolutions that is the narrowest match.
     */
    private static CameraResolution findByAspect(float targetRatio, Set<CameraResolution> resolutions) {
        boolean found = false;
        CameraResolution r = null;
        Iterator<CameraResolution> it = resolutions.iterator();
        while (!found && it.hasNext()) {
            r = it.next();
            if (targetRatio == r.aspectRatio) {
                found = true;
            }
        }

        return found ? r : null;
    }

    /**
     * Steps a scale factor down from 1 until the scaled area no longer exceeds the target area,
     * then scales the original by it. Example: 1920x1080 toward 1280x720 has area 2073600, then
     * 1166400 at 3/4, still above 921600, then 518400 at 1/2, so the result is 960x540.
     */
    private static Size computeSize(int originalWidthUnits, int originalHeightUnits, int targetWidthUnits, int targetHeightUnits) {
        int targetAreaUnits = targetWidthUnits * targetHeightUnits;
        int originalArea = originalWidthUnits * originalHeightUnits;

        int minAreaDiff = Integer.MAX_VALUE;
        Ratio r = new Ratio();
        Ratio minDiffRatio = new Ratio();

        // The loop runs only when the original area is above the target; otherwise the factor
        // stays 1/1 and the original size comes back aligned.
        while (r.area(originalArea) > targetAreaUnits) {
            // Alternating the two branches keeps the factor in lowest terms and shrinks it by 3/4
            // or 2/3 per pass: 1/1, 3/4, 1/2, 3/8, 1/4.
            if (r.numerator % 3 == 0 && r.denominator % 2 == 0) {
                r.numerator /= 3;
                r.denominator /= 2;
            } else {
                r.numerator *= 3;
                r.denominator *= 4;
            }
            int scaledArea = r.area(originalArea);
            if (scaledArea > originalArea) {
                continue;
            }
            int delta = Math.abs(targetAreaUnits - scaledArea);
            if (delta < minAreaDiff) {
                minAreaDiff = delta;
                // This stores a reference to r, not a copy, and the first pass always assigns it
                // since any delta is below MAX_VALUE, so minDiffRatio follows every later change
                // to r and ends as the factor the loop stopped on.
                minDiffRatio = r;
            }
        }
        // The fitted values reproduce the original width and height; min keeps float rounding from
        // pushing them past the originals.
        float originalRatio = (float) originalWidthUnits / originalHeightUnits;
        int fittedWidth = Math.min(originalWidthUnits, (int) (originalHeightUnits * originalRatio));
        int fittedHeight = Math.min(originalHeightUnits, (int) (originalWidthUnits / originalRatio));
        // Aligning to twice the denominator makes each side divide evenly by the denominator with
        // an even quotient, so the divide-then-multiply below loses nothing. For 1280x720 at 1/2
        // the step is 4, both sides are already aligned, and the result is 640x360.
        int compensatedWidth = alignToStep(fittedWidth, minDiffRatio.denominator * 2, originalWidthUnits);
        int compensatedHeight = alignToStep(fittedHeight, minDiffRatio.denominator * 2, originalHeightUnits);
        int scaledWidth = compensatedWidth / minDiffRatio.denominator * minDiffRatio.numerator;
        int scaledHeight = compensatedHeight / minDiffRatio.denominator * minDiffRatio.numerator;


        return new Size(scaledWidth, scaledHeight);
    }

    /**
     * Keeps camera sizes at least minWidth wide that pass fits, tagging each with its ratio and
     * its distance from the target video ratio. The set iterates narrowest first and, for equal
     * widths, closest ratio first; among sizes equal under compareResolutions only the first one
     * added is kept.
     */
    private static Set<CameraResolution> filterResolutions(List<Camera.Size> previewSizes, Size targetResolution, int minWidth, int outputWidth) {
        float targetRatio = (float) targetResolution.getWidth() / targetResolution.getHeight();
        Set<CameraResolution> orderedResolutions = new TreeSet<CameraResolution>((a, b) -> compareResolutions(a, b));


        for (Camera.Size res : previewSizes) {
            float aspectRatio = aspectRatio(res);
            float aspectDiff = Math.abs(targetRatio - aspectRatio);
            if (res.width >= minWidth && fits(targetResolution, res, outputWidth)) {
                orderedResolutions.add(new CameraResolution(res, aspectRatio, aspectDiff));
            }
        }

        return orderedResolutions;
    }

    /**
     * Boxing to Float means contains later matches ratios by exact float value.
     */
    private static Set<Float> aspectRatios(Set<CameraResolution> pictureResolutions) {
        Set<Float> ratios = new HashSet<>();
        for (CameraResolution r : pictureResolutions) {
            ratios.add(aspectRatio(r.size));
        }
        return ratios;
    }

    /**
     * Needs both a BACK and a FRONT entry. Back preview sizes are walked narrowest first; when
     * photos are allowed, a back size is skipped unless some filtered back picture size has
     * exactly its ratio. The front camera takes a size equal under compareResolutions, or else the
     * narrowest front size with exactly the same ratio. Front candidates use a fixed minimum width
     * of 640.
     */
    private static void chooseResolutions(int minWidth, int outputWidth, boolean photoAllowed, Size targetVideoResolution) {

        CameraInfo backCameraInfo = cameras.get(CameraFacing.BACK);
        CameraInfo frontCameraInfo = cameras.get(CameraFacing.FRONT);

        if (backCameraInfo == null || frontCameraInfo == null) {
            throw new CameraException("There are not two cameras (front and back)");
        }

        Set<CameraResolution> backPreviewResolutions = filterResolutions(backCameraInfo.getParameters().getSupportedPreviewSizes(), targetVideoResolution, minWidth, outputWidth);
        Set<CameraResolution> frontPreviewResolutions = filterResolutions(frontCameraInfo.getParameters().getSupportedPreviewSizes(), targetVideoResolution, 640, outputWidth);

        Set<Float> pictureAspectRatios = null;
        if (photoAllowed) {
            Set<CameraResolution> backPictureResolutions = filterResolutions(backCameraInfo.getParameters().getSupportedPictureSizes(), targetVideoResolution, minWidth, outputWidth);
            pictureAspectRatios = aspectRatios(backPictureResolutions);
        }

        CameraResolution backCameraResolution = null;
        CameraResolution frontCameraResolution = null;
        boolean cameraResolutionFound = false;
        Iterator<CameraResolution> it = backPreviewResolutions.iterator();
        while (!cameraResolutionFound && it.hasNext()) {
            backCameraResolution = it.next();
            if (pictureAspectRatios != null && !pictureAspectRatios.contains(backCameraResolution.aspectRatio)) {
                continue;
            }

            // TreeSet contains compares by width and aspectDiff, and on a match the front camera
            // is configured with the back camera's Camera.Size object.
            if (frontPreviewResolutions.contains(backCameraResolution)) {
                cameraResolutionFound = true;
                frontCameraResolution = backCameraResolution;
            } else {
                frontCameraResolution = findByAspect(backCameraResolution.aspectRatio, frontPreviewResolutions);
                cameraResolutionFound = frontCameraResolution != null;
            }
        }

        // frontCameraResolution is set non-null only when a match ends the loop, so this also
        // catches an empty back list or no match at all.
        if (backCameraResolution == null || frontCameraResolution == null) {
            throw new CameraException("There are not valid preview sizes for both cameras");
        }

        // The front camera never gets a picture size, since it is always configured with
        // photoAllowed false.
        configure(backCameraInfo, backCameraResolution.size, outputWidth, photoAllowed);
        configure(frontCameraInfo, frontCameraResolution.size, outputWidth, false);
    }

    private static void checkAutofocus(Context context) {
        // Focus modes are checked only when the system does not report the autofocus feature. A
        // missing back camera is left to chooseResolutions, which reports the missing cameras.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS) && cameras.get(CameraFacing.BACK) != null) {
            List<String> focusModes = cameras.get(CameraFacing.BACK).getParameters().getSupportedFocusModes();
            if (focusModes == null || !focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                throw new CameraException("Autofocus is not available");
            }
        }
    }

    /**
     * Must run before getCameraInfo returns data. Each camera is opened just long enough to copy
     * its parameters and is released before the next one opens; any facing other than front counts
     * as BACK. Autofocus is checked before resolutions, and the new map stays in place even when
     * either check throws.
     */
    public static void init(Context context, int minWidth, int outputWidth, boolean photoAllowed, Size targetVideoResolution) {
        cameras = new HashMap<>();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);

            CameraFacing side = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? CameraFacing.FRONT : CameraFacing.BACK;

            Camera camera = Camera.open(i);
            Camera.Parameters parameters = camera.getParameters();

            cameras.put(side, new CameraInfo(i, side, parameters));

            camera.release();
        }

        checkAutofocus(context);
        chooseResolutions(minWidth, outputWidth, photoAllowed, targetVideoResolution);
    }

    /**
     * Records the preview size and an output size from computeSize. If photoAllowed, the picture
     * size is the largest supported one with exactly the preview's float ratio and must be at
     * least as wide as the preview; without photos it is cleared to null.
     */
    private static void configure(CameraInfo info, Camera.Size size, int outputWidth, boolean photoAllowed) {
        info.setPreviewSize(size);
        // newHeight scales the height by the factor that takes the width to outputWidth:
        // 1280x720 with 640 asks for 640x360.
        float aspectRatio = (float) size.width / outputWidth;
        int newHeight = (int) ((float) size.height / aspectRatio);
        Size outputSize = computeSize(size.width, size.height, outputWidth, newHeight);

        info.setOutputSize(outputSize);
        if (photoAllowed) {
            float targetAspectRatio = aspectRatio(size);

            List<Camera.Size> pictureSizes = info.getParameters().getSupportedPictureSizes();
            List<Camera.Size> sameAspectRatioPictureSizes = new ArrayList<>();
            for (Camera.Size pictureSize : pictureSizes) {
                float pictureAspectRatio = aspectRatio(pictureSize);
                if (pictureAspectRatio == targetAspectRatio) {
                    sameAspectRatioPictureSizes.add(pictureSize);
                }
            }

            Camera.Size pictureSize = maxSize(sameAspectRatioPictureSizes);
            if (pictureSize != null) {
                if (size.width <= pictureSize.width) {
                    info.setPictureSize(pictureSize);
                } else {
                    throw new CameraException("Unable to find picture size with required width");
                }
            } else {
                throw new CameraException("Unable to find picture size with same aspect ratio");
            }
        } else {
            info.setPictureSize(null);
        }

    }

    /**
     * Checks whether laying the target video ratio onto the camera size still leaves enough room
     * for the output width; equal ratios always fit. Example for a narrower video: 640x480 on a
     * 1280x720 camera with width 640 gives finalHeight about 853.3 and finalWidth about 480, below
     * 640, so it does not fit.
     */
    private static boolean fits(Size original, Camera.Size target, int width) {
        float originalRatio = (float) original.getWidth() / original.getHeight();
        float targetRatio = (float) target.width / target.height;

        boolean fits = true;
        // Wider video example: 1920x1080 on a 640x480 camera with width 640 gives finalWidth 1440,
        // finalHeight 810 and minHeight 480, so it fits.
        if (originalRatio > targetRatio) {
            float finalWidth = original.getWidth() / targetRatio;
            int finalHeight = (int) (original.getHeight() / (finalWidth / original.getHeight()));

            float minHeight = target.height / ((float) target.width / width);
            fits = finalHeight >= minHeight;

        } else if (originalRatio < targetRatio) {
            float finalHeight = original.getHeight() * targetRatio;
            int finalWidth = (int) (original.getWidth() / (finalHeight / original.getWidth()));

            fits = finalWidth >= width;
        }

        return fits;
    }
}
