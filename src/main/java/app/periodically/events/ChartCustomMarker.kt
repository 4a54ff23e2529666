package app.periodically.events

import android.content.Context
import android.util.TypedValue
import android.widget.TextView

import app.periodically.R

import com.github.mikephil.charting.components.MarkerView

import l3.m_2

import n3.d_2

import t3.e_2

import util.AppUtils

class ChartCustomMarker @JvmOverloads constructor(
    context: Context, layoutResource: Int,
    private var offsetDp: Float = 0f
) : MarkerView(context, layoutResource) {
    private val markerText: TextView = findViewById(R.id.custom_marker_text_view)
    private var cachedOffset: e_2? = null

    override fun b(entry: m_2, highlight: d_2) {
        val value = entry.c()
        // The value is truncated, not rounded, before formatting: 12.7 shows as 12.
        val text = String.format(AppUtils.getPrimaryLocale(context!!), "%d", value.toInt())
        markerText.text = text
        super.b(entry, highlight)
    }

    override fun getOffset(): e_2 {
        // Computed once from the size at the first call. Example: width 100, height 40, offsetDp 8
        // at density 2 gives offsetPx 16 and an offset of (-50, -56).
        return cachedOffset ?: run {
            val offsetPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                offsetDp,
                context!!.getResources().getDisplayMetrics()
            ).toInt().toFloat()
            e_2(-(width / 2f), -height - offsetPx)
        }.also { cachedOffset = it }
    }
}
