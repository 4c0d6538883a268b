/*
 * Shows a bottom sheet where the user picks a star rating and writes a review, then hands both to
 * a ReviewListener set by the host. onCreateView binds the views and localized labels, and
 * onViewCreated registers a layout listener that forces the sheet fully open. Pressing post
 * disables the button and shows a progress bar. Within this class, only a rating change or a call
 * to the public resetPostButton restores the button afterwards.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;

/**
 * Nothing happens on post until setListener has been called.
 */
public class AddReviewSheet extends BottomSheetDialogFragment {

    private AppCompatRatingBar ratingBar;
    private AppCompatEditText reviewEditText;
    private Button postButton;
    private ProgressBar progressBar;
    private ApplicationLevel appLevel;
    private ReviewListener listener;

    public void setListener(ReviewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the app's DialogStyle theme to the sheet's dialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_review_bottom_sheet, container, false);

        ratingBar = view.findViewById(R.id.add_user_rating_bar);
        reviewEditText = view.findViewById(R.id.add_review_edit_text);
        postButton = view.findViewById(R.id.post_review_button);
        progressBar = view.findViewById(R.id.button_progress_bar);
        progressBar.setVisibility(View.GONE);
        appLevel = ApplicationLevel.getInstance();
        postButton.setText(appLevel.getLocalizedString(R.string.post, "post"));
        String packageName = getString(R.string.packageName);
        // Only builds whose packageName resource contains "partnerapp" show the post label in
        // capitals.
        if (packageName.contains("partnerapp")) {
            postButton.setAllCaps(true);
        }
        reviewEditText.setHint(appLevel.getLocalizedString(R.string.write_a_review_hint, "write_a_review_hint"));

        // Any rating change, whether made by the user or in code, re-enables the post button and
        // hides the progress bar.
        ratingBar.setOnRatingBarChangeListener(this::onRatingChanged);

        postButton.setOnClickListener(this::submitReview);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.getViewTreeObserver().addOnGlobalLayoutListener(this::expandSheet);
    }

    private void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        resetPostButton();
    }

    private void submitReview(View view) {
        if (listener == null) {
            return;
        }
        // Disabling the button blocks a second submit until resetPostButton runs. The label is
        // replaced by four spaces while the progress bar is visible.
        postButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        postButton.setEnabled(false);
        postButton.setText("    ");
        progressBar.setVisibility(View.VISIBLE);
        // The rating is truncated to an int, so a rating of 3.5 is sent as 3.
        listener.onReviewSubmitted(reviewEditText.getText().toString(), (int) ratingBar.getRating());
    }

    /**
     * Public so the host can restore the idle post button after handling a submit. Inside this
     * class, only onRatingChanged calls it.
     */
    public void resetPostButton() {
        postButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        postButton.setEnabled(true);
        postButton.setText(appLevel.getLocalizedString(R.string.post, "post"));
        progressBar.setVisibility(View.GONE);
    }

    // Opens the sheet fully and keeps it from collapsing to a peek height.
    private void expandSheet() {
        // The listener is never removed, so this runs on every global layout pass. It finds the
        // sheet container by the design_bottom_sheet id from the imported R class.
        FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) getDialog())
                .findViewById(us.zoom.videomeetings.R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setPeekHeight(0);
    }

    public interface ReviewListener {
        void onReviewSubmitted(String review, int rating);
    }
}
