/*
 * Bottom sheet offering next and previous navigation, with label texts taken from its arguments.
 * Taps are forwarded to NavigationListener, and every dismissal reports onCaptionsDismissed. After
 * each layout pass the sheet is forced fully open with a peek height of 0. A configuration change
 * dismisses it.
 */
package com.galridex.reader.fragments;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import us.zoom.videomeetings.R;

public class NextPrevSheet extends BottomSheetDialogFragment {
    private NavigationListener navListener;

    public interface NavigationListener {
        void onNext();
        void onPrev();
        void onCaptionsDismissed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and label ids come from the reader's R class; the sheet container id in
        // expandSheet comes from the other imported R class.
        View v = inflater.inflate(com.galridex.neeraj.reader.R.layout.next_prev_bottom_shteet, container, false);
        TextView nextLabel = v.findViewById(com.galridex.neeraj.reader.R.id.next_item_label);
        TextView prevLabel = v.findViewById(com.galridex.neeraj.reader.R.id.prev_item_label);

        Bundle b = getArguments();
        // Without arguments, both labels keep the text set in the layout.
        if (b != null) {
            String nextText = b.getString("NEXT_LABEL");
            String prevText = b.getString("PREV_LABEL");
            nextLabel.setText(nextText);
            prevLabel.setText(prevText);
        }

        nextLabel.setOnClickListener(view -> onNextClicked(view));
        prevLabel.setOnClickListener(view -> onPrevClicked(view));

        return v;
    }

    public void setNavListener(NavigationListener navListener) {
        this.navListener = navListener;
    }

    /**
     * Requires setNavListener to have been called before the first tap.
     */
    private void onNextClicked(View v) {
        navListener.onNext();
    }

    private void onPrevClicked(View v) {
        navListener.onPrev();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Dismissing on a configuration change also runs onDismiss, so the host hears
        // onCaptionsDismissed.
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every kind of dismissal, including swipe, outside tap and the
        // configuration-change dismissal above.
        if (navListener != null) {
            navListener.onCaptionsDismissed();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A global layout listener fires on every layout pass, so expandSheet runs again each time
        // the view is laid out.
        view.getViewTreeObserver().addOnGlobalLayoutListener(this::expandSheet);
    }

    private void expandSheet() {
        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
        FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // A peek height of 0 leaves no collapsed state showing: the sheet is either fully open or
        // gone.
        behavior.setPeekHeight(0);
    }
}
