/*
 * Offers six playback speeds in a bottom sheet, marks the one given through setSpeed, and reports
 * the chosen rate to a SpeedSelectionListener. The caller sets the listener and the current speed
 * before showing the sheet. onCreateView marks the current row and wires each row to a handler
 * that sends a fixed rate and dismisses the sheet. Every dismissal, whether from a choice or from
 * the user closing the sheet, then calls onCaptionsDismissed. onViewCreated forces the sheet fully
 * open.
 */
package com.galridex.reader.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galridex.applicationlevel.ApplicationLevel;

import us.zoom.videomeetings.R;

public class VideoSpeedBottomSheet extends BottomSheetDialogFragment {

    /**
     * Must be set before any row is tapped, since the speed handlers call it without a null check;
     * only onDismiss checks it.
     */
    private SpeedSelectionListener speedListener;
    /**
     * Rate whose row gets the check mark; when setSpeed is never called, 1.0 marks the normal row.
     */
    private float speed = 1.0f;

    public VideoSpeedBottomSheet() {
    }

    /**
     * Each handler sends its rate and then dismisses, so the listener sees onSpeedChanged followed
     * by onCaptionsDismissed from onDismiss.
     */
    private void onSpeed075Selected(View view) {
        speedListener.onSpeedChanged(0.75f);
        this.dismiss();
    }

    private void onSpeed1Selected(View view) {
        speedListener.onSpeedChanged(1.0f);
        this.dismiss();
    }

    private void onSpeed125Selected(View view) {
        speedListener.onSpeedChanged(1.25f);
        this.dismiss();
    }

    private void onSpeed15Selected(View view) {
        speedListener.onSpeedChanged(1.5f);
        this.dismiss();
    }

    private void onSpeed175Selected(View view) {
        speedListener.onSpeedChanged(1.75f);
        this.dismiss();
    }

    private void onSpeed2Selected(View view) {
        speedListener.onSpeedChanged(2.0f);
        this.dismiss();
    }

    private void expandBottomSheet() {

        // Looks up the sheet container by the bottom-sheet id in the R class imported by this
        // file, which is separate from the app R class used for the layout.
        FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) getDialog()).findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // Peek height 0 together with the expanded state means the sheet opens fully and has no
        // partly open resting position.
        bottomSheetBehavior.setPeekHeight(0);
    }

    public void setSpeedListener(SpeedSelectionListener listener) {
        speedListener = listener;
    }

    /**
     * Only affects which row is marked the next time the view is created.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(com.galridex.neeraj.reader.R.layout.video_speed_bottom_sheet, container, false);
        TextView speed0 = view.findViewById(com.galridex.neeraj.reader.R.id.speed0);
        TextView speed1 = view.findViewById(com.galridex.neeraj.reader.R.id.speed1);
        TextView speed2 = view.findViewById(com.galridex.neeraj.reader.R.id.speed2);
        TextView speed3 = view.findViewById(com.galridex.neeraj.reader.R.id.speed3);
        TextView speed4 = view.findViewById(com.galridex.neeraj.reader.R.id.speed4);
        TextView speed5 = view.findViewById(com.galridex.neeraj.reader.R.id.speed5);
        speed1.setText(ApplicationLevel.getInstance().getLocalizedString(com.galridex.neeraj.reader.R.string.normal,"normal"));
        ImageView icon0 = view.findViewById(com.galridex.neeraj.reader.R.id.speed_icon0);
        ImageView icon1 = view.findViewById(com.galridex.neeraj.reader.R.id.speed_icon1);
        ImageView icon2 = view.findViewById(com.galridex.neeraj.reader.R.id.speed_icon2);
        ImageView icon3 = view.findViewById(com.galridex.neeraj.reader.R.id.speed_icon3);
        ImageView icon4 = view.findViewById(com.galridex.neeraj.reader.R.id.speed_icon4);
        ImageView icon5 = view.findViewById(com.galridex.neeraj.reader.R.id.speed_icon5);
        // Exact float comparison works here because 0.75, 1.25, 1.5 and 1.75 are sums of powers of
        // two and are stored exactly. Any other rate, such as 1.1, marks no row.
        if (speed == 0.75f) {
            icon0.setImageResource(com.galridex.neeraj.reader.R.drawable.ic_right_gray);
        } else if (speed == 1.0f) {
            icon1.setImageResource(com.galridex.neeraj.reader.R.drawable.ic_right_gray);
        } else if (speed == 1.25f) {
            icon2.setImageResource(com.galridex.neeraj.reader.R.drawable.ic_right_gray);
        } else if (speed == 1.5f) {
            icon3.setImageResource(com.galridex.neeraj.reader.R.drawable.ic_right_gray);
        } else if (speed == 1.75f) {
            // Row and icon 5 belong to 1.75, and row and icon 4 belong to 2.0, matching the click
            // wiring below.
            icon5.setImageResource(com.galridex.neeraj.reader.R.drawable.ic_right_gray);
        } else if (speed == 2.0f) {
            icon4.setImageResource(com.galridex.neeraj.reader.R.drawable.ic_right_gray);
        }
        speed0.setOnClickListener(view1 -> onSpeed075Selected(view1));
        speed1.setOnClickListener(view1 -> onSpeed1Selected(view1));
        speed2.setOnClickListener(view1 -> onSpeed125Selected(view1));
        speed3.setOnClickListener(view1 -> onSpeed15Selected(view1));
        speed5.setOnClickListener(view1 -> onSpeed175Selected(view1));
        speed4.setOnClickListener(view1 -> onSpeed2Selected(view1));

        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Runs for every dismissal, including the one each speed handler triggers, before the base
        // class handles the dialog.
        if (speedListener != null) {
            speedListener.onCaptionsDismissed();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is never removed, so the sheet is set back to expanded on every layout
        // pass, not only the first.
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> expandBottomSheet());
    }

    public interface SpeedSelectionListener {

        void onSpeedChanged(float speed);

        void onCaptionsDismissed();
    }
}
