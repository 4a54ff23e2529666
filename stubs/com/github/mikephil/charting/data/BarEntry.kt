package com.github.mikephil.charting.data

/** Stand-in for MPAndroidChart's bar value: an Entry drawn as a bar. */
open class BarEntry(x: Float, y: Float) : Entry(x, y)
