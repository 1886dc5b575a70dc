/*
 * Reads the region-of-interest settings from the theme. It reads the drawable for the region
 * frame, the drawable shown while scanning, and whether scanning is shown at all.
 */
package eu.wellevex.sdk.video.ui.configuration;

import android.content.Context;
import android.content.res.TypedArray;
import eu.wellevex.sdk.video.R2;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode(callSuper = true)
@ToString
public class RoiConfiguration extends UIConfiguration {

    /**
     * These are the fallback drawables used when the style does not name its own.
     */
    public static final int DEFAULT_ROI_DRAWABLE = R2.Drawable.bg_roi_rect;
    public static final int DEFAULT_SCANNING_DRAWABLE = R2.Drawable.bg_circular_progress;

    private int drawableRoiId;
    private int drawableScanningId;
    private boolean showScanning;

    public RoiConfiguration(Context context) {
        super(context);
    }

    @Override
    int getDefStyleAttr() {
        return R2.Attr.Roi;
    }

    @Override
    void parseAttributes(Context context, TypedArray typedArray) {
        this.drawableRoiId = typedArray.getResourceId(R2.Styleable.Roi_eid_drawable,
                DEFAULT_ROI_DRAWABLE);
        this.drawableScanningId = typedArray.getResourceId(R2.Styleable.Roi_eid_scanningDrawable,
                DEFAULT_SCANNING_DRAWABLE);
        // Scanning is shown unless the style sets showScanning to false. This flag is separate
        // from the base class show flag.
        this.showScanning = typedArray.getBoolean(R2.Styleable.Roi_eid_showScanning, true);
    }

    @Override
    int[] getStyleable() {
        return R2.Styleable.Roi;
    }

    @Override
    int getShowAttr() {
        return R2.Styleable.Roi_eid_show;
    }

}
