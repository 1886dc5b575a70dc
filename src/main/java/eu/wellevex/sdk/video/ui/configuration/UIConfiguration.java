/*
 * Base class for component settings read from the theme. The constructor resolves the subclass's
 * styleable array against its default style attribute and reads the common show flag. It then
 * hands the same TypedArray to the subclass's parseAttributes and recycles it afterwards.
 */
package eu.wellevex.sdk.video.ui.configuration;

import android.content.Context;
import android.content.res.TypedArray;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public abstract class UIConfiguration {

    private boolean show;

    public UIConfiguration(Context context) {
        // This calls subclass methods before the subclass constructor body and field initializers
        // run. A field initializer in a subclass would therefore overwrite whatever
        // parseAttributes stored in that field.
        this.loadAttributes(context);
    }

    abstract int getDefStyleAttr();

    abstract int[] getStyleable();

    abstract void parseAttributes(final Context context, final TypedArray typedArray);

    abstract int getShowAttr();

    private void loadAttributes(final Context context) {

        // There is no AttributeSet and defStyleRes is 0, so values come only from the style that
        // the theme attribute getDefStyleAttr points to.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(null, getStyleable(),
                getDefStyleAttr(), 0);

        try {

            // Show defaults to true when the style does not set it.
            this.show = typedArray.getBoolean(getShowAttr(), true);
            this.parseAttributes(context, typedArray);

        } finally {
            // Recycling in finally returns the array even when parseAttributes throws. The array
            // must not be used after this point.
            typedArray.recycle();
        }

    }

}
