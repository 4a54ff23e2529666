// Stand-in for the MPAndroidChart library (com.github.mikephil.charting, 3.1 API), which no
// registry serves: written from the app's calls, with the members that they use and what those
// need.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * The view a chart draws at a picked value: the given layout, filled in by refreshContent and
 * moved from the point by getOffset.
 */
public class MarkerView extends RelativeLayout {

    private final MPPointF mOffset = new MPPointF(0f, 0f);

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
        measureAndLayout();
    }

    /** Shows the picked entry; subclasses fill in their views. */
    public void refreshContent(Entry e, Highlight highlight) {
        measureAndLayout();
    }

    /** Where the marker's top left corner sits from the point, in pixels. */
    public MPPointF getOffset() {
        return mOffset;
    }

    /** Draws the marker at a point of the chart, kept inside the canvas. */
    public void draw(Canvas canvas, float posX, float posY) {
        measureAndLayout();
        MPPointF offset = getOffset();
        // The marker is always kept on the canvas here; MPAndroidChart's MarkerView shifts it into
        // the chart only once setChartView is given, which this stub lacks.
        float x = Math.max(0f, Math.min(posX + offset.x, canvas.getWidth() - getWidth()));
        float y = Math.max(0f, Math.min(posY + offset.y, canvas.getHeight() - getHeight()));
        int saved = canvas.save();
        canvas.translate(x, y);
        draw(canvas);
        canvas.restoreToCount(saved);
    }

    private void measureAndLayout() {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }
}
