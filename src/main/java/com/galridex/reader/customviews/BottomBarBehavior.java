/*
 * Moves a LinearLayout in a CoordinatorLayout by the distance the AppBarLayout has moved, in the
 * opposite direction, so the bar slides away as the app bar scrolls off.
 */
package com.galridex.reader.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class BottomBarBehavior extends CoordinatorLayout.Behavior<LinearLayout> {

    /**
     * Top of the app bar at its first change, taken as the rest position; -1 means not yet
     * recorded.
     */
    private int initialTop = -1;

    public BottomBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, LinearLayout child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, LinearLayout child, View dependency) {
        if(initialTop == -1) {
            initialTop = dependency.getTop();
        }
        // Example: initialTop 0 and an app bar top of -150 give a translation of 150, moving the
        // bar 150 px down. Returning true tells the CoordinatorLayout that the child changed.
        int translateFactor = -dependency.getTop() + initialTop;
        child.setTranslationY(translateFactor);
        return true;
    }
}
