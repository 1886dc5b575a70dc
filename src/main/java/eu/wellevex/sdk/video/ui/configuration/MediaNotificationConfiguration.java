/*
 * Reads the styling for the media notification from the theme. The settings are background colors
 * for images and videos, an accept button drawable, and the color, size and typeface of the title,
 * message and button text. Each value falls back to a library resource or a fixed color when the
 * style does not set it, and each typeface is built by FontLoader from the path, family and style
 * strings.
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
public class MediaNotificationConfiguration extends UIConfiguration {

    public static final int DEFAULT_ACCEPT_DRAWABLE = R2.Drawable.bg_accept_button;

    private int titleTextColor;
    private float titleTextSize;
    private Typeface titleTypeface;
    private int messageTextColor;
    private float messageTextSize;
    private Typeface messageTypeface;
    private int buttonTextColor;
    private float buttonTextSize;
    private Typeface buttonTypeface;
    private int imageBackgroundColor;
    private int videoBackgroundColor;
    private int drawableAcceptId;

    public MediaNotificationConfiguration(Context context) {
        super(context);
    }

    @Override
    int getDefStyleAttr() {
        return R2.Attr.MediaNotification;
    }

    @Override
    void parseAttributes(Context context, TypedArray typedArray) {
        // When unset, the image background uses the notificationBackgroundColor resource, while
        // the video background falls back to plain white.
        this.imageBackgroundColor = typedArray.getColor(R2.Styleable
                .MediaNotification_eid_imageBackgroundColor, context.getResources().getColor(R2
                .Color.notificationBackgroundColor));
        this.videoBackgroundColor = typedArray.getColor(R2.Styleable
                .MediaNotification_eid_videoBackgroundColor, Color.WHITE);
        // When the style sets no drawable, the accept button uses DEFAULT_ACCEPT_DRAWABLE.
        this.drawableAcceptId = typedArray.getResourceId(R2.Styleable
                .MediaNotification_eid_acceptButtonDrawable, DEFAULT_ACCEPT_DRAWABLE);

        // Title and button text share the same fallback color resource. Message text instead falls
        // back to black.
        this.titleTextColor = typedArray.getColor(R2.Styleable.MediaNotification_eid_titleTextColor,
                context.getResources().getColor(R2.Color.colorCivitana));
        // getDimension returns pixels, already scaled from the unit used in the style or resource,
        // so the value must not be scaled again as sp or dp.
        this.titleTextSize = typedArray.getDimension(R2.Styleable.MediaNotification_eid_titleTextSize,
                context.getResources().getDimension(R2.Dimen.titleTextSize));
        // TypedArray.getString returns null for each of the path, family and style attributes that
        // is not defined, so FontLoader may receive nulls.
        this.titleTypeface = FontLoader.loadTypeface(typedArray.getString(R2.Styleable.MediaNotification_eid_titleTextFontPath),
                typedArray.getString(R2.Styleable.MediaNotification_eid_titleTextFontFamily),
                typedArray.getString(R2.Styleable.MediaNotification_eid_titleTextFontStyle),
                context);

        this.messageTextColor = typedArray.getColor(R2.Styleable.MediaNotification_eid_messageTextColor,
                Color.BLACK);
        this.messageTextSize = typedArray.getDimension(R2.Styleable.MediaNotification_eid_messageTextSize,
                context.getResources().getDimension(R2.Dimen.messageTextSize));
        this.messageTypeface = FontLoader.loadTypeface(typedArray.getString(R2.Styleable.MediaNotification_eid_messageTextFontPath),
                typedArray.getString(R2.Styleable.MediaNotification_eid_messageTextFontFamily),
                typedArray.getString(R2.Styleable.MediaNotification_eid_messageTextFontStyle),
                context);

        // Button text settings follow the same pattern as the title: fallback color, then size,
        // then a typeface from its three font strings.
        this.buttonTextColor = typedArray.getColor(R2.Styleable.MediaNotification_eid_buttonTextColor,
                context.getResources().getColor(R2.Color.colorCivitana));
        this.buttonTextSize = typedArray.getDimension(R2.Styleable.MediaNotification_eid_buttonTextSize,
                context.getResources().getDimension(R2.Dimen.buttonTextSize));
        this.buttonTypeface = FontLoader.loadTypeface(typedArray.getString(R2.Styleable.MediaNotification_eid_buttonTextFontPath),
                typedArray.getString(R2.Styleable.MediaNotification_eid_buttonTextFontFamily),
                typedArray.getString(R2.Styleable.MediaNotification_eid_buttonTextFontStyle),
                context);

    }

    @Override
    int[] getStyleable() {
        return R2.Styleable.MediaNotification;
    }

    @Override
    int getShowAttr() {
        return R2.Styleable.MediaNotification_eid_show;
    }

}
