/*
 * Reads the styling for notification labels from the theme. It reads separate info and warning
 * background drawables and the text color, size and typeface, each with a fallback when the style
 * leaves it unset.
 */
package eu.wellevex.sdk.video.ui.configuration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import eu.wellevex.sdk.video.R2;
import eu.wellevex.sdk.video.font.FontLoader;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode(callSuper = true)
@ToString
public class NotificationConfiguration extends UIConfiguration {

    private int drawableInfoId;
    private int drawableWarningId;
    private int textColor;
    private float textSize;
    private Typeface typeface;

    public NotificationConfiguration(Context context) {
        super(context);
    }

    @Override
    int getDefStyleAttr() {
        return R2.Attr.Notification;
    }

    @Override
    void parseAttributes(Context context, TypedArray typedArray) {
        // The info and warning drawables fall back to two separate library drawables, so each can
        // be overridden on its own.
        this.drawableInfoId = typedArray.getResourceId(R2.Styleable.Notification_eid_infoDrawable,
                R2.Drawable.bg_notification_info_label);
        this.drawableWarningId = typedArray.getResourceId(R2.Styleable.Notification_eid_warningDrawable,
                R2.Drawable.bg_notification_warning_label);
        // When the style sets no text color, the text is white.
        this.textColor = typedArray.getColor(R2.Styleable.Notification_eid_textColor,
                Color.WHITE);
        // The size is in pixels. When unset, it comes from the notificationTextSize dimension
        // resource.
        this.textSize = typedArray.getDimension(R2.Styleable.Notification_eid_textSize,
                context.getResources().getDimension(R2.Dimen.notificationTextSize));
        // Any unset font attribute arrives at FontLoader as null.
        this.typeface = FontLoader.loadTypeface(typedArray.getString(R2.Styleable.Notification_eid_textFontPath),
                typedArray.getString(R2.Styleable.Notification_eid_textFontFamily),
                typedArray.getString(R2.Styleable.Notification_eid_textFontStyle),
                context);
    }

    @Override
    int[] getStyleable() {
        return R2.Styleable.Notification;
    }

    @Override
    int getShowAttr() {
        return R2.Styleable.Notification_eid_show;
    }

}
