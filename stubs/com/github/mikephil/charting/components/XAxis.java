// Stand-in for the MPAndroidChart library (com.github.mikephil.charting, 3.1 API), which no
// registry serves: written from the app's calls, with the members that they use and what those
// need.
package com.github.mikephil.charting.components;

/** The x axis: its labels can sit above or below the chart and be turned by an angle. */
public class XAxis extends AxisBase {

    /**
     * Only two positions here; MPAndroidChart also has BOTH_SIDED, TOP_INSIDE and BOTTOM_INSIDE.
     */
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition mPosition = XAxisPosition.TOP;
    private float mLabelRotationAngle = 0f;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }

    public void setLabelRotationAngle(float degrees) {
        mLabelRotationAngle = degrees;
    }

    public float getLabelRotationAngle() {
        return mLabelRotationAngle;
    }
}
