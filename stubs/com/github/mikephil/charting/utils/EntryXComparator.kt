// Stand-in for the MPAndroidChart library (com.github.mikephil.charting, 3.1 API), which no
// registry serves: written from the app's calls, with the members that they use and what those
// need.
package com.github.mikephil.charting.utils

import com.github.mikephil.charting.data.Entry

/** Orders entries by x, the order a chart's data sets are kept in. */
class EntryXComparator : Comparator<Entry> {
    /**
     * Float.compareTo puts -0 before 0; the library's subtraction counts them as equal.
     */
    override fun compare(a: Entry, b: Entry): Int = a.x.compareTo(b.x)
}
