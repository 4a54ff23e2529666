/*
 * Maps a chart x-axis value to a short month name: the truncated value picks a zero-based month
 * number from indices, which then indexes the fragment's monthNamesShort.
 */
package app.periodically.events2

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter

class MonthAxisFormatter(
    private val indices: IntArray,
    private val fragment: EventDetailFragment
) : ValueFormatter() {

    override fun getAxisLabel(value: Float, axis: AxisBase): String? {
        val index = value.toInt()

        // A value of 6.0 with six indices returns the label "0".
        if (index >= indices.size) return "0"

        val monthNames = fragment.monthNamesShort
        val monthIndex = indices[index]

        return monthNames[monthIndex]
    }
}
