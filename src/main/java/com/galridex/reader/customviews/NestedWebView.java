/*
 * Lets a WebView take part in Android nested scrolling, so a parent such as a CoordinatorLayout
 * can scroll along with page drags. The NestedScrollingChild methods forward to a
 * NestedScrollingChildHelper, which tracks the active parent. onTouchEvent drives them: a down
 * event starts a vertical nested scroll, and each move offers the drag to the parent before and
 * after the WebView scrolls. Up or cancel ends the nested scroll. nestedOffsetY and lastMotionY
 * carry the view's shift in the window and the last finger position from one event to the next.
 */
package com.galridex.reader.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

public class NestedWebView extends WebView implements NestedScrollingChild {

    private NestedScrollingChildHelper childHelper;
    /**
     * Total distance the view has moved in the window during the current gesture. It is added to
     * each copied event so the WebView sees coordinates as if the view had stayed still.
     */
    private int nestedOffsetY;
    /**
     * Out arrays reused across moves: scrollOffset receives how far the view shifted in the
     * window, and scrollConsumed how much of the drag the parent took.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];

    private int lastMotionY;

    public NestedWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public NestedWebView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        this.childHelper = new NestedScrollingChildHelper(this);
        // Nested scrolling is on from construction.
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A copy is changed and handed to the WebView so the caller's event keeps its coordinates;
        // the copy is recycled at the end.
        MotionEvent trackedEvent = MotionEvent.obtain(event);
        int action = MotionEventCompat.getActionMasked(trackedEvent);
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        final int y = (int) trackedEvent.getY();
        trackedEvent.offsetLocation(0f, nestedOffsetY);
        boolean eventHandled = false;
        // Only move, cancel, up and down reach the WebView; any other action, such as a second
        // pointer going down, returns false without it.
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // A positive deltaY means the finger moved up. Example: lastMotionY 500 and y 480
                // give 20; if the parent consumes 15 in pre-scroll, 5 is left for the WebView and
                // the later nested scroll.
                int deltaY = lastMotionY - y;
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    // The view itself moved, so the last position and the event are shifted by
                    // that offset, keeping the next delta relative to the content.
                    lastMotionY = y - scrollOffset[1];
                    trackedEvent.offsetLocation(0f, -scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                } else {
                    lastMotionY = y;
                }

                eventHandled = super.onTouchEvent(trackedEvent);

                // After the WebView has handled the move, the remaining deltaY goes to the parent
                // as unconsumed; any further shift of the view is added to the offsets again.
                if (dispatchNestedScroll(0, scrollOffset[1], 0, deltaY, scrollOffset)) {
                    trackedEvent.offsetLocation(0f, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                    lastMotionY -= scrollOffset[1];
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                eventHandled = super.onTouchEvent(trackedEvent);
                stopNestedScroll();
                break;
            // Down records the start point, since the first move's delta is measured from
            // lastMotionY.
            case MotionEvent.ACTION_DOWN:
                eventHandled = super.onTouchEvent(trackedEvent);
                lastMotionY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
        }
        trackedEvent.recycle();
        return eventHandled;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }
}
