package com.galridex.reader.utility;

import android.app.Activity;
import android.content.Intent;

/**
 * Shares a link as plain text through the system chooser.
 */
public class ShareHelper {

    public void share(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
