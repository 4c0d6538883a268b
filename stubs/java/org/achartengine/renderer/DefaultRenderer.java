package org.achartengine.renderer;

// Stand-in for AChartEngine's DefaultRenderer (org.achartengine, not served here): the settings of a whole chart
// and the renderers of its series. The view drawn from it is a still picture: the zoom, pan, click and scroll
// settings are kept but there is nothing for them to act on.

import android.graphics.Color;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {

    private final List<SimpleSeriesRenderer> renderers = new ArrayList<>();

    private String chartTitle = "";
    private float chartTitleTextSize = 15;
    private int backgroundColor = Color.BLACK;
    private boolean applyBackgroundColor;
    private int labelsColor = Color.LTGRAY;
    private float labelsTextSize = 10;
    private float axisTitleTextSize = 12;
    private float legendTextSize = 12;
    private int legendHeight;
    private boolean fitLegend;
    private boolean showLabels = true;
    private boolean displayValues;
    private float startAngle;
    private boolean showGrid;
    private boolean antialiasing = true;
    private Typeface textTypeface = Typeface.DEFAULT;
    private int[] margins = new int[]{20, 30, 10, 20};
    private boolean zoomEnabled = true;
    private boolean panEnabled = true;
    private boolean zoomButtonsVisible;
    private boolean externalZoomEnabled;
    private boolean clickEnabled;
    private boolean inScroll;

    /**
     * Renderers can only be added in this stub. AChartEngine also offers removeSeriesRenderer and
     * removeAllRenderers.
     */
    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public void setChartTitle(String title) {
        this.chartTitle = title;
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public void setChartTitleTextSize(float textSize) {
        this.chartTitleTextSize = textSize;
    }

    public float getChartTitleTextSize() {
        return chartTitleTextSize;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        this.applyBackgroundColor = apply;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public void setLabelsColor(int color) {
        this.labelsColor = color;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    public void setLabelsTextSize(float textSize) {
        this.labelsTextSize = textSize;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setAxisTitleTextSize(float textSize) {
        this.axisTitleTextSize = textSize;
    }

    public float getAxisTitleTextSize() {
        return axisTitleTextSize;
    }

    public void setLegendTextSize(float textSize) {
        this.legendTextSize = textSize;
    }

    public float getLegendTextSize() {
        return legendTextSize;
    }

    public void setLegendHeight(int height) {
        this.legendHeight = height;
    }

    public int getLegendHeight() {
        return legendHeight;
    }

    public void setFitLegend(boolean fit) {
        this.fitLegend = fit;
    }

    /** Whether the legend's height grows to fit all its entries. */
    public boolean isFitLegend() {
        return fitLegend;
    }

    public void setShowLabels(boolean show) {
        this.showLabels = show;
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public void setDisplayValues(boolean display) {
        this.displayValues = display;
    }

    public boolean isDisplayValues() {
        return displayValues;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

    public float getStartAngle() {
        return startAngle;
    }

    public void setShowGrid(boolean show) {
        this.showGrid = show;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setAntialiasing(boolean antialiasing) {
        this.antialiasing = antialiasing;
    }

    public boolean isAntialiasing() {
        return antialiasing;
    }

    public void setTextTypeface(String familyName, int style) {
        this.textTypeface = Typeface.create(familyName, style);
    }

    public Typeface getTextTypeface() {
        return textTypeface;
    }

    /** Margins in pixels: top, left, bottom, right. */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public int[] getMargins() {
        return margins;
    }

    public void setZoomEnabled(boolean enabled) {
        this.zoomEnabled = enabled;
    }

    public void setPanEnabled(boolean enabled) {
        this.panEnabled = enabled;
    }

    public void setZoomButtonsVisible(boolean visible) {
        this.zoomButtonsVisible = visible;
    }

    public void setExternalZoomEnabled(boolean enabled) {
        this.externalZoomEnabled = enabled;
    }

    public void setClickEnabled(boolean enabled) {
        this.clickEnabled = enabled;
    }

    public void setInScroll(boolean inScroll) {
        this.inScroll = inScroll;
    }
}
