/*
 * Holds one static int per resource, each copied from the matching field of the generated R when
 * its nested class is first initialised, so R stays the source of every value. The nested classes
 * mirror R's groups, though two are renamed: ResourceIds maps R.id and StringResources maps
 * R.string. Nothing is computed; each field is a plain copy.
 */
package eu.wellevex.sdk.video;

/**
 * The video SDK's resources under the names the code imports: aliases of the generated R.
 */
public final class R2 {

    /**
     * Animation resource ids; the single entry points to the bounce animation's XML resource.
     */
    public static final class Anim {
        public static final int bounce_animation = R.anim.bounce_animation;
    }

    /**
     * Attribute ids from R.attr. They differ from the Styleable entries of the same names, which
     * are int arrays rather than single ids.
     */
    public static final class Attr {
        public static final int AudioButton = R.attr.AudioButton;
        public static final int FaceDetection = R.attr.FaceDetection;
        public static final int Loader = R.attr.Loader;
        public static final int MediaNotification = R.attr.MediaNotification;
        public static final int Notification = R.attr.Notification;
        public static final int Roi = R.attr.Roi;
        public static final int Tick = R.attr.Tick;
    }

    /**
     * Color resource ids; the int is an id, so it has to be resolved through Resources before it
     * can be used as a color value.
     */
    public static final class Color {
        public static final int colorCivitana = R.color.colorCivitana;
        public static final int notificationBackgroundColor = R.color.notificationBackgroundColor;
    }

    /**
     * Dimension resource ids; as with colors, a pixel size comes from resolving the id through
     * Resources, not from the int itself.
     */
    public static final class Dimen {
        public static final int buttonTextSize = R.dimen.buttonTextSize;
        public static final int linesWidth = R.dimen.linesWidth;
        public static final int messageTextSize = R.dimen.messageTextSize;
        public static final int notificationTextSize = R.dimen.notificationTextSize;
        public static final int titleTextSize = R.dimen.titleTextSize;
    }

    /**
     * Drawable resource ids, each resolved to a Drawable through Resources or ContextCompat.
     */
    public static final class Drawable {
        public static final int bg_accept_button = R.drawable.bg_accept_button;
        public static final int bg_circular_progress = R.drawable.bg_circular_progress;
        public static final int bg_face_detection = R.drawable.bg_face_detection;
        public static final int bg_notification_info_label = R.drawable.bg_notification_info_label;
        public static final int bg_notification_warning_label = R.drawable.bg_notification_warning_label;
        public static final int bg_roi_rect = R.drawable.bg_roi_rect;
        public static final int bg_volume_toggle = R.drawable.bg_volume_toggle;
    }

    /**
     * The only layout resource id, passed to a LayoutInflater or setContentView to build a view
     * tree.
     */
    public static final class Layout {
        public static final int default_uiview = R.layout.default_uiview;
    }

    /**
     * View ids from R.id; each is the value findViewById takes to look up the matching view in an
     * inflated layout.
     */
    public static final class ResourceIds {
        public static final int audioToggleButton = R.id.audioToggleButton;
        public static final int faceDetectionView = R.id.faceDetectionView;
        public static final int fullscreen_video_view = R.id.fullscreen_video_view;
        public static final int notificationLabel = R.id.notificationLabel;
        public static final int pip_video_view = R.id.pip_video_view;
        public static final int roiView = R.id.roiView;
        public static final int scanningView = R.id.scanningView;
        public static final int tickView = R.id.tickView;
    }

    /**
     * String resource ids from R.string; getString turns each id into the text for the current
     * locale.
     */
    public static final class StringResources {
        public static final int videoid_permission_denied = R.string.videoid_permission_denied;
        public static final int videoid_service_notAvailable = R.string.videoid_service_notAvailable;
        public static final int videoid_user_aborted = R.string.videoid_user_aborted;
    }

    /**
     * Attribute tables from R.styleable. Each int[] entry lists the attribute ids of one
     * declare-styleable group and is passed to obtainStyledAttributes. Each int entry named
     * group_attr is that attribute's index inside the group's array, used with the returned
     * TypedArray. For example, after obtainStyledAttributes(attrs, Styleable.Tick), reading index
     * Tick_eid_linesWidth gives the eid_linesWidth value.
     */
    public static final class Styleable {
        /**
         * Assigning an array copies only the reference, so this is the same array R holds;
         * changing an element here changes R.styleable.AudioButton too.
         */
        public static final int[] AudioButton = R.styleable.AudioButton;
        public static final int AudioButton_eid_drawable = R.styleable.AudioButton_eid_drawable;
        public static final int AudioButton_eid_show = R.styleable.AudioButton_eid_show;
        public static final int[] FaceDetection = R.styleable.FaceDetection;
        public static final int FaceDetection_eid_drawable = R.styleable.FaceDetection_eid_drawable;
        public static final int FaceDetection_eid_show = R.styleable.FaceDetection_eid_show;
        public static final int[] Loader = R.styleable.Loader;
        public static final int Loader_eid_backgroundColor = R.styleable.Loader_eid_backgroundColor;
        public static final int Loader_eid_show = R.styleable.Loader_eid_show;
        /**
         * The MKLoader group has no matching Attr entry, unlike the other groups listed here.
         */
        public static final int[] MKLoader = R.styleable.MKLoader;
        public static final int MKLoader_mk_type = R.styleable.MKLoader_mk_type;
        /**
         * MediaNotification has the most indices of any group: one each for the color, font, size
         * and drawable attributes of its title, message and button text.
         */
        public static final int[] MediaNotification = R.styleable.MediaNotification;
        public static final int MediaNotification_eid_acceptButtonDrawable = R.styleable.MediaNotification_eid_acceptButtonDrawable;
        public static final int MediaNotification_eid_buttonTextColor = R.styleable.MediaNotification_eid_buttonTextColor;
        public static final int MediaNotification_eid_buttonTextFontFamily = R.styleable.MediaNotification_eid_buttonTextFontFamily;
        public static final int MediaNotification_eid_buttonTextFontPath = R.styleable.MediaNotification_eid_buttonTextFontPath;
        public static final int MediaNotification_eid_buttonTextFontStyle = R.styleable.MediaNotification_eid_buttonTextFontStyle;
        public static final int MediaNotification_eid_buttonTextSize = R.styleable.MediaNotification_eid_buttonTextSize;
        public static final int MediaNotification_eid_imageBackgroundColor = R.styleable.MediaNotification_eid_imageBackgroundColor;
        public static final int MediaNotification_eid_messageTextColor = R.styleable.MediaNotification_eid_messageTextColor;
        public static final int MediaNotification_eid_messageTextFontFamily = R.styleable.MediaNotification_eid_messageTextFontFamily;
        public static final int MediaNotification_eid_messageTextFontPath = R.styleable.MediaNotification_eid_messageTextFontPath;
        public static final int MediaNotification_eid_messageTextFontStyle = R.styleable.MediaNotification_eid_messageTextFontStyle;
        public static final int MediaNotification_eid_messageTextSize = R.styleable.MediaNotification_eid_messageTextSize;
        public static final int MediaNotification_eid_show = R.styleable.MediaNotification_eid_show;
        public static final int MediaNotification_eid_titleTextColor = R.styleable.MediaNotification_eid_titleTextColor;
        public static final int MediaNotification_eid_titleTextFontFamily = R.styleable.MediaNotification_eid_titleTextFontFamily;
        public static final int MediaNotification_eid_titleTextFontPath = R.styleable.MediaNotification_eid_titleTextFontPath;
        public static final int MediaNotification_eid_titleTextFontStyle = R.styleable.MediaNotification_eid_titleTextFontStyle;
        public static final int MediaNotification_eid_titleTextSize = R.styleable.MediaNotification_eid_titleTextSize;
        public static final int MediaNotification_eid_videoBackgroundColor = R.styleable.MediaNotification_eid_videoBackgroundColor;
        public static final int[] Notification = R.styleable.Notification;
        public static final int Notification_eid_infoDrawable = R.styleable.Notification_eid_infoDrawable;
        public static final int Notification_eid_show = R.styleable.Notification_eid_show;
        public static final int Notification_eid_textColor = R.styleable.Notification_eid_textColor;
        public static final int Notification_eid_textFontFamily = R.styleable.Notification_eid_textFontFamily;
        public static final int Notification_eid_textFontPath = R.styleable.Notification_eid_textFontPath;
        public static final int Notification_eid_textFontStyle = R.styleable.Notification_eid_textFontStyle;
        public static final int Notification_eid_textSize = R.styleable.Notification_eid_textSize;
        public static final int Notification_eid_warningDrawable = R.styleable.Notification_eid_warningDrawable;
        public static final int[] Roi = R.styleable.Roi;
        public static final int Roi_eid_drawable = R.styleable.Roi_eid_drawable;
        public static final int Roi_eid_scanningDrawable = R.styleable.Roi_eid_scanningDrawable;
        public static final int Roi_eid_show = R.styleable.Roi_eid_show;
        public static final int Roi_eid_showScanning = R.styleable.Roi_eid_showScanning;
        public static final int[] Tick = R.styleable.Tick;
        /**
         * An index into Styleable.Tick, not a duration; the duration itself is read from the
         * TypedArray at this index.
         */
        public static final int Tick_eid_durationTime = R.styleable.Tick_eid_durationTime;
        public static final int Tick_eid_linesColor = R.styleable.Tick_eid_linesColor;
        public static final int Tick_eid_linesWidth = R.styleable.Tick_eid_linesWidth;
        public static final int Tick_eid_show = R.styleable.Tick_eid_show;
    }
}
