/*
 * Draws a circular gauge: onDraw fits a square, inset by half the stroke width, into the padded
 * area, strokes a full rim circle, then a bar arc whose sweep is value / maxValue clamped to 0..1,
 * then centres the text. Every setter stores its value and calls invalidate, so the next frame
 * redraws. setValueAnimated drives value through a ValueAnimator that invalidates on each tick,
 * and setValue cancels that animator so a running animation cannot overwrite a value set directly
 * afterwards.
 */
package com.galridex.reader.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress view: a rim circle, a bar arc for value / maxValue from the top, clockwise,
 * and a text in the middle (drawn in the unit colour).
 */
public class CircleProgressView extends View {

    private static final long ANIMATION_MILLIS = 900;

    private float maxValue = 100;
    /**
     * Read only by onDraw; it may be negative or exceed maxValue, since the sweep is clamped when
     * drawn.
     */
    private float value = 0;
    private int barColor = Color.DKGRAY;
    private int rimColor = Color.LTGRAY;
    private int unitColor = Color.BLACK;
    private String text = "";

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleBounds = new RectF();
    /**
     * Null until the first setValueAnimated; kept so the next setValue or setValueAnimated can
     * cancel it.
     */
    private ValueAnimator animator;

    public CircleProgressView(Context context) {
        super(context);
        init();
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        rimPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setValue(float value) {
        if (animator != null) {
            animator.cancel();
        }
        this.value = value;
        invalidate();
    }

    /** Moves the bar from the current value to this one. */
    public void setValueAnimated(float target) {
        if (animator != null) {
            animator.cancel();
        }
        // Starting from the current value, which may be mid-animation, lets a new target continue
        // from what is on screen instead of jumping.
        animator = ValueAnimator.ofFloat(value, target);
        animator.setDuration(ANIMATION_MILLIS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void setBarColor(int color) {
        barColor = color;
        invalidate();
    }

    public void setRimColor(int color) {
        rimColor = color;
        invalidate();
    }

    public void setUnitColor(int color) {
        unitColor = color;
        invalidate();
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    public void refreshDisplay() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        if (size <= 0) {
            return;
        }
        // The stroke is a tenth of the side. With a 300x200 view and no padding, size is 200,
        // stroke 20, left 60 and top 10, giving bounds 60,10 to 240,190, so the stroke's outer
        // edge touches the centred 200-pixel square.
        float stroke = size / 10f;
        float left = getPaddingLeft() + (width - size) / 2f + stroke / 2f;
        float top = getPaddingTop() + (height - size) / 2f + stroke / 2f;
        circleBounds.set(left, top, left + size - stroke, top + size - stroke);

        rimPaint.setColor(rimColor);
        rimPaint.setStrokeWidth(stroke);
        canvas.drawArc(circleBounds, 0, 360, false, rimPaint);

        // A maxValue of zero or less draws no bar instead of dividing by it; value 150 with
        // maxValue 100 clamps to a full 360-degree sweep.
        float fraction = maxValue > 0 ? Math.max(0f, Math.min(1f, value / maxValue)) : 0f;
        barPaint.setColor(barColor);
        barPaint.setStrokeWidth(stroke);
        // A start of -90 degrees is the top of the circle, and a positive sweep runs clockwise.
        canvas.drawArc(circleBounds, -90, 360 * fraction, false, barPaint);

        textPaint.setColor(unitColor);
        textPaint.setTextSize(size / 4.5f);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the glyphs sit centred on the circle's centre.
        float baseline = circleBounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, circleBounds.centerX(), baseline, textPaint);
    }
}
