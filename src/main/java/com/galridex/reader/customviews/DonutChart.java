/*
 * Draws a ring chart with green, red and grey segments inside a square of twice the radius
 * attribute. setProgress stores two angles and redraws. onDraw paints a base ring, then colored
 * wedges through drawSegment. Each wedge gets its color from setGradientColors, which replaces the
 * shader on the single shared fillPaint. onMeasure asks for twice the radius in each direction.
 */
package com.galridex.reader.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.galridex.neeraj.reader.R;

public class DonutChart extends View {
    /**
     * In the general case onDraw treats startAngle as the green sweep and endAngle as the red
     * sweep. Both are in degrees clockwise from the 3 o'clock position, and red starts where green
     * ends.
     */
    int startAngle = 1;
    int endAngle = 1;
    private float radius;
    Paint fillPaint;
    Paint shadowPaint;
    RectF outerRect;
    RectF innerRect;
    RectF trackRect;
    Path arcPath;

    public DonutChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DonutChart, 0, 0);

        try {
            // Radius comes from the layout's radius attribute, defaulting to 20 px.
            radius = a.getDimension(R.styleable.DonutChart_radius, 20);
        } finally {
            a.recycle();
        }

        fillPaint = new Paint();
        fillPaint.setDither(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(radius/14f);

        shadowPaint = new Paint();
        shadowPaint.setColor(0xF0FFFFFF);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setAntiAlias(true);
        shadowPaint.setStrokeWidth(6);
        shadowPaint.setMaskFilter(new BlurMaskFilter(4, BlurMaskFilter.Blur.SOLID));

        arcPath = new Path();
        Path pathEct = new Path();
        outerRect = new RectF();
        innerRect = new RectF();
        trackRect = new RectF();
        // With radius 100 the outer edge runs from 3.8 to 196.2 and the inner edge from 27.6 to
        // 172.4, giving a ring about 24 px thick in a 200 px box.
        trackRect.set(radius * 0.019f , radius * 0.019f, radius * 2 - radius * 0.019f, radius * 2 - radius * 0.019f);
        outerRect.set(radius*0.038f , radius * 0.038f, radius * 2 - radius * 0.038f, radius * 2 - radius * 0.038f);
        innerRect.set(radius* 0.276f, radius * 0.276f, radius * 2 - radius * 0.276f, radius * 2 - radius * 0.276f);
    }

    public void drawSegment(Canvas canvas, Paint paint, float start, float sweep) {
        arcPath.reset();
        // The path goes along the outer arc forward and back along the inner arc; closing it gives
        // a filled ring wedge from start to start + sweep.
        arcPath.arcTo(outerRect, start, sweep, false);
        arcPath.arcTo(innerRect, start + sweep, -sweep, false);
        arcPath.close();
        canvas.drawPath(arcPath, paint);
    }

    public void setProgress(int startAngle, int endAngle) {
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        invalidate();
    }

    public void setGradientColors(int startColor, int endColor) {
        // The gradient is centered on the ring. The shader overrides the paint color, and onDraw
        // always passes two equal colors, so the result is one solid color.
        RadialGradient radialGradient = new RadialGradient(radius, radius, radius - 5, new int[] {startColor, endColor}, new float[] {0.6f, 0.95f}, Shader.TileMode.CLAMP);
        fillPaint.setShader(radialGradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The shader is cleared so the base ring is drawn in the paint's plain color, over 359.9
        // degrees rather than 360.
        fillPaint.setShader(null);
        drawSegment(canvas, fillPaint, 0, 359.9f);
        // Full red (0, 360) and full green (360, 0) are drawn as a 0.1 degree sliver of the other
        // color plus the rest of the ring in the main color.
        if(this.startAngle == 0 && this.endAngle == 360) {
            setGradientColors(0xFF009D48, 0xFF009D48);
            drawSegment(canvas, fillPaint, 0, 0.1f);
            setGradientColors(0xFFFA5C6C, 0xFFFA5C6C);
            drawSegment(canvas, fillPaint, 0.1f, 359.9f);
        } else if(this.endAngle == 0 && this.startAngle == 360) {
            setGradientColors(0xFFFA5C6C, 0xFFFA5C6C);
            drawSegment(canvas, fillPaint, 0, 0.1f);
            setGradientColors(0xFF009D48, 0xFF009D48);
            drawSegment(canvas, fillPaint, 0.1f, 359.9f);
        } else if(this.startAngle == 0 && this.endAngle == 0) {
            // With both sweeps zero the ring is grey, led by thin green and red slivers near 0
            // degrees.
            setGradientColors(0xFF009D48, 0xFF009D48);
            drawSegment(canvas, fillPaint, 0f, 0.1f);

            setGradientColors(0xFFFA5C6C, 0xFFFA5C6C);
            drawSegment(canvas, fillPaint, 0.1f, 0.2f);

            setGradientColors(0xFFBDBDBD, 0xFFBDBDBD);
            drawSegment(canvas, fillPaint, 0.2f, 359.8f);
        } else {
            // Example: setProgress(90, 45) draws green from 0 to 90, red from 90 to 135 and grey
            // from 135 to 360. The grey sweep assumes startAngle + endAngle stays within 360.
            setGradientColors(0xFF009D48, 0xFF009D48);
            drawSegment(canvas, fillPaint, 0, this.startAngle);

            setGradientColors(0xFFFA5C6C, 0xFFFA5C6C);
            drawSegment(canvas, fillPaint, this.startAngle, this.endAngle);

            setGradientColors(0xFFBDBDBD, 0xFFBDBDBD);
            drawSegment(canvas, fillPaint, this.startAngle + this.endAngle, 360 - (this.startAngle + this.endAngle) );
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The cast binds before the multiply, so radius 20.7 gives 40 px. Example: radius 20 under
        // AT_MOST 30 measures 30 wide.
        int minw = (int)radius * 2;
        int minh = (int)radius * 2;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(minw, widthSize);
        } else {
            //Be whatever you want
            width = minw;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(minh, heightSize);
        } else {
            //Be whatever you want
            height = minh;
        }
        setMeasuredDimension(width, height);
    }
}
