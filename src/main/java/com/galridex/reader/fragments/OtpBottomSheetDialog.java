/*
 * Shows a bottom sheet where the user types an OTP. Its resend and submit buttons forward to an
 * OtpListener set by the caller. Button and hint texts come from the app's localized strings. Once
 * laid out, the sheet is forced fully open with a peek height of 0. showStatus and
 * hideResendButton let the caller update the sheet from outside.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;

/**
 * This fragment has the otp-bottom-sheet-dialog.
 */

public class OtpBottomSheetDialog extends BottomSheetDialogFragment {
    private EditText otpEditText;
    private Button resendButton;
    private ProgressBar progressBar;
    private TextView statusText;
    /**
     * Must be set with setListener before a button is tapped, because both click handlers call it
     * directly.
     */
    private OtpListener listener;

    public interface OtpListener {
        void onResendOtp();

        void onSubmitOtp(String otp);
    }

    private void onResendClicked(View v) {
        listener.onResendOtp();
    }

    private void onSubmitClicked(View v) {
        // Sends the text with surrounding whitespace trimmed, which can be an empty string.
        listener.onSubmitOtp(otpEditText.getText().toString().trim());
    }

    private void expandBottomSheet() {
        // Finds the sheet's container by its design_bottom_sheet id so that its
        // BottomSheetBehavior can be adjusted.
        View view = ((BottomSheetDialog) getDialog()).findViewById(us.zoom.videomeetings.R.id.design_bottom_sheet);
        final BottomSheetBehavior behavior = BottomSheetBehavior.from((FrameLayout) view);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // A peek height of 0 leaves no partly collapsed state showing.
        behavior.setPeekHeight(0);
    }

    /**
     * Does nothing when called before onCreateView.
     */
    public void hideResendButton() {
        if (resendButton != null)
            resendButton.setVisibility(View.INVISIBLE);
    }

    public void setListener(OtpListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike hideResendButton, this needs onCreateView to have run, because it uses statusText and
     * progressBar directly.
     */
    public void showStatus(String message) {
        statusText.setText(message);
        statusText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View bottomSheetView = inflater.inflate(R.layout.otp_bottom_sheet_dialog, container, false);
        statusText = (TextView) bottomSheetView.findViewById(R.id.otp_status_textview);
        otpEditText = (EditText) bottomSheetView.findViewById(R.id.otp_edittext);
        progressBar = (ProgressBar) bottomSheetView.findViewById(R.id.otp_progress_bar);
        resendButton = (Button) bottomSheetView.findViewById(R.id.resend_otp_button);
        Button submitButton = (Button) bottomSheetView.findViewById(R.id.submit_otp_button);

        final ApplicationLevel app = ApplicationLevel.getInstance();
        submitButton.setText(app.getLocalizedString(R.string.submit, "submit"));
        otpEditText.setHint(app.getLocalizedString(R.string.enter_otp, "enter_otp"));
        resendButton.setHint(app.getLocalizedString(R.string.resend_otp, "resend_otp"));
        submitButton.setHint(app.getLocalizedString(R.string.submit, "submit"));
        resendButton.setOnClickListener(this::onResendClicked);
        submitButton.setOnClickListener(this::onSubmitClicked);
        return bottomSheetView;
    }

    // To fully expand the bottom sheet
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener stays registered and runs on every global layout of the view, so the sheet
        // is expanded again after each layout pass.
        view.getViewTreeObserver().addOnGlobalLayoutListener(this::expandBottomSheet);
    }
}
