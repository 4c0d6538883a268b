/*
 * Bottom sheet for typing an abuse report. The submit button is enabled only while the text field
 * holds at least one character. A submit with text disables the button and hands the text to
 * ReportListener. The host can turn the button back on through enableSubmit. Like the navigation
 * sheet, it expands fully after each layout pass.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;

public class ReportAbuseSheet extends BottomSheetDialogFragment {

    private Button submitButton;
    private EditText reportInput;
    private ReportListener listener;

    public interface ReportListener {
        void onReport(String text);
    }

    public void setReportListener(ReportListener reportListener) {
        this.listener = reportListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies DialogStyle to the sheet's dialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
    }

    private void onSubmitClicked(ApplicationLevel app, View view) {
        // Empty text shows a localized alert instead of submitting.
        String error = reportInput.getText().toString();
        if (error.isEmpty()) {
            Toast.makeText(getActivity(), app.getLocalizedString(R.string.report_error_alert, "report_error_alert"), Toast.LENGTH_SHORT).show();
        } else {
            // The button stays disabled and shown in the lighter color until enableSubmit runs or
            // the text changes.
            submitButton.setTextColor(getResources().getColor(R.color.colorPrimaryLight));
            submitButton.setEnabled(false);

            String report = reportInput.getText().toString();
            // Requires setReportListener to have been called before a submit with text.
            listener.onReport(report);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApplicationLevel app = ApplicationLevel.getInstance();
        View v = inflater.inflate(R.layout.report_abuse_bottom_sheet, container, false);
        reportInput = v.findViewById(R.id.report_abuse_edit_text);
        submitButton = v.findViewById(R.id.submit_error_button);
        // The label is looked up through ApplicationLevel, with "submit" as the key given
        // alongside the resource id.
        submitButton.setText(app.getLocalizedString(R.string.submit, "submit"));

        reportInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enabled state and color follow the field: typing a first character enables the
                // button, and deleting the last one disables it and turns it gray.
                if (reportInput.length() > 0) {
                    submitButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                    submitButton.setTextColor(getResources().getColor(R.color.imgColorGray));
                }
            }
        });

        // The ApplicationLevel instance is captured so the click handler can localize its alert.
        submitButton.setOnClickListener(view -> onSubmitClicked(app, view));

        return v;
    }

    private void expandSheet() {
        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
        // The container id comes from the other R class, unlike this sheet's own layout ids.
        FrameLayout bottomSheet = dialog.findViewById(us.zoom.videomeetings.R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setPeekHeight(0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Because the listener fires on every layout pass, the sheet is pushed back to fully
        // expanded each time it is laid out.
        view.getViewTreeObserver().addOnGlobalLayoutListener(this::expandSheet);
    }

    /**
     * Restores the enabled look that onSubmitClicked turned off.
     */
    public void enableSubmit() {
        submitButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        submitButton.setEnabled(true);
    }
}
