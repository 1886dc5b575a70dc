/*
 * Reads the tick settings from the theme: line color, line width and a duration.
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
public class TickConfiguration extends UIConfiguration {

    private int linesColor;
    private float linesWidth;
    private int durationTime;

    public TickConfiguration(Context context) {
        super(context);
    }

    @Override
    int getDefStyleAttr() {
        return R2.Attr.Tick;
    }

    /**
     * The duration attribute is read in seconds and stored in milliseconds. When unset it defaults
     * to 1, giving 1000; a value of 3 gives 3000.
     */
    @Override
    void parseAttributes(Context context, TypedArray typedArray) {
        // The color is read with getInteger rather than getColor. When unset, it falls back to the
        // colorCivitana color resource.
        this.linesColor = typedArray.getInteger(R2.Styleable.Tick_eid_linesColor,
                context.getResources().getColor(R2.Color.colorCivitana));
        // The width is in pixels, taken from the linesWidth dimension resource when the style
        // leaves it unset.
        this.linesWidth = typedArray.getDimension(R2.Styleable.Tick_eid_linesWidth,
                context.getResources().getDimension(R2.Dimen.linesWidth));
        // seconds from the attribute, stored as milliseconds
        this.durationTime = typedArray.getInteger(R2.Styleable.Tick_eid_durationTime, 1) * 1000;
    }

    @Override
    int[] getStyleable() {
        return R2.Styleable.Tick;
    }

    @Override
    int getShowAttr() {
        return R2.Styleable.Tick_eid_show;
    }

}
