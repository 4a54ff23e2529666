package app.periodically.events2

import k3.a_2
import m3.e_2

class MonthAxisFormatter(
    private val indices: IntArray,
    private val fragment: EventDetailFragment
) : e_2() {

    override fun a(value: Float, axis: a_2): String? {
        val index = value.toInt()

        // Positions past the last bar are labelled "0" rather than indexing out of range.
        if (index >= indices.size) return "0"

        val monthNames = fragment.monthNamesShort
        val monthIndex = indices[index]

        return monthNames[monthIndex]
    }
}
