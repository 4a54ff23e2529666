// Stand-in for the MPAndroidChart library (com.github.mikephil.charting, 3.1 API), which no
// registry serves: written from the app's calls, with the members that they use and what those
// need.
package com.github.mikephil.charting.highlight

/** The picked value of a chart: the entry's x and y, and the index of its data set. */
class Highlight(val x: Float, val y: Float, val dataSetIndex: Int)
