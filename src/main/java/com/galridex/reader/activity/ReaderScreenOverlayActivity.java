/*
 * Shows a paged guide over the reader: one button moves the ViewFlipper to its next page, and a
 * second button closes the overlay.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.neeraj.reader.R;

public class ReaderScreenOverlayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader_screen_overlay);

        final ViewFlipper flipper = (ViewFlipper) findViewById(R.id.readerGuidelineFlipper);
        Button nextGuideLine = (Button) findViewById(R.id.guideLineGotItButton);
        final Button gotItButton2 = (Button) findViewById(R.id.guideLineGotItButton2);

        nextGuideLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showNext wraps to the first page after the last, so repeated taps cycle through
                // the pages; only the second button ends the overlay.
                flipper.showNext();
            }
        });

        gotItButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReaderScreenOverlayActivity.this.finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the options menu has nothing to show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
