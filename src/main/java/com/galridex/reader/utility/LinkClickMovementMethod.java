/*
 * Turns a tap on a URLSpan in a TextView into a call to onLinkClicked, which subclasses implement.
 * On finger lift, the touch point is mapped into the text layout's coordinates, then to a line and
 * a character offset, and the first URLSpan covering that offset is reported. All other touch
 * actions go to LinkMovementMethod.
 */
package com.galridex.reader.utility;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public abstract class LinkClickMovementMethod extends LinkMovementMethod {

    public abstract void onLinkClicked(String url);

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP) {

            int x = (int) event.getX();
            int y = (int) event.getY();

            // Removing padding and adding scroll makes x and y relative to the text layout; for
            // example, a tap at x 50 with 10 px of left padding and no scroll becomes 40.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            URLSpan[] url = buffer.getSpans(off, off, URLSpan.class);

            if (url.length != 0) {
                onLinkClicked(url[0].getURL());
            }

            // Every lift is consumed, whether or not it hit a link, so LinkMovementMethod's own
            // handling never runs for it.
            return true;
        } else
            return super.onTouchEvent(widget, buffer, event);
    }
}
