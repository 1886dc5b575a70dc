/*
 * Clips every child to a circle centred in the view: onSizeChanged builds a circle path whose
 * radius is half the shorter side, and dispatchDraw clips the canvas to it only while the children
 * draw.
 */
package eu.wellevex.sdk.video.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CircularFrameLayout extends FrameLayout {

    private Path circlePath;

    public CircularFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int saveCount = canvas.save();
        canvas.clipPath(circlePath);
        super.dispatchDraw(canvas);
        // Restoring to the saved count removes the clip, so drawing after the children is not cut
        // to the circle.
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (width != oldWidth || height != oldHeight) {
            // A 300x200 view gets radius 100 centred at (150,100), so the circle touches the top
            // and bottom edges.
            int radius = Math.min(width, height) / 2;
            circlePath = new Path();
            circlePath.addCircle(width / 2, height / 2, radius, Path.Direction.CW);
        }
    }
}
