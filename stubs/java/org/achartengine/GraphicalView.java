/*
 * onDraw lays the chart out inside the renderer's margins. It paints the background, draws the
 * title and then the legend along the bottom, shrinking the area by the height each takes, and
 * passes what remains to drawPie or drawLines. drawLines maps values to pixels through xPos and
 * yPos. Measuring asks for 250 dp of height and, when the width is unconstrained, the same width.
 * The view has no touch handling, so panning and zooming, which AChartEngine's view offers, do
 * nothing here.
 */
package org.achartengine;

// Stand-in for AChartEngine's GraphicalView (org.achartengine, not served here): a plain view that holds a
// chart's series and renderer and draws them on its Canvas: a pie chart (slices and legend) or a line chart
// (axes, labels, lines, points, values and legend).

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.DecimalFormat;
import java.util.Map;

public class GraphicalView extends View {

    private static final int DEFAULT_HEIGHT_DP = 250;

    private final CategorySeries pieSeries;
    private final XYMultipleSeriesDataset xyDataset;
    private final DefaultRenderer renderer;
    private final Paint paint = new Paint();
    private final DecimalFormat valueFormat = new DecimalFormat("0.##");

    GraphicalView(Context context, CategorySeries pieSeries, XYMultipleSeriesDataset xyDataset, DefaultRenderer renderer) {
        super(context);
        this.pieSeries = pieSeries;
        this.xyDataset = xyDataset;
        this.renderer = renderer;
    }

    /** Draws the chart again, after its series or renderer changed. */
    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultHeight = (int) (DEFAULT_HEIGHT_DP * getResources().getDisplayMetrics().density);
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? defaultHeight : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(defaultHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.reset();
        paint.setAntiAlias(renderer.isAntialiasing());
        paint.setTypeface(renderer.getTextTypeface());
        int[] margins = renderer.getMargins();
        RectF area = new RectF(margins[1], margins[0], getWidth() - margins[3], getHeight() - margins[2]);

        if (renderer.isApplyBackgroundColor()) {
            if (renderer instanceof XYMultipleSeriesRenderer) {
                canvas.drawColor(((XYMultipleSeriesRenderer) renderer).getMarginsColor());
                paint.setColor(renderer.getBackgroundColor());
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(area, paint);
            } else {
                canvas.drawColor(renderer.getBackgroundColor());
            }
        }

        String title = renderer.getChartTitle();
        if (title != null && !title.isEmpty()) {
            paint.setColor(renderer.getLabelsColor());
            paint.setTextSize(renderer.getChartTitleTextSize());
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(title, getWidth() / 2f, area.top + renderer.getChartTitleTextSize(), paint);
            area.top += renderer.getChartTitleTextSize() * 1.5f;
        }

        String[] legendTitles;
        int[] legendColors;
        if (pieSeries != null) {
            legendTitles = new String[pieSeries.getItemCount()];
            for (int i = 0; i < legendTitles.length; i++) {
                legendTitles[i] = pieSeries.getCategory(i).trim()
                        + (renderer.isDisplayValues() ? " " + valueFormat.format(pieSeries.getValue(i)) : "");
            }
        } else {
            legendTitles = new String[xyDataset.getSeriesCount()];
            for (int i = 0; i < legendTitles.length; i++) {
                legendTitles[i] = xyDataset.getSeriesAt(i).getTitle();
            }
        }
        legendColors = new int[legendTitles.length];
        for (int i = 0; i < legendColors.length; i++) {
            legendColors[i] = seriesRenderer(i).getColor();
        }
        area.bottom -= drawLegend(canvas, area, legendTitles, legendColors);

        if (pieSeries != null) {
            drawPie(canvas, area);
        } else {
            drawLines(canvas, area, (XYMultipleSeriesRenderer) renderer);
        }
    }

    /**
     * Series beyond the renderer count reuse renderers cyclically, and a default renderer stands
     * in when there are none; AChartEngine's factories refuse such counts instead.
     */
    private SimpleSeriesRenderer seriesRenderer(int index) {
        int count = renderer.getSeriesRendererCount();
        return count == 0 ? new SimpleSeriesRenderer() : renderer.getSeriesRendererAt(index % count);
    }

    /** Draws one legend line per entry at the bottom of the area; returns the height it took. */
    private float drawLegend(Canvas canvas, RectF area, String[] titles, int[] colors) {
        float textSize = renderer.getLegendTextSize();
        float lineHeight = textSize * 1.4f;
        float height = renderer.isFitLegend() || renderer.getLegendHeight() == 0
                ? lineHeight * titles.length : Math.max(renderer.getLegendHeight(), lineHeight);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        float y = area.bottom - height + textSize;
        for (int i = 0; i < titles.length && y <= area.bottom; i++) {
            paint.setColor(colors[i]);
            canvas.drawRect(area.left, y - textSize * 0.8f, area.left + textSize * 0.8f, y, paint);
            paint.setColor(renderer.getLabelsColor());
            canvas.drawText(titles[i] == null ? "" : titles[i], area.left + textSize * 1.3f, y, paint);
            y += lineHeight;
        }
        return height;
    }

    private void drawPie(Canvas canvas, RectF area) {
        double total = 0;
        for (int i = 0; i < pieSeries.getItemCount(); i++) {
            total += pieSeries.getValue(i);
        }
        float radius = Math.max(0, Math.min(area.width(), area.height()) / 2f * 0.9f);
        RectF oval = new RectF(area.centerX() - radius, area.centerY() - radius,
                area.centerX() + radius, area.centerY() + radius);
        paint.setStyle(Paint.Style.FILL);
        float angle = renderer.getStartAngle();
        for (int i = 0; i < pieSeries.getItemCount() && total > 0; i++) {
            float sweep = (float) (pieSeries.getValue(i) / total * 360);
            paint.setColor(seriesRenderer(i).getColor());
            canvas.drawArc(oval, angle, sweep, true, paint);
            if (renderer.isShowLabels() && sweep > 0) {
                double middle = Math.toRadians(angle + sweep / 2);
                paint.setColor(renderer.getLabelsColor());
                paint.setTextSize(renderer.getLabelsTextSize());
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(pieSeries.getCategory(i).trim(),
                        (float) (area.centerX() + Math.cos(middle) * radius * 0.6),
                        (float) (area.centerY() + Math.sin(middle) * radius * 0.6), paint);
            }
            angle += sweep;
        }
    }

    private void drawLines(Canvas canvas, RectF area, XYMultipleSeriesRenderer xy) {
        // Room for the axis titles and the labels.
        float labelSize = xy.getLabelsTextSize();
        if (!xy.getXTitle().isEmpty()) {
            area.bottom -= xy.getAxisTitleTextSize() * 1.2f;
        }
        if (!xy.getYTitle().isEmpty()) {
            area.left += xy.getAxisTitleTextSize() * 1.2f;
        }
        area.bottom -= labelSize * 1.4f;
        area.left += labelSize * 2.5f;
        if (area.width() <= 0 || area.height() <= 0) {
            return;
        }

        double minX = xy.getXAxisMin();
        double maxX = xy.getXAxisMax();
        // The y range starts at zero, or at the lowest data value when that is lower; unlike
        // AChartEngine, this stub never reads the renderer's y-axis minimum.
        double minY = 0;
        double maxY = xy.getYAxisMax();
        double dataMinX = Double.MAX_VALUE;
        double dataMaxX = -Double.MAX_VALUE;
        double dataMaxY = -Double.MAX_VALUE;
        for (int s = 0; s < xyDataset.getSeriesCount(); s++) {
            XYSeries series = xyDataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                dataMinX = Math.min(dataMinX, series.getX(i));
                dataMaxX = Math.max(dataMaxX, series.getX(i));
                minY = Math.min(minY, series.getY(i));
                dataMaxY = Math.max(dataMaxY, series.getY(i));
            }
        }
        if (Double.isNaN(minX)) {
            minX = dataMinX == Double.MAX_VALUE ? 0 : dataMinX;
        }
        if (Double.isNaN(maxX)) {
            maxX = dataMaxX == -Double.MAX_VALUE ? minX + 1 : dataMaxX;
        }
        if (Double.isNaN(maxY)) {
            maxY = dataMaxY == -Double.MAX_VALUE ? minY + 1 : dataMaxY;
        }
        if (maxX <= minX) {
            maxX = minX + 1;
        }
        if (maxY <= minY) {
            maxY = minY + 1;
        }

        // Axes, grid and labels.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(xy.getLabelsColor());
        canvas.drawLine(area.left, area.top, area.left, area.bottom, paint);
        canvas.drawLine(area.left, area.bottom, area.right, area.bottom, paint);
        paint.setTextSize(labelSize);
        for (int i = 0; i <= xy.getYLabels() && xy.getYLabels() > 0; i++) {
            double value = minY + (maxY - minY) * i / xy.getYLabels();
            float y = yPos(value, minY, maxY, area);
            if ((xy.isShowGrid() || xy.isShowGridY()) && i > 0) {
                canvas.drawLine(area.left, y, area.right, y, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(xy.getYLabelsAlign());
            float x = xy.getYLabelsAlign() == Paint.Align.RIGHT ? area.left - xy.getYLabelsPadding()
                    : xy.getYLabelsAlign() == Paint.Align.LEFT ? 0 : (area.left - xy.getYLabelsPadding()) / 2;
            canvas.drawText(valueFormat.format(value), x, y + labelSize / 3, paint);
            paint.setStyle(Paint.Style.STROKE);
        }
        paint.setTextAlign(xy.getXLabelsAlign());
        for (int i = 0; i <= xy.getXLabels() && xy.getXLabels() > 0; i++) {
            double value = minX + (maxX - minX) * i / xy.getXLabels();
            drawXLabel(canvas, xy, valueFormat.format(value), xPos(value, minX, maxX, area), area);
        }
        for (Map.Entry<Double, String> label : xy.getXTextLabels().entrySet()) {
            if (label.getKey() >= minX && label.getKey() <= maxX) {
                drawXLabel(canvas, xy, label.getValue(), xPos(label.getKey(), minX, maxX, area), area);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(xy.getAxisTitleTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        if (!xy.getXTitle().isEmpty()) {
            canvas.drawText(xy.getXTitle(), area.centerX(), area.bottom + labelSize * 1.4f + xy.getAxisTitleTextSize(), paint);
        }
        if (!xy.getYTitle().isEmpty()) {
            canvas.save();
            canvas.rotate(-90, xy.getAxisTitleTextSize(), area.centerY());
            canvas.drawText(xy.getYTitle(), xy.getAxisTitleTextSize(), area.centerY(), paint);
            canvas.restore();
        }

        // The series.
        for (int s = 0; s < xyDataset.getSeriesCount(); s++) {
            XYSeries series = xyDataset.getSeriesAt(s);
            SimpleSeriesRenderer simple = seriesRenderer(s);
            XYSeriesRenderer line = simple instanceof XYSeriesRenderer ? (XYSeriesRenderer) simple : new XYSeriesRenderer();
            paint.setColor(simple.getColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(line.getLineWidth());
            float[] intervals = simple.getStroke().getIntervals();
            paint.setPathEffect(intervals == null ? null : new DashPathEffect(intervals, 0));
            Path path = new Path();
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = xPos(series.getX(i), minX, maxX, area);
                float y = yPos(series.getY(i), minY, maxY, area);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            canvas.drawPath(path, paint);
            paint.setPathEffect(null);
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = xPos(series.getX(i), minX, maxX, area);
                float y = yPos(series.getY(i), minY, maxY, area);
                if (line.getPointStyle() == PointStyle.CIRCLE) {
                    paint.setStrokeWidth(line.getPointStrokeWidth());
                    paint.setStyle(line.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
                    canvas.drawCircle(x, y, Math.max(3, line.getPointStrokeWidth()), paint);
                }
                if (simple.isDisplayChartValues()) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(simple.getChartValuesTextSize());
                    paint.setTextAlign(line.getChartValuesTextAlign());
                    canvas.drawText(valueFormat.format(series.getY(i)), x, y - line.getChartValuesSpacing(), paint);
                }
            }
        }
    }

    private void drawXLabel(Canvas canvas, XYMultipleSeriesRenderer xy, String text, float x, RectF area) {
        paint.setStyle(Paint.Style.STROKE);
        if (xy.isShowGrid() || xy.isShowGridX()) {
            canvas.drawLine(x, area.top, x, area.bottom, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(xy.getXLabelsAlign());
        canvas.drawText(text, x, area.bottom + xy.getLabelsTextSize() * 1.2f, paint);
    }

    private static float xPos(double x, double minX, double maxX, RectF area) {
        return (float) (area.left + (x - minX) / (maxX - minX) * area.width());
    }

    private static float yPos(double y, double minY, double maxY, RectF area) {
        return (float) (area.bottom - (y - minY) / (maxY - minY) * area.height());
    }
}
