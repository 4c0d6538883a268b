/*
 * Checks the first-run reading guide. The first reader opened starts the guide, whose two buttons
 * step from its first page to its second and then close it. A reader opened afterwards, here the
 * fixed-format one, starts no guide. The once-only rule therefore holds across both reader types.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ViewFlipper;

import com.galridex.neeraj.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderScreenOverlayActivityTest {

    @Test
    public void theFirstReaderOpenedShowsTheGuideOnce() throws Exception {
        backend();
        signIn("ravi@example.com", "books456");
        ReflowReaderActivity reader = launch(ReflowReaderActivity.class, new Intent()
                .putExtra("BOOK_ID_EXIST", "rbk-501").putExtra("BOOK_TITLE", "Tales by the River")
                .putExtra("BOOK_DOWNLOAD_FLAG", false).putExtra("IS_SAMPLE", true)
                .putExtra("BOOK_WEB_URL", "tales-by-the-river"));
        // Opening the reader starts the guide straight away.
        Intent guide = nextScreen(reader);
        assertEquals(ReaderScreenOverlayActivity.class.getName(), guide.getComponent().getClassName());

        ReaderScreenOverlayActivity overlay = launch(ReaderScreenOverlayActivity.class, guide);
        ViewFlipper pages = overlay.findViewById(R.id.readerGuidelineFlipper);
        assertEquals(0, pages.getDisplayedChild());
        overlay.findViewById(R.id.guideLineGotItButton).performClick();
        assertEquals(1, pages.getDisplayedChild());
        overlay.findViewById(R.id.guideLineGotItButton2).performClick();
        // The second page's button closes the guide.
        assertTrue(overlay.isFinishing());

        // The next reader opens without it.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        FixedFormatReaderActivity next = launch(FixedFormatReaderActivity.class,
                FixedFormatReaderActivityTest.book("rbk-401", "Atlas of Rivers", "atlas-of-rivers", true, false));
        assertNull(nextScreen(next));
    }
}
