/*
 * Shows a full-screen dialog whose WebView renders assessment instructions, with a swipe hint
 * placed above them. The instructions come from the "ASSESSMENT_INSTRUCTION" argument, or a
 * built-in list when that is missing or empty. The "is_timer" argument decides whether pressing OK
 * also starts the player activity's shared countdown timer. Back does not just close the dialog;
 * it finishes the host activity.
 */
package com.galridex.reader.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.AssessmentPlayerActivity2;

public class AssessmentInstructionsDialogFragment extends DialogFragment {
    private String instructionsHtml = "";
    private boolean timerEnabled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.assessment_instructions_dialog_fragment, container, false);

        // This runs before the inflated layout is attached to the dialog window, which
        // requestWindowFeature requires, and removes the default title bar.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside does not close the dialog, so only OK or Back can leave it.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener((d, keyCode, event) -> onDialogKey(d, keyCode, event));

        final WebView assessmentInstructionWebView = v.findViewById(R.id.assessment_instruction_web_view);

        final Button okButton = v.findViewById(R.id.assessment_instruction_diaog_button);

        // Arguments must be set before the dialog is shown, because a null bundle would throw at
        // containsKey.
        final Bundle b = getArguments();

        // Without this key the field keeps its empty default, so the built-in list below is used.
        if (b.containsKey("ASSESSMENT_INSTRUCTION")) {
            instructionsHtml = b.getString("ASSESSMENT_INSTRUCTION");
        }

        // A missing key reads as false, so no timer is started on OK.
        timerEnabled = b.getBoolean("is_timer");

        // An empty string passed in the arguments also falls back to the built-in list.
        if (instructionsHtml != null && instructionsHtml.isEmpty()) {
            instructionsHtml = "<div><b>1.</b>Do not use calculators, log tables, dictionaries, or any printed or online reference material while taking this test. <br/>" +
                    "<b>2.</b>You may use rough paper for this test.<br/>" +
                    "<b>3.</b> To maximize the usefulness of this test it is strongly advised that you complete it in one sitting.<br/>" +
                    "<b>4.</b>Click the Start button once you are ready! " +
                    "</div>";
        }

        // Add "Swipe Left for Next question." at the top
        instructionsHtml = "<div><center><img src=\"file:///android_asset/swipe.gif\"></br>" +
                "<b>Swipe Left for Next question.</b></center></div>" + instructionsHtml;

        final WebSettings webSettings = assessmentInstructionWebView.getSettings();

        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // File access is needed so the WebView can load the swipe image from the app's asset
        // folder.
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(false);
        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webSettings.setLoadsImagesAutomatically(true);
        assessmentInstructionWebView.setLongClickable(false);

        // The API base URL is given so that relative references inside server-supplied instruction
        // HTML resolve against that host.
        assessmentInstructionWebView.loadDataWithBaseURL(
                "https://api-host.example/readerapi/",
                instructionsHtml, "text/html", "UTF-8", null
        );

        okButton.setOnClickListener(view -> onOkClick(view));

        return v;
    }

    /**
     * Back finishes the whole host activity rather than only the dialog. Returning true consumes
     * the key, so the dialog's own cancel handling does not run.
     */
    private boolean onDialogKey(DialogInterface d, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            getActivity().finish();
            return true;
        }
        return false;
    }

    /**
     * The timer starts only after the instructions are dismissed, so reading time is not counted.
     * When is_timer was true, the activity's static countDownTimer must already exist.
     */
    private void onOkClick(View view) {
        getDialog().dismiss();
        if (timerEnabled) {
            AssessmentPlayerActivity2.countDownTimer.start();
        }
    }

    /**
     * Setting the window layout in onStart, when the dialog window exists, makes the dialog fill
     * the screen in both directions.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            d.getWindow().setLayout(width, height);
        }
    }
}
