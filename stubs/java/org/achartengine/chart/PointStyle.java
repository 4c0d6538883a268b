package org.achartengine.chart;

// Stand-in for AChartEngine's PointStyle (org.achartengine, not served here): how the points of a line are
// marked.

public enum PointStyle {
    CIRCLE
}
