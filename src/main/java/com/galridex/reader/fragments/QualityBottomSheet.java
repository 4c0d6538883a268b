/*
 * Bottom sheet that lists the quality options passed in its arguments and lets the user pick one.
 * onCreateView reads the current label ("QUALITY") and the option list ("QUALITY_URLS") and binds
 * them to a RecyclerView, and after the first layout pass the sheet is forced fully expanded.
 * Tapping a row marks it checked and reports it to the listener if it differs from the current
 * label, then dismisses. Every dismissal notifies the listener through onCaptionsDismissed.
 */
package com.galridex.reader.fragments;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galridex.reader.entities.FiltersEntity;

import java.util.ArrayList;

import us.zoom.videomeetings.R;

public class QualityBottomSheet extends BottomSheetDialogFragment {
    private QualitySelectionListener listener;
    private ArrayList<FiltersEntity> filters;
    private String selectedQuality;


    /**
     * Finds the sheet container by the Material library's design_bottom_sheet id and expands it; a
     * peek height of 0 means the collapsed state leaves no visible strip.
     */
    private void expandBottomSheet() {
        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();

        FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);

        BottomSheetBehavior behaviour = BottomSheetBehavior.from(bottomSheet);
        behaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
        behaviour.setPeekHeight(0);
    }

    public void setListener(QualitySelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change such as rotation closes the sheet instead of laying it out again.
        if (getDialog() != null) getDialog().dismiss();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.galridex.neeraj.reader.R.layout.video_quality_bottom_sheet, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(com.galridex.neeraj.reader.R.id.course_items_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        Bundle bundle = getArguments();

        // Both values are read once; the adapter and row handlers then read filters and
        // selectedQuality from these fields.
        if (bundle != null) {
            selectedQuality = bundle.getString("QUALITY");
            filters = (ArrayList<FiltersEntity>) bundle.getSerializable("QUALITY_URLS");
        }


        recyclerView.setAdapter(new QualityAdapter());

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal, including the one after a selection, so the listener gets
        // onCaptionsDismissed after onQualitySelected.
        if (listener != null) {
            listener.onCaptionsDismissed();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so expansion happens once, after the dialog's
                // views exist and have been laid out.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                expandBottomSheet();
            }
        });


    }

    /**
     * Callbacks to the owner: onQualitySelected for a new choice and onCaptionsDismissed whenever
     * the sheet closes.
     */
    public interface QualitySelectionListener {
        void onQualitySelected(FiltersEntity filter);

        void onCaptionsDismissed();
    }

    /**
     * Row count and row contents come straight from the filters field.
     */
    private class QualityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        @Override
        public int getItemCount() {
            return filters.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            QualityViewHolder captionHolder = (QualityViewHolder) holder;
            FiltersEntity entity = filters.get(position);
            captionHolder.bind(entity);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(com.galridex.neeraj.reader.R.layout.video_quality_item, parent, false);
            return new QualityViewHolder(view);
        }

    }

    private class QualityViewHolder extends RecyclerView.ViewHolder {
        TextView label;
        ImageView checkedIcon;


        private QualityViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(com.galridex.neeraj.reader.R.id.quality_label);
            checkedIcon = (ImageView) itemView.findViewById(com.galridex.neeraj.reader.R.id.checked_icon);


        }

        private void selectItem(FiltersEntity entity, View view) {

            // Labels are compared ignoring case, and re-tapping the current option only dismisses.
            // Example: current "720p", tap "480p": all entries are unchecked, 480p is checked and
            // stored, and the listener is told. With no listener, nothing changes and the sheet
            // just closes.
            if (!selectedQuality.equalsIgnoreCase(entity.getLabel()) && listener != null) {
                for (FiltersEntity captionsEntity : filters) {
                    captionsEntity.setChecked(false);
                }

                entity.setChecked(true);
                selectedQuality = entity.getLabel();
                listener.onQualitySelected(entity);
            }

            dismiss();

        }

        public void bind(FiltersEntity entity) {
            label.setText(entity.getLabel());
            // INVISIBLE keeps the icon's space in the row when the entry is unchecked.
            checkedIcon.setVisibility(entity.isChecked() ? View.VISIBLE : View.INVISIBLE);
            itemView.setOnClickListener((view) -> selectItem(entity, view));
        }


    }
}
