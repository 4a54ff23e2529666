package com.github.mikephil.charting.data

/** Stand-in for MPAndroidChart's chart value (the library is not served): a point at x, y. */
open class Entry(var x: Float, var y: Float)
