/*
 * Draws a success tick: a 315-degree arc is traced over the first 2/5 of the configured duration,
 * then the check stroke over the remaining 3/5. onDraw computes progress from wall-clock time and
 * re-posts itself every 16 ms. startTick builds the paths for the current size and stores a
 * callback. Once elapsed time passes duration + 900 ms, reset clears the paths and runs the
 * callback.
 */
package eu.wellevex.sdk.video.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import eu.wellevex.sdk.video.ui.configuration.TickConfiguration;

public class TickView extends View {

    private Path checkPath = new Path();
    private Path circlePath = new Path();
    private Paint paint = new Paint();
    private PathMeasure checkMeasure = new PathMeasure();
    private PathMeasure circleMeasure = new PathMeasure();
    private Path segmentPath = new Path();
    private long startTime;

    private final RectF circleBounds = new RectF();

    private boolean running = false;
    private Runnable onFinished;

    private Boolean enabled;
    private int duration;

    public TickView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TickConfiguration tickConfiguration = new TickConfiguration(context);
        this.enabled = tickConfiguration.isShow();
        this.duration = tickConfiguration.getDurationTime();
        paint.setColor(tickConfiguration.getLinesColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(tickConfiguration.getLinesWidth());
        paint.setAntiAlias(true);

        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    private void buildPaths() {
        int width = getWidth();
        int height = getHeight();
        // The radius is a third of the shorter side, so a 300x600 view gets radius 100.
        int radius = width < height ? width / 3 : height / 3;

        circleBounds.set(width / 2 - radius, height / 2 - radius, width / 2 + radius, height / 2 + radius);
        // Android angles run clockwise from 3 o'clock, so the arc starts at upper right and leaves
        // a 45-degree gap there.
        circlePath.addArc(circleBounds, -45, 315);
        checkPath.moveTo(width / 2 - radius / 2, height / 2 - radius / 2);
        checkPath.lineTo(width / 2, height / 2 + radius / 4);
        // For 300x600, the check runs (100,200) → (150,350) → (300,150), exiting through the arc's
        // gap.
        checkPath.lineTo(width / 2 + (width < height ? width / 2 : width / 5), height / 2 - (width < height ? height / 4 : height / 2));
    }

    /**
     * Fresh paths are needed because buildPaths appends to the existing ones; running = false
     * makes onDraw call this at most once per tick.
     */
    private void reset() {
        running = false;
        checkPath = new Path();
        circlePath = new Path();
        checkMeasure = new PathMeasure();
        circleMeasure = new PathMeasure();
        segmentPath = new Path();
        if (onFinished != null) onFinished.run();
    }

    /**
     * Starts the success tick animation, or runs the callback at once when the tick is disabled.
     *
     * @param finished Callback to run when finished
     */
    public void startTick(final Runnable finished) {
        if (!enabled) {
            finished.run();
            return;
        }
        this.startTime = System.currentTimeMillis();
        this.running = true;
        buildPaths();
        postInvalidate();
        onFinished = finished;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!enabled) {
            return;
        }
        long now = System.currentTimeMillis();
        long elapsed = now - startTime;
        // With duration 1000, the animation ends after 1900 ms.
        if (elapsed > (duration - 100) + 1000) {
            if (running) {
                reset();
            }
        } else {
            checkMeasure.setPath(checkPath, false);
            circleMeasure.setPath(circlePath, false);
            if (elapsed < (duration * 2) / 5) {
                // With duration 1000, at 200 ms half the arc length (200/400) is drawn.
                circleMeasure.getSegment(0, (circleMeasure.getLength() * elapsed) / ((duration * 2) / 5), segmentPath, true);
            } else {
                canvas.drawPath(circlePath, paint);
                // At 700 ms, the check is half drawn: (700 - 400) / 600. Once the distance passes
                // the length, getSegment clamps it, so the full check is drawn.
                checkMeasure.getSegment(0, (checkMeasure.getLength() * (elapsed - (duration * 2) / 5)) / ((duration * 3) / 5), segmentPath, true);
            }
            canvas.drawPath(segmentPath, paint);
            if (elapsed < duration + 1000) {
                postInvalidateDelayed(16);
            }
        }
    }

}
