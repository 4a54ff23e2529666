package app.periodically.events2

import k3.a_2
import m3.e_2

class MonthAxisFormatter2(
    private val indices: IntArray,
    private val fragment: EventDetailFragment
) : e_2() {

    override fun a(value: Float, axis: a_2): String? {
        val index = value.toInt()

        if (index >= indices.size) return "0"

        val monthNames = fragment.monthNamesShort
        val monthIndex = indices[index]

        return monthNames[monthIndex]
    }

}
