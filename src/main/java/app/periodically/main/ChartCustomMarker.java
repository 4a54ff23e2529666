/*
 * Shows the highlighted chart entry's y value as a whole number, formatted in the app's primary
 * locale. It places itself centred above the touched point, raised by an optional gap given in dp.
 * The offset is worked out on first use and kept for all later calls.
 */
package app.periodically.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import app.periodically.R;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import app.periodically.util.AppUtils;

@SuppressLint("ViewConstructor")
public class ChartCustomMarker extends MarkerView {

    private Context context;
    private TextView markerText;
    private MPPointF offset;

    /**
     * Extra gap in dp between the point and the marker's bottom edge; stays 0 when the
     * two-argument constructor is used.
     */
    private float offsetDp;

    public ChartCustomMarker(Context context, int layoutResource) {
        super(context, layoutResource);
        this.context = context;
        markerText = findViewById(R.id.custom_marker_text_view);
    }

    public ChartCustomMarker(Context context, int layoutResource, float offsetDp) {
        this(context, layoutResource);
        this.offsetDp = offsetDp;
    }

    @Override
    public void refreshContent(Entry entry, Highlight highlight) {
        // The cast truncates toward zero, so a y of 12.7 shows as "12" and -3.9 as "-3".
        int i = (int) entry.getY();
        String text = String.format(AppUtils.INSTANCE.getPrimaryLocale(context), "%d", i);
        markerText.setText(text);
        // The base class measures the marker again for the new text.
        super.refreshContent(entry, highlight);
    }

    @Override
    public MPPointF getOffset() {

        // The offset is built once and cached, so it keeps the width and height the marker had at
        // the first call.
        if (offset == null) {
            // The int cast drops fractional pixels: 8 dp at a density of 2.625 gives 21.0 px, and
            // 8 dp at 1.33 gives 10.64, kept as 10.
            float offsetPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                offsetDp, context.getResources().getDisplayMetrics());
            // Shifting x by minus half the width centres the marker on the point; shifting y by
            // minus the height and the gap puts its bottom edge offsetPx above the point.
            offset = new MPPointF(-(getWidth() / 2f), -getHeight() - offsetPx);
        }

        return offset;
    }

}
