package org.achartengine.renderer;

// Stand-in for AChartEngine's XYMultipleSeriesRenderer (org.achartengine, not served here): the settings of an
// XY chart: axes, their ranges and labels, grid and margins colour. Ranges not set follow the data. Charts
// are drawn horizontal and as lines, so the orientation and bar spacing are kept only.

import android.graphics.Color;
import android.graphics.Paint;

import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer extends DefaultRenderer {

    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    }

    private Orientation orientation = Orientation.HORIZONTAL;
    private int xLabels = 5;
    private int yLabels = 5;
    private String xTitle = "";
    private String yTitle = "";
    private boolean showGridX;
    private boolean showGridY;
    private Paint.Align xLabelsAlign = Paint.Align.CENTER;
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private float yLabelsPadding;
    /**
     * An unset axis bound is NaN here, so a caller must test it with Double.isNaN rather than ==.
     * AChartEngine marks an unset bound with its own non-NaN value.
     */
    private double xAxisMin = Double.NaN;
    private double xAxisMax = Double.NaN;
    /**
     * This stub keeps no Y minimum at all, so the bottom of the Y range always follows the data.
     * AChartEngine also has setYAxisMin.
     */
    private double yAxisMax = Double.NaN;
    private double barSpacing;
    private int marginsColor = Color.TRANSPARENT;
    private final Map<Double, String> xTextLabels = new TreeMap<>();
    private boolean panXEnabled = true;
    private boolean panYEnabled = true;
    private boolean zoomXEnabled = true;
    private boolean zoomYEnabled = true;

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    /** How many numeric X labels to draw (0 draws only the text labels). */
    public void setXLabels(int count) {
        this.xLabels = count;
    }

    public int getXLabels() {
        return xLabels;
    }

    public void setYLabels(int count) {
        this.yLabels = count;
    }

    public int getYLabels() {
        return yLabels;
    }

    public void setXTitle(String title) {
        this.xTitle = title;
    }

    public String getXTitle() {
        return xTitle;
    }

    public void setYTitle(String title) {
        this.yTitle = title;
    }

    public String getYTitle() {
        return yTitle;
    }

    public void setShowGridX(boolean show) {
        this.showGridX = show;
    }

    public boolean isShowGridX() {
        return showGridX;
    }

    public void setShowGridY(boolean show) {
        this.showGridY = show;
    }

    public boolean isShowGridY() {
        return showGridY;
    }

    public void setXLabelsAlign(Paint.Align align) {
        this.xLabelsAlign = align;
    }

    public Paint.Align getXLabelsAlign() {
        return xLabelsAlign;
    }

    public void setYLabelsAlign(Paint.Align align) {
        this.yLabelsAlign = align;
    }

    public Paint.Align getYLabelsAlign() {
        return yLabelsAlign;
    }

    public void setYLabelsPadding(float padding) {
        this.yLabelsPadding = padding;
    }

    public float getYLabelsPadding() {
        return yLabelsPadding;
    }

    public void setXAxisMin(double min) {
        this.xAxisMin = min;
    }

    public double getXAxisMin() {
        return xAxisMin;
    }

    public void setXAxisMax(double max) {
        this.xAxisMax = max;
    }

    public double getXAxisMax() {
        return xAxisMax;
    }

    public void setYAxisMax(double max) {
        this.yAxisMax = max;
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    /** Space between bars, as a share of a bar's width (bar charts only). */
    public void setBarSpacing(double spacing) {
        this.barSpacing = spacing;
    }

    public void setMarginsColor(int color) {
        this.marginsColor = color;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public Map<Double, String> getXTextLabels() {
        return xTextLabels;
    }

    /**
     * The per-axis pan and zoom flags are stored without getters, and they are separate from the
     * inherited single-flag setters, so nothing here reads either kind.
     */
    public void setPanEnabled(boolean enabledX, boolean enabledY) {
        this.panXEnabled = enabledX;
        this.panYEnabled = enabledY;
    }

    public void setZoomEnabled(boolean enabledX, boolean enabledY) {
        this.zoomXEnabled = enabledX;
        this.zoomYEnabled = enabledY;
    }
}
