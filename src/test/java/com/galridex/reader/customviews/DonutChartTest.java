/*
 * Inflates the goal-wise report row with its layout radius of 60 dp and checks the ring geometry
 * derived from it. The outer ring is inset by 3.8% of the radius on each side, the inner by 27.6%,
 * and the stroke is radius/14. At density 1 the radius is 60 px. That gives an outer width of 120
 * − 4.56 = 115.44, an inner width of 120 − 33.12 = 86.88 and a stroke of about 4.29.
 */
package com.galridex.reader.customviews;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;

import com.galridex.neeraj.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DonutChartTest {

    @Test
    public void ringIsSizedByTheRadiusOfItsLayout() {
        View item = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.goal_wise_report_item, null);
        DonutChart chart = item.findViewById(R.id.donut_chart);
        // Converts the layout's 60 dp radius into pixels for the current density.
        float radius = 60 * item.getResources().getDisplayMetrics().density;

        assertEquals(radius * 2 - radius * 0.038f * 2, chart.outerRect.width(), 0.01f);
        assertEquals(radius * 2 - radius * 0.276f * 2, chart.innerRect.width(), 0.01f);
        assertEquals(radius / 14f, chart.fillPaint.getStrokeWidth(), 0.01f);
    }
}
