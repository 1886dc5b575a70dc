/*
 * Loads an animation resource for a view and registers itself as that animation's listener. When
 * the animation starts the view is made visible, and when it ends the view is made invisible; an
 * optional runnable runs after each of these.
 */
package eu.wellevex.sdk.video.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class RunnableAnimation implements Animation.AnimationListener {

    private final View view;
    private final Animation animation;
    private Runnable onStart;
    private Runnable onCompletion;

    public RunnableAnimation(View view, int animationId) {
        this(view, animationId, null);
    }

    /**
     * Loading the animation needs the view's Context, so the view must not be null.
     */
    public RunnableAnimation(View view, int animationId, Runnable onCompletion) {
        this.view = view;
        this.animation = AnimationUtils.loadAnimation(view.getContext(), animationId);
        // If another listener is set on this animation later, it replaces this one, and the
        // visibility changes and runnables stop happening.
        this.animation.setAnimationListener(this);
        this.onCompletion = onCompletion;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        view.setVisibility(View.VISIBLE);
        if (onStart != null) {
            onStart.run();
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // INVISIBLE keeps the view's layout space, unlike GONE; onCompletion runs only after the
        // view is hidden.
        view.setVisibility(View.INVISIBLE);
        if (onCompletion != null) {
            onCompletion.run();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) { }

}
