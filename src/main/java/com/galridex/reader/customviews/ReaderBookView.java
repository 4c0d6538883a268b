package com.galridex.reader.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The readers' page view: a pager the reader swipes through, one book page or section a page.
 * Unlike UnScrollableViewPager, swiping is always on.
 */
public class ReaderBookView extends ViewPager {

    public ReaderBookView(Context context) {
        super(context);
    }

    public ReaderBookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
