package org.achartengine.renderer;

// Stand-in for AChartEngine's BasicStroke (org.achartengine, not served here): the line style of a series;
// SOLID is an unbroken line.

public class BasicStroke {

    public static final BasicStroke SOLID = new BasicStroke(null);

    private final float[] intervals;

    private BasicStroke(float[] intervals) {
        this.intervals = intervals;
    }

    /** The dash pattern (on, off, ...), or null for an unbroken line. */
    public float[] getIntervals() {
        return intervals;
    }
}
