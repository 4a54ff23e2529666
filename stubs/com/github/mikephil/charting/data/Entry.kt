// Stand-in for the MPAndroidChart library (com.github.mikephil.charting, 3.1 API), which no
// registry serves: written from the app's calls, with the members that they use and what those
// need.
package com.github.mikephil.charting.data

/** One point of a chart: its x position and its y value. */
open class Entry(var x: Float, var y: Float)
