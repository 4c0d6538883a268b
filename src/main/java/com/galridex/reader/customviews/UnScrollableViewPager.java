/*
 * A ViewPager whose swipe paging can be turned off; it stays off until setPagingEnabled(true) is
 * called.
 */
package com.galridex.reader.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class UnScrollableViewPager extends ViewPager
{

    private boolean pagingEnabled = false; // disabled by default

    public UnScrollableViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // While paging is disabled, the short-circuit skips ViewPager's handling entirely, so
        // swipes are neither intercepted from children nor acted on. Only touch is gated here.
        return pagingEnabled && super.onInterceptTouchEvent(event);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return pagingEnabled && super.onTouchEvent(event);

    }

    public void setPagingEnabled(boolean enabled)
    {
        this.pagingEnabled = enabled;
    }
}
