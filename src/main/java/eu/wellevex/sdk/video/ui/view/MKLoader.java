/*
 * Shows a loading indicator: a LoaderView chosen by the mk_type attribute draws onto this view's
 * canvas and calls back through reDraw to request a redraw. Visibility and colour come from the
 * theme's Loader style. Measuring uses the indicator's desired size, and every layout pass resizes
 * the indicator and sets up its animation again.
 */
package eu.wellevex.sdk.video.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.tuyenmonkey.mkloader.callback.InvalidateListener;
import com.tuyenmonkey.mkloader.type.LoaderView;
import com.tuyenmonkey.mkloader.util.LoaderGenerator;

import eu.wellevex.sdk.video.R2;

/**
 * Invalidates whenever reDraw() is called through InvalidateListener.
 */
public class MKLoader extends View implements InvalidateListener {

    private LoaderView indicator;

    public MKLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, R2.Attr.Loader);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray mkLoaderTa = context.obtainStyledAttributes(attrs, R2.Styleable.MKLoader);
        // The type is -1 when the attribute is absent and is passed to LoaderGenerator unchanged.
        int loaderType = mkLoaderTa.getInt(R2.Styleable.MKLoader_mk_type, -1);
        indicator = LoaderGenerator.generateLoaderView(loaderType);
        mkLoaderTa.recycle();

        // With null attrs, only values from the theme attribute passed as defStyleAttr are read,
        // not those on the XML tag.
        TypedArray ts = context.obtainStyledAttributes(null, R2.Styleable.Loader, defStyleAttr, 0);

        boolean show = ts.getBoolean(R2.Styleable.Loader_eid_show, true);
        if (show) {
            setVisibility(View.VISIBLE);

            // The colour is applied only when the loader is shown; otherwise the indicator keeps
            // its own colour.
            int color = ts.getColor(R2.Styleable.Loader_eid_backgroundColor, getResources().getColor(R2.Color.colorCivitana));
            indicator.setColor(color);
        } else {
            setVisibility(View.INVISIBLE);
        }

        ts.recycle();
    }

    @Override
    public void reDraw() {
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is attached only when the indicator reports itself detached.
        if (indicator != null && indicator.isDetached()) {
            indicator.setInvalidateListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (indicator != null) {
            indicator.onDetach();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        indicator.draw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        indicator.setSize(getWidth(), getHeight());
        indicator.initializeObjects();
        indicator.setUpAnimation();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize returns the indicator's desired size unless the measure spec is exact or
        // caps it lower.
        int width = resolveSize(indicator.getDesiredWidth(), widthMeasureSpec);
        int height = resolveSize(indicator.getDesiredHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
