/*
 * Reads the audio button's settings from the theme style. The base class supplies the show flag,
 * and this class reads a drawable resource id, using DEFAULT_DRAWABLE when the style does not set
 * one.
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
public class AudioButtonConfiguration extends UIConfiguration {

    public static final int DEFAULT_DRAWABLE = R2.Drawable.bg_volume_toggle;

    private int drawableId;

    public AudioButtonConfiguration(Context context) {
        super(context);
    }

    @Override
    int getDefStyleAttr() {
       return R2.Attr.AudioButton;
    }

    @Override
    void parseAttributes(Context context, TypedArray typedArray) {

        // getResourceId returns the default whenever the attribute is missing from the resolved
        // style.
        this.drawableId = typedArray.getResourceId(R2.Styleable.AudioButton_eid_drawable,
                DEFAULT_DRAWABLE);

    }

    @Override
    int[] getStyleable() {
        return R2.Styleable.AudioButton;
    }

    @Override
    int getShowAttr() {
        return R2.Styleable.AudioButton_eid_show;
    }

}
