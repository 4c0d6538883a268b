/*
 * Shows a short text in a rounded popup bubble centred below an anchor view. The setters only
 * store options in fields, and show() reads them once to build a new popup, so setter calls after
 * show() do not change a bubble already on screen. Each show() call builds and shows a separate
 * popup. A tap on the bubble, or outside it when cancelable, closes it, and an optional timer on
 * the main thread closes it after a delay.
 */
package com.galridex.reader.customviews;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A short text shown in a rounded bubble next to a view, closed by a tap outside (when
 * cancelable) or after a delay (when auto-dismissed).
 */
public class TooltipBuilder {

    public enum TooltipPosition {
        /**
         * The only position show() handles; with any other value it would build a popup but never
         * display it.
         */
        BOTTOM
    }

    private final Activity activity;
    private final View anchor;
    /**
     * dismissDelay matters only while autoDismiss is true; both are set together by
     * setAutoDismiss.
     */
    private boolean autoDismiss;
    private long dismissDelay;
    /**
     * Background fill of the bubble; the text colour stays white whatever this is.
     */
    private int color = Color.DKGRAY;
    /**
     * Radius in pixels, passed straight to the drawable; the default 0 gives square corners.
     */
    private int cornerRadius;
    /**
     * Read when the popup is built and again inside the bubble's click listener, so a tap on the
     * bubble closes it only when this was true at that tap.
     */
    private boolean cancelable;
    private TooltipPosition position = TooltipPosition.BOTTOM;
    private String text = "";

    private TooltipBuilder(Activity activity, View anchor) {
        this.activity = activity;
        this.anchor = anchor;
    }

    public static TooltipBuilder create(Activity activity, View anchor) {
        return new TooltipBuilder(activity, anchor);
    }

    public void setAutoDismiss(boolean autoDismiss, long delayMillis) {
        this.autoDismiss = autoDismiss;
        this.dismissDelay = delayMillis;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setPosition(TooltipPosition position) {
        this.position = position;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void show() {
        // A popup needs the anchor attached to a window, which is what a non-null window token
        // shows, and a finishing activity is about to lose its window, so either case returns
        // without showing anything.
        if (activity.isFinishing() || anchor.getWindowToken() == null) {
            return;
        }
        float density = activity.getResources().getDisplayMetrics().density;
        // 12 dp converted to pixels, for example 24 px at density 2.
        int padding = Math.round(12 * density);

        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(cornerRadius);
        textView.setBackground(background);

        final PopupWindow popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setOutsideTouchable(cancelable);
        popup.setTouchable(true);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelable) {
                    popup.dismiss();
                }
            }
        });

        // Measures the bubble at its natural size before it is shown, because the centring offset
        // needs its width. For example, an anchor 200 px wide and a bubble 120 px wide give (200 -
        // 120) / 2 = 40. A bubble wider than the anchor gives a negative offset and sits shifted
        // left.
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int xOffset = (anchor.getWidth() - textView.getMeasuredWidth()) / 2;
        if (position == TooltipPosition.BOTTOM) {
            popup.showAsDropDown(anchor, xOffset, 0);
        }

        if (autoDismiss) {
            // The delayed check of isShowing covers a bubble already closed by a tap, and the
            // check of isFinishing covers an activity that is closing by the time the delay ends.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (popup.isShowing() && !activity.isFinishing()) {
                        popup.dismiss();
                    }
                }
            }, dismissDelay);
        }
    }
}
