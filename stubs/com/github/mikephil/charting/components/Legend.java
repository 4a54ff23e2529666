// Stand-in for the MPAndroidChart library (com.github.mikephil.charting, 3.1 API), which no
// registry serves: written from the app's calls, with the members that they use and what those
// need.
package com.github.mikephil.charting.components;

/** The chart's legend; this stand-in does not draw it. */
public class Legend extends ComponentBase {
}
