/*
 * Animates a view's size and position inside a ConstraintLayout by moving its layout params'
 * width, height, left margin and top margin from start values to target values. Both constructors
 * feed one initializer, and the shorter one takes the view's current params as the start values.
 * On each frame the shared layout params object is rewritten and a new layout is requested.
 */
package eu.wellevex.sdk.video.ui.animation;

import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {

    private View view;
    private int targetWidth;
    private int targetHeight;
    private int startWidth;
    private int startHeight;
    private int targetTop;
    private int targetLeft;
    private int startTop;
    private int startLeft;

    /**
     * Reads the start values from the view's current leftMargin, topMargin, width and height. The
     * view must carry ConstraintLayout.LayoutParams, or the cast throws ClassCastException.
     */
    public ResizeAnimation(View view, int targetLeft, int targetTop, int targetWidth, int
            targetHeight, int duration) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        initialize(view, params.leftMargin, targetLeft, params.topMargin, targetTop, params
                .width, targetWidth, params.height, targetHeight, duration);
    }

    public ResizeAnimation(View view, int startLeft, int targetLeft, int startTop, int targetTop,
                           int startWidth, int targetWidth, int startHeight, int targetHeight,
                           int duration) {
        initialize(view, startLeft, targetLeft, startTop, targetTop, startWidth, targetWidth,
                startHeight, targetHeight, duration);
    }

    private void initialize(View view, int startLeft, int targetLeft, int startTop, int targetTop,
                            int startWidth, int targetWidth, int startHeight, int targetHeight,
                            int duration) {
        this.targetTop = targetTop;
        this.targetLeft = targetLeft;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.startWidth = startWidth;
        this.startHeight = startHeight;
        this.startTop = startTop;
        this.startLeft = startLeft;
        this.view = view;
        // The duration is in milliseconds, as Animation.setDuration expects.
        this.setDuration(duration);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        // Each value is start plus its share of the distance. For example, with startWidth 100,
        // targetWidth 300 and interpolatedTime 0.5, the width is 100 + 200 * 0.5 = 200; the int
        // cast truncates fractions toward zero.
        lp.width = (int) (startWidth + (targetWidth - startWidth) * interpolatedTime);
        lp.height = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
        lp.leftMargin = (int) (startLeft + (targetLeft - startLeft) * interpolatedTime);
        lp.topMargin = (int) (startTop + (targetTop - startTop) * interpolatedTime);
        // Changing the params alone does not move the view; requestLayout makes the parent lay it
        // out again with the new size and margins.
        view.requestLayout();
    }

}
