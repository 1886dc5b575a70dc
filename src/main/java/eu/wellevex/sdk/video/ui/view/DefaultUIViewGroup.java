/*
 * Overlay for a capture screen that inflates one layout holding a region-of-interest frame, a
 * face-detection frame, a scanning spinner, a tick, a notification label and an audio toggle. The
 * constructor finds those views and applies four styling configurations, which also set the enable
 * flags that later calls check before doing anything. Notifications carry an optional pending
 * action that runs when a newer notification replaces the current one or when a delayed dismissal
 * fires. A main-thread Handler schedules these dismissals. showRoi reads the quad given to
 * setDetectedQuad, so that setter must be called first.
 */
package eu.wellevex.sdk.video.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import eu.wellevex.sdk.video.R2;
import eu.wellevex.sdk.video.contract.dto.domain.Quad;
import eu.wellevex.sdk.video.contract.dto.stomp.event.Notification;
import eu.wellevex.sdk.video.ui.animation.ResizeAnimation;
import eu.wellevex.sdk.video.ui.animation.RunnableAnimation;
import eu.wellevex.sdk.video.ui.configuration.AudioButtonConfiguration;
import eu.wellevex.sdk.video.ui.configuration.FaceDetectionConfiguration;
import eu.wellevex.sdk.video.ui.configuration.NotificationConfiguration;
import eu.wellevex.sdk.video.ui.configuration.RoiConfiguration;

public class DefaultUIViewGroup extends ConstraintLayout {

    /**
     * These flags start true and are overwritten from the configurations in applyStyles; when a
     * flag is false, its show or scanning method returns without touching the view.
     */
    private boolean roiEnabled = true;
    private boolean notificationEnabled = true;
    private boolean faceDetectionEnabled = true;
    private boolean scanningEnabled = true;
    /**
     * Holds the action tied to the visible notification; runPendingAction clears it after running,
     * so each action runs at most once.
     */
    private Runnable pendingAction = null;
    /**
     * The no-argument Handler binds to the constructing thread's Looper and is used only for
     * delayed notification dismissals.
     */
    private final Handler handler = new Handler();

    private RunnableAnimation reverseBounceAnimation;

    private TickView tickView;
    private View roiView;
    private View faceDetectionView;
    private TextView notificationLabel;
    private ProgressBar scanningView;
    private ToggleButton audioToggleButton;

    /**
     * This is the label's own params object, so changing its margins and calling requestLayout
     * moves the label.
     */
    private LayoutParams notificationLayoutParams;

    private Drawable infoBackground;
    private Drawable warningBackground;
    private Animation bounceAnimation;

    private Quad detectedQuad;

    public DefaultUIViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Used as an interpolator, it maps t to |t - 1|, so the bounce animation plays backwards: t =
     * 0.25 gives 0.75, and t = 1 gives 0.
     */
    private static float distanceFromOne(float step) {
        return Math.abs(step - 1);
    }

    /**
     * Each drawable is replaced only when the configured id differs from its default constant, so
     * the drawables from the inflated layout stay otherwise.
     */
    private void applyStyles(Context context) {

        // Region Of Interest (R.O.I) Styles
        final RoiConfiguration roiUiConfiguration = new RoiConfiguration(context);
        roiEnabled = roiUiConfiguration.isShow();
        if (roiUiConfiguration.getDrawableRoiId() != RoiConfiguration.DEFAULT_ROI_DRAWABLE) {
            roiView.setBackground(ContextCompat.getDrawable(context, roiUiConfiguration.getDrawableRoiId()));
        }
        scanningEnabled = roiUiConfiguration.isShowScanning();
        if (roiUiConfiguration.getDrawableScanningId() != RoiConfiguration.DEFAULT_SCANNING_DRAWABLE) {
            scanningView.setIndeterminateDrawable(ContextCompat.getDrawable(context, roiUiConfiguration.getDrawableScanningId()));
        }

        // Face Detection Styles
        final FaceDetectionConfiguration faceDetectionConfiguration = new FaceDetectionConfiguration(context);
        faceDetectionEnabled = faceDetectionConfiguration.isShow();
        if (faceDetectionConfiguration.getDrawableId() != FaceDetectionConfiguration.DEFAULT_DRAWABLE) {
            faceDetectionView.setBackground(ContextCompat.getDrawable(context, faceDetectionConfiguration.getDrawableId()));
        }

        // Notifications Styles
        final NotificationConfiguration notificationConfiguration = new NotificationConfiguration(context);
        notificationEnabled = notificationConfiguration.isShow();
        // The two notification backgrounds are stored, not applied; showNotification picks one per
        // message.
        infoBackground = ContextCompat.getDrawable(context, notificationConfiguration.getDrawableInfoId());
        warningBackground = ContextCompat.getDrawable(context, notificationConfiguration.getDrawableWarningId());
        // The configured text size is applied as raw pixels.
        notificationLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, notificationConfiguration.getTextSize());
        notificationLabel.setTextColor(notificationConfiguration.getTextColor());
        if(notificationConfiguration.getTypeface() != null) {
            notificationLabel.setTypeface(notificationConfiguration.getTypeface());
        }

        // Audio Button Styles
        final AudioButtonConfiguration audioButtonConfiguration = new AudioButtonConfiguration(context);
        // INVISIBLE hides the button but keeps its space in the layout.
        if (!audioButtonConfiguration.isShow()) {
            audioToggleButton.setVisibility(View.INVISIBLE);
        } else if (audioButtonConfiguration.getDrawableId() != AudioButtonConfiguration.DEFAULT_DRAWABLE) {
            audioToggleButton.setBackground(ContextCompat.getDrawable(context, audioButtonConfiguration.getDrawableId()));
        }
    }

    private void initView(Context context) {
        // The layout must be inflated before findViewById, and applyStyles must run after the
        // views are found because it writes to them.
        inflate(getContext(), R2.Layout.default_uiview, this);

        // Init views
        audioToggleButton = findViewById(R2.ResourceIds.audioToggleButton);
        roiView = findViewById(R2.ResourceIds.roiView);
        faceDetectionView = findViewById(R2.ResourceIds.faceDetectionView);
        tickView = findViewById(R2.ResourceIds.tickView);
        notificationLabel = findViewById(R2.ResourceIds.notificationLabel);
        scanningView = findViewById(R2.ResourceIds.scanningView);

        // Inside a ConstraintLayout subclass, LayoutParams means ConstraintLayout.LayoutParams.
        notificationLayoutParams = (LayoutParams) notificationLabel.getLayoutParams();

        // Init Animation
        bounceAnimation = AnimationUtils.loadAnimation(context, R2.Anim.bounce_animation);
        // The reverse animation loads the same bounce resource; the interpolator set on the next
        // line inverts it.
        reverseBounceAnimation = new RunnableAnimation(notificationLabel, R2.Anim.bounce_animation);
        reverseBounceAnimation.getAnimation().setInterpolator(DefaultUIViewGroup::distanceFromOne);

        applyStyles(context);
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Runs when the delay given to showNotification expires: it animates the label out, then runs
     * the action tied to that notification.
     */
    private void dismissNotification() {
        hideNotificationLabel();
        runPendingAction();
    }

    public void setDetectedQuad(Quad detectedQuad) {
        this.detectedQuad = detectedQuad;
    }

    /**
     * When the tick is disabled, the callback runs at once on the calling thread and nothing
     * becomes visible.
     */
    public void showTick(final Runnable finished) {
        if (tickView.isEnabled()) {
            tickView.setVisibility(View.VISIBLE);
            tickView.startTick(finished);
        } else {
            finished.run();
        }
    }

    public void showNotification(String message, Notification.NotificationAction action, Runnable pendingAction, int delay) {
        if (!notificationEnabled) return;

        // The previous notification's action runs before the new one takes its place, so a
        // replaced notification never loses its action.
        runPendingAction();
        this.pendingAction = pendingAction;

        // Removes every callback on this handler, so an earlier delayed dismissal cannot hide the
        // new message early.
        handler.removeCallbacksAndMessages(null);

        notificationLabel.setText(message);
        notificationLabel.setBackground(action == Notification.NotificationAction.WARNING ?
                warningBackground : infoBackground);

        if (notificationLabel.getVisibility() != View.VISIBLE) {
            notificationLabel.setVisibility(View.VISIBLE);
        }
        notificationLabel.startAnimation(bounceAnimation);

        // The delay is in milliseconds. Zero or a negative value schedules no dismissal, so the
        // label stays until hideNotificationLabel or hideRoi, and the action waits for the next
        // notification.
        if (delay > 0) {
            handler.postDelayed(this::dismissNotification, delay);
        }
    }

    /**
     * The spinner changes only when scanning is enabled and the ROI frame is either disabled or
     * visible. The setScanning(false) call at the start of showRoi therefore has an effect only if
     * the frame was already shown.
     */
    public void setScanning(boolean scanning) {
        if (!scanningEnabled) return;

        if (roiEnabled && roiView.getVisibility() == View.INVISIBLE) return;

        if (scanning) {
            scanningView.setVisibility(View.VISIBLE);
        } else {
            scanningView.setVisibility(View.INVISIBLE);
        }
    }

    public void showRoi() {
        setScanning(false);
        if (roiEnabled) {
            // The ROI view animates from zero values to the detected quad's P1 coordinates, width
            // and height; 200 is passed as the last argument.
            ResizeAnimation resizeAnimation = new ResizeAnimation(
                    roiView,
                    0,
                    detectedQuad.getP1().getX(),
                    0,
                    detectedQuad.getP1().getY(),
                    0,
                    detectedQuad.getWidth(),
                    0,
                    detectedQuad.getHeight(),
                    200
            );
            roiView.startAnimation(resizeAnimation);

            // The label's margins are offset 30 from the quad's P1. For P1 (40,100), the bottom
            // margin is 130 and the left and right margins are each 70.
            notificationLayoutParams.bottomMargin = detectedQuad.getP1().getY() + 30;
            notificationLayoutParams.leftMargin = detectedQuad.getP1().getX() + 30;
            notificationLayoutParams.rightMargin = notificationLayoutParams.leftMargin;
            notificationLabel.requestLayout();

            roiView.setVisibility(View.VISIBLE);
        }
    }

    public void showFaceDetection(Quad faceRoi) {
        if (faceDetectionEnabled && faceRoi != null) {
            faceDetectionView.setVisibility(View.VISIBLE);
            // Unlike showRoi, this call passes only the face quad's target position and size.
            ResizeAnimation resizeAnimation = new ResizeAnimation(
                    faceDetectionView,
                    faceRoi.getP1().getX(),
                    faceRoi.getP1().getY(),
                    faceRoi.getWidth(),
                    faceRoi.getHeight(),
                    200
            );
            faceDetectionView.startAnimation(resizeAnimation);
        }
    }

    /**
     * Here the label hides at once, with no animation, and the pending action does not run.
     */
    public void hideRoi() {
        setScanning(false);
        notificationLabel.setVisibility(View.INVISIBLE);
        if (roiEnabled) {
            roiView.setVisibility(View.INVISIBLE);
            // Zero size makes the next showRoi grow the frame from nothing. The label's side
            // margins return to 30, while its bottom margin keeps the last ROI value.
            roiView.getLayoutParams().width = 0;
            roiView.getLayoutParams().height = 0;
            roiView.requestLayout();
            notificationLayoutParams.leftMargin = 30;
            notificationLayoutParams.rightMargin = 30;
            notificationLabel.requestLayout();
        }
    }

    /**
     * Hide the face detection view
     */
    public void hideFaceDetection() {
        if (faceDetectionEnabled) {
            faceDetectionView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * This starts the reverse bounce only and does not change the label's visibility itself.
     */
    public void hideNotificationLabel() {
        if (notificationLabel.getVisibility() == View.VISIBLE) {
            notificationLabel.startAnimation(reverseBounceAnimation.getAnimation());
        }
    }


    /**
     * Hide audio switch.
     */
    public void hideAudioSwitch() {
        audioToggleButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns the audio switch widget.
     *
     * @return The audio switch {@link ToggleButton}
     */
    public ToggleButton getAudioSwitch() {
        return audioToggleButton;
    }
}
