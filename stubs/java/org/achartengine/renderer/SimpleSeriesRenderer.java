package org.achartengine.renderer;

// Stand-in for AChartEngine's SimpleSeriesRenderer (org.achartengine, not served here): how one series (or one
// pie slice) is drawn.

import android.graphics.Color;

public class SimpleSeriesRenderer {

    private int color = Color.BLUE;
    private boolean displayBoundingPoints = true;
    private boolean displayChartValues;
    private float chartValuesTextSize = 10;
    private BasicStroke stroke = BasicStroke.SOLID;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    /**
     * This stub has no getter for the flag, so nothing reads it. In AChartEngine it decides
     * whether points just outside the visible range are drawn.
     */
    public void setDisplayBoundingPoints(boolean display) {
        this.displayBoundingPoints = display;
    }

    public void setDisplayChartValues(boolean display) {
        this.displayChartValues = display;
    }

    public boolean isDisplayChartValues() {
        return displayChartValues;
    }

    public void setChartValuesTextSize(float textSize) {
        this.chartValuesTextSize = textSize;
    }

    public float getChartValuesTextSize() {
        return chartValuesTextSize;
    }

    public void setStroke(BasicStroke stroke) {
        this.stroke = stroke;
    }

    public BasicStroke getStroke() {
        return stroke;
    }
}
