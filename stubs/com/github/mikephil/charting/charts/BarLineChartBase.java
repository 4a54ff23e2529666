// Stand-in for the MPAndroidChart library (com.github.mikephil.charting, 3.1 API), which no
// registry serves: written from the app's calls, with the members that they use and what those
// need.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/**
 * A chart view that keeps its data and axes and draws them plainly: the left axis with its
 * labels, the x axis labels from its formatter, grid and axis lines, the data (by the subclass),
 * and the marker at the value picked by a tap. Zoom, drag, animation, the right axis, the legend
 * and the description are not rebuilt. Offsets and sizes are in dp.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>>
        extends View {

    private static final float LABEL_GAP = 5f;

    private T mData;
    private String mNoDataText = "No chart data available.";
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private final Description mDescription = new Description();
    private MarkerView mMarker;
    private Highlight mHighlight;
    private float mMinOffset = 15f;
    private float mExtraTopOffset = 0f;
    private float mExtraBottomOffset = 0f;
    private boolean mDrawBorders = false;

    protected final float mDensity;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mContent = new RectF();

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(Color.GRAY);
        mLinePaint.setStrokeWidth(mDensity);
    }

    public void setData(T data) {
        mData = data;
        mHighlight = null;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    public void setMarker(MarkerView marker) {
        mMarker = marker;
    }

    /** Picks a value, whose marker is then drawn; null picks none. */
    public void highlightValue(Highlight highlight) {
        mHighlight = highlight;
        invalidate();
    }

    public void setMinOffset(float offset) {
        mMinOffset = offset;
    }

    public void setExtraTopOffset(float offset) {
        mExtraTopOffset = offset;
    }

    public void setExtraBottomOffset(float offset) {
        mExtraBottomOffset = offset;
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    public void setHardwareAccelerationEnabled(boolean enabled) {
        setLayerType(enabled ? LAYER_TYPE_HARDWARE : LAYER_TYPE_SOFTWARE, null);
    }

    // This stand-in neither drags nor zooms, so these settings have nothing to act on.

    public void setDragXEnabled(boolean enabled) {
    }

    public void setDragYEnabled(boolean enabled) {
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setDragDecelerationFrictionCoef(float coef) {
    }

    /** Resets zoom and drag: the whole data shows, as it always does here. */
    public void fitScreen() {
        invalidate();
    }

    /** Room on each side of the data's x range. */
    protected float xPadding() {
        return 0f;
    }

    protected abstract void drawData(Canvas canvas);

    /** The pixel x of an x value. */
    protected float px(float x) {
        float min = mXAxis.getAxisMinimum();
        return mContent.left + (x - min) / (mXAxis.getAxisMaximum() - min) * mContent.width();
    }

    /** The pixel y of a y value on the left axis. */
    protected float py(float y) {
        float min = mAxisLeft.getAxisMinimum();
        return mContent.bottom - (y - min) / (mAxisLeft.getAxisMaximum() - min) * mContent.height();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null || mData.getEntryCount() == 0) {
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setColor(Color.GRAY);
            mTextPaint.setTextSize(12f * mDensity);
            // The message is always gray here; MPAndroidChart uses its own info paint color, which
            // setNoDataTextColor changes.
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mTextPaint);
            return;
        }
        float pad = xPadding();
        // Axis ranges are recomputed only while drawing, so getAxisMinimum and getAxisMaximum lag
        // behind setData until the next draw; MPAndroidChart recalculates them when the data is
        // set.
        mXAxis.calculate(mData.getXMin() - pad, mData.getXMax() + pad);
        // No room is added above or below the data by default here, where MPAndroidChart's YAxis
        // pads ten percent of the range at each end.
        mAxisLeft.calculate(mData.getYMin(), mData.getYMax());
        float[] xValues = mXAxis.labelValues();
        float[] yValues = mAxisLeft.labelValues();

        float left = mMinOffset * mDensity;
        if (mAxisLeft.isEnabled()) left += widestLabel(mAxisLeft, yValues) + LABEL_GAP * mDensity;
        float band = 0f;
        if (mXAxis.isEnabled()) {
            double angle = Math.toRadians(mXAxis.getLabelRotationAngle());
            band = (float) (Math.abs(widestLabel(mXAxis, xValues) * Math.sin(angle))
                    + Math.abs(mTextPaint.getTextSize() * Math.cos(angle)));
        }
        float labels = mXAxis.isEnabled() ? band + mXAxis.getYOffset() * mDensity : 0f;
        boolean top = mXAxis.getPosition() == XAxis.XAxisPosition.TOP;
        mContent.set(left, (mMinOffset + mExtraTopOffset) * mDensity + (top ? labels : 0f),
                getWidth() - mMinOffset * mDensity,
                getHeight() - (mMinOffset + mExtraBottomOffset) * mDensity - (top ? 0f : labels));

        if (mAxisLeft.isEnabled()) {
            styleText(mAxisLeft, Paint.Align.RIGHT);
            float centre = (mTextPaint.ascent() + mTextPaint.descent()) / 2f;
            for (float v : yValues) {
                if (mAxisLeft.isDrawGridLinesEnabled()) {
                    canvas.drawLine(mContent.left, py(v), mContent.right, py(v), mLinePaint);
                }
                canvas.drawText(label(mAxisLeft, v), left - LABEL_GAP * mDensity, py(v) - centre,
                        mTextPaint);
            }
            if (mAxisLeft.isDrawAxisLineEnabled()) {
                canvas.drawLine(left, mContent.top, left, mContent.bottom, mLinePaint);
            }
        }
        if (mXAxis.isEnabled()) {
            styleText(mXAxis, Paint.Align.CENTER);
            float offset = mXAxis.getYOffset() * mDensity + band / 2f;
            float y = top ? mContent.top - offset : mContent.bottom + offset;
            float centre = (mTextPaint.ascent() + mTextPaint.descent()) / 2f;
            for (float v : xValues) {
                if (mXAxis.isDrawGridLinesEnabled()) {
                    canvas.drawLine(px(v), mContent.top, px(v), mContent.bottom, mLinePaint);
                }
                int saved = canvas.save();
                canvas.rotate(mXAxis.getLabelRotationAngle(), px(v), y);
                canvas.drawText(label(mXAxis, v), px(v), y - centre, mTextPaint);
                canvas.restoreToCount(saved);
            }
            if (mXAxis.isDrawAxisLineEnabled()) {
                float line = top ? mContent.top : mContent.bottom;
                canvas.drawLine(mContent.left, line, mContent.right, line, mLinePaint);
            }
        }
        if (mDrawBorders) canvas.drawRect(mContent, mLinePaint);

        int saved = canvas.save();
        canvas.clipRect(mContent);
        drawData(canvas);
        canvas.restoreToCount(saved);
        drawMarker(canvas);
    }

    private void drawMarker(Canvas canvas) {
        if (mMarker == null || mHighlight == null) return;
        IDataSet<? extends Entry> set = mData.getDataSetByIndex(mHighlight.getDataSetIndex());
        if (set == null) return;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (e.getX() == mHighlight.getX()) {
                mMarker.refreshContent(e, mHighlight);
                mMarker.draw(canvas, px(e.getX()), py(e.getY()));
                return;
            }
        }
    }

    /** A tap picks the entry nearest in x, or drops the pick when it is tapped again. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null || mData.getEntryCount() == 0) return super.onTouchEvent(event);
        // Any lifted finger counts as a tap here, even at the end of a swipe, and only the x
        // distance picks the entry; MPAndroidChart acts on single taps and also weighs the y
        // distance between data sets.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Highlight nearest = null;
            float distance = Float.MAX_VALUE;
            for (int i = 0; i < mData.getDataSetCount(); i++) {
                IDataSet<? extends Entry> set = mData.getDataSetByIndex(i);
                for (int j = 0; j < set.getEntryCount(); j++) {
                    Entry e = set.getEntryForIndex(j);
                    if (Math.abs(px(e.getX()) - event.getX()) < distance) {
                        distance = Math.abs(px(e.getX()) - event.getX());
                        nearest = new Highlight(e.getX(), e.getY(), i);
                    }
                }
            }
            boolean again = nearest != null && mHighlight != null
                    && nearest.getX() == mHighlight.getX()
                    && nearest.getDataSetIndex() == mHighlight.getDataSetIndex();
            // No value-selected listener is called, as this stub has none.
            highlightValue(again ? null : nearest);
            performClick();
        }
        return true;
    }

    private void styleText(AxisBase axis, Paint.Align align) {
        mTextPaint.setTypeface(axis.getTypeface());
        mTextPaint.setColor(axis.getTextColor());
        mTextPaint.setTextSize(axis.getTextSize() * mDensity);
        mTextPaint.setTextAlign(align);
    }

    private float widestLabel(AxisBase axis, float[] values) {
        styleText(axis, Paint.Align.LEFT);
        float widest = 0f;
        for (float v : values) widest = Math.max(widest, mTextPaint.measureText(label(axis, v)));
        return widest;
    }

    private static String label(AxisBase axis, float value) {
        String text = axis.getValueFormatter().getAxisLabel(value, axis);
        return text != null ? text : "";
    }
}
