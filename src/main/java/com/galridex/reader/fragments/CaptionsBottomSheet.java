/*
 * Shows a bottom-sheet dialog that lists caption entries passed in through the fragment arguments,
 * marks the checked one, and reports a newly picked entry to a listener before closing.
 * onCreateView reads the "CAPTION" label and the "CAPTIONS" list into fields that the adapter and
 * view holder read directly. onViewCreated hooks a global layout listener so the sheet is forced
 * fully expanded. A row click clears every checked flag, checks the clicked entry, notifies the
 * listener and then dismisses. onDismiss reports the dismissal to the same listener.
 */
package com.galridex.reader.fragments;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.FiltersEntity;

import java.util.ArrayList;

import us.zoom.videomeetings.R;

public class CaptionsBottomSheet extends BottomSheetDialogFragment {
    /**
     * Label of the currently chosen caption. A click is compared against it case-insensitively, so
     * picking the already chosen entry only closes the sheet.
     */
    private String selectedCaption;
    /**
     * When this is null, a row click changes no checked flags and only dismisses the sheet.
     */
    private CaptionSelectListener listener;
    /**
     * Shared by the adapter and the view holders. Selection changes the checked flags of these
     * entries in place.
     */
    private ArrayList<FiltersEntity> captions;

    /**
     * Finds the Material design_bottom_sheet frame inside the dialog and expands it. A peek height
     * of 0 leaves no partly visible strip in the collapsed state. This runs on every global layout
     * pass, so the sheet is re-expanded after each relayout.
     */
    private void expandSheet() {
        BottomSheetBehavior<FrameLayout> mSheetBehavior = BottomSheetBehavior.from((FrameLayout) ((BottomSheetDialog) getDialog()).findViewById(R.id.design_bottom_sheet));
        mSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        mSheetBehavior.setPeekHeight(0);
    }

    public void setListener(CaptionSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Any configuration change, such as a rotation, closes the sheet. That dismissal also reaches
     * onDismiss, so the listener gets onCaptionsDismissed.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(getDialog() != null)
            getDialog().dismiss();
    }

    /**
     * isSelectedInCC is true exactly when the chosen entry has a non-empty language key.
     */
    public interface CaptionSelectListener {
        void onCaptionSelected(FiltersEntity caption, boolean isSelectedInCC);

        void onCaptionsDismissed();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mRootView = inflater.inflate(com.galridex.neeraj.reader.R.layout.captions_bottom_sheet, container, false);
        RecyclerView captionsList = (RecyclerView) mRootView.findViewById(com.galridex.neeraj.reader.R.id.captions_list);
        TextView captionsLabel = (TextView) mRootView.findViewById(com.galridex.neeraj.reader.R.id.captions_label);
        captionsLabel.setText(ApplicationLevel.getInstance().getLocalizedString(com.galridex.neeraj.reader.R.string.captions,
                "captions"));
        captionsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // Without arguments, both fields keep whatever they held before.
        Bundle arguments = getArguments();
        if (arguments != null) {
            selectedCaption = arguments.getString("CAPTION");
            captions = (ArrayList<FiltersEntity>) arguments.getSerializable("CAPTIONS");
        }
        captionsList.setAdapter(new CaptionAdapter());

        return mRootView;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Runs for every dismissal, including the one after a selection. The listener therefore
        // sees onCaptionSelected followed by onCaptionsDismissed.
        if (listener != null)
            listener.onCaptionsDismissed();
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is never removed, so expandSheet runs on each layout pass of this view.
        view.getViewTreeObserver().addOnGlobalLayoutListener(this::expandSheet);
    }

    private class CaptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return captions.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            CaptionViewHolder viewHolder = (CaptionViewHolder) holder;
            viewHolder.bind(captions.get(position));
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Reuses the video_quality_item row layout, which supplies the quality_label and
            // checked_icon views.
            View mView = LayoutInflater.from(parent.getContext()).inflate(com.galridex.neeraj.reader.R.layout.video_quality_item, parent, false);
            return new CaptionViewHolder(mView);
        }
    }

    private class CaptionViewHolder extends RecyclerView.ViewHolder {
        TextView label;
        ImageView checkedIcon;

        private CaptionViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(com.galridex.neeraj.reader.R.id.quality_label);
            checkedIcon = (ImageView) itemView.findViewById(com.galridex.neeraj.reader.R.id.checked_icon);
        }

        public void bind(FiltersEntity caption) {
            label.setText(caption.getLabel());
            // INVISIBLE rather than GONE keeps the icon's space, so labels stay aligned whether or
            // not a row is checked.
            checkedIcon.setVisibility(caption.isChecked() ? View.VISIBLE : View.INVISIBLE);

            // Rebinding replaces the click handler, so a recycled holder always acts on the entry
            // it currently shows.
            itemView.setOnClickListener(v -> selectCaption(caption, v));
        }

        private void selectCaption(FiltersEntity caption, View v) {
            // Example: with "English" selected, clicking "english" skips the block and just
            // dismisses.
            if (!selectedCaption.equalsIgnoreCase(caption.getLabel())) {
                if (listener != null) {
                    // Unchecks every entry first, so exactly one entry is checked afterwards.
                    for (FiltersEntity foundCaption : captions)
                        foundCaption.setChecked(false);

                    caption.setChecked(true);
                    selectedCaption = caption.getLabel();
                    // An entry whose language key is "" is reported with false. Any other key is
                    // reported with true.
                    if (caption.getLanguageKey().isEmpty())
                        listener.onCaptionSelected(caption, false);
                    else
                        listener.onCaptionSelected(caption, true);
                }
            }

            // Dismisses on every click, including a repeat pick or a click with no listener set.
            CaptionsBottomSheet.this.dismiss();
        }
    }
}
