// Stand-in for the MPAndroidChart library (com.github.mikephil.charting, 3.1 API), which no
// registry serves: written from the app's calls, with the members that they use and what those
// need.
package com.github.mikephil.charting.data

/** One bar of a bar chart: its x position and its height. */
class BarEntry(x: Float, y: Float) : Entry(x, y)
