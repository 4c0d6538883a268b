package org.achartengine.renderer;

// Stand-in for AChartEngine's XYSeriesRenderer (org.achartengine, not served here): how one line series and
// its points are drawn.

import android.graphics.Paint;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {

    /**
     * The point style starts as null in this stub, where AChartEngine starts at POINT. This stub's
     * PointStyle has no POINT value.
     */
    private PointStyle pointStyle;
    private float pointStrokeWidth = 1;
    private boolean fillPoints;
    private float chartValuesSpacing = 5;
    private Paint.Align chartValuesTextAlign = Paint.Align.CENTER;
    private float lineWidth = 1;

    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public void setPointStrokeWidth(float width) {
        this.pointStrokeWidth = width;
    }

    public float getPointStrokeWidth() {
        return pointStrokeWidth;
    }

    public void setFillPoints(boolean fill) {
        this.fillPoints = fill;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }

    public void setChartValuesSpacing(float spacing) {
        this.chartValuesSpacing = spacing;
    }

    public float getChartValuesSpacing() {
        return chartValuesSpacing;
    }

    public void setChartValuesTextAlign(Paint.Align align) {
        this.chartValuesTextAlign = align;
    }

    public Paint.Align getChartValuesTextAlign() {
        return chartValuesTextAlign;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }
}
