/*
 * Chart marker that shows the highlighted entry's y value as a whole number in the primary locale.
 * It sits centred horizontally on the point and is raised above it by offsetDp converted to
 * pixels. That offset is worked out on the first getOffset call and cached.
 */
package app.periodically.events

import android.content.Context
import android.util.TypedValue
import android.widget.TextView

import app.periodically.R

import com.github.mikephil.charting.components.MarkerView

import com.github.mikephil.charting.data.Entry

import com.github.mikephil.charting.highlight.Highlight

import com.github.mikephil.charting.utils.MPPointF

import app.periodically.util.AppUtils

class ChartCustomMarker @JvmOverloads constructor(
    context: Context, layoutResource: Int,
    private var offsetDp: Float = 0f
) : MarkerView(context, layoutResource) {
    private val markerText: TextView = findViewById(R.id.custom_marker_text_view)
    private var cachedOffset: MPPointF? = null

    override fun refreshContent(entry: Entry, highlight: Highlight) {
        val value = entry.y
        // toInt truncates toward zero, so a value of 3.9 is shown as "3".
        val text = String.format(AppUtils.getPrimaryLocale(context!!), "%d", value.toInt())
        markerText.text = text
        // Called after the text is set so the base marker handles its content with the new value.
        super.refreshContent(entry, highlight)
    }

    override fun getOffset(): MPPointF {
        // Width and height are read only once, so later size changes do not move the marker.
        // Example: width 80, height 40, offsetDp 4 at density 2 gives (-40, -48).
        return cachedOffset ?: run {
            val offsetPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                offsetDp,
                context!!.getResources().getDisplayMetrics()
            ).toInt().toFloat()
            MPPointF(-(width / 2f), -height - offsetPx)
        }.also { cachedOffset = it }
    }
}
