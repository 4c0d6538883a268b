/*
 * Shows a bottom sheet where the user picks low, medium or high download quality for one item,
 * sees the size of each quality and the free storage, and gets the result through a
 * DownloadQualityListener. onCreateView reads the item id, title, type, preselected quality and a
 * JSON string of sizes per quality from the arguments, and hides the row of any quality the JSON
 * lacks. onDownloadClicked sets confirmed before it dismisses the sheet, so onDismiss reports a
 * cancel only when the user left without pressing download. setListener must have been called
 * before either path runs, because both call the listener directly.
 */
package com.galridex.reader.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.DownloadUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadQualityBottomSheet extends BottomSheetDialogFragment {
    private String itemTitle;
    private String itemType;
    private String itemId;
    /**
     * Sizes in bytes, read from each quality's "size" field; they stay 0 when that quality is
     * absent from the JSON or parsing stopped before reaching it.
     */
    private long lowSize;
    private long mediumSize;
    private long highSize;
    /**
     * Free storage in bytes; a value of 0 switches off the space check in onDownloadClicked.
     */
    private long availableSpace;
    private RadioButton lowRadio;
    private RadioButton mediumRadio;
    private RadioButton highRadio;
    private TextView sizeLowView;
    private TextView sizeMediumView;
    private TextView sizeHighView;
    private TextView availableSpaceView;
    private LinearLayout lowParent;
    private LinearLayout mediumParent;
    private LinearLayout highParent;
    private CheckBox settingCheckBox;
    private Button downloadButton;
    private DownloadQualityListener listener;
    /**
     * Set only by the download button; onDismiss reads it to tell a confirmed close from a cancel.
     */
    private boolean confirmed = false;
    private ApplicationLevel appLevel;

    /**
     * Takes the size and quality label of whichever radio is checked, testing low, then medium,
     * then high; with none checked it uses size 0 and an empty label, which always passes the
     * space check.
     */
    private void onDownloadClicked(View view) {
        confirmed = true;
        long downloadSize;
        String quality;
        if (lowRadio.isChecked()) {
            downloadSize = lowSize;
            quality = "low";
        } else if (mediumRadio.isChecked()) {
            downloadSize = mediumSize;
            quality = "medium";
        } else if (highRadio.isChecked()) {
            downloadSize = highSize;
            quality = "high";
        } else {
            downloadSize = 0;
            quality = "";
        }
        // The request goes through only when free space is at least 2.2 times the download. For
        // example, a 500,000,000-byte download needs 1,100,000,000 bytes free, so 1,000,000,000
        // free reports insufficient space. An availableSpace of 0 skips the test.
        if (availableSpace > 0 && availableSpace < downloadSize * 2.2) {
            listener.onInsufficientSpace(itemId);
        } else {
            listener.onDownloadRequested(itemId, itemTitle, itemType, quality, settingCheckBox.isChecked());
        }
        // Runs after confirmed is set, so the onDismiss that follows does not also report a
        // cancel.
        dismiss();
    }

    /**
     * Each select handler checks its own radio and clears the other two by hand, so only the
     * tapped quality stays checked; onCreateView attaches the handlers.
     */
    private void selectLow(View v) {
        lowRadio.setChecked(true);
        mediumRadio.setChecked(false);
        highRadio.setChecked(false);
    }

    private void selectMedium(View v) {
        lowRadio.setChecked(false);
        mediumRadio.setChecked(true);
        highRadio.setChecked(false);
    }

    private void selectHigh(View v) {
        lowRadio.setChecked(false);
        mediumRadio.setChecked(false);
        highRadio.setChecked(true);
    }

    /**
     * Called on every global layout pass. It finds the sheet's container, forces the expanded
     * state and sets peek height to 0. It does nothing when the dialog is already gone.
     */
    private void expandSheet() {
        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
        if (dialog != null) {
            FrameLayout bottomSheet = dialog.findViewById(us.zoom.videomeetings.R.id.design_bottom_sheet);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setPeekHeight(0);
        }
    }

    public void setListener(DownloadQualityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //remove touch listener to disable 'touch outside to dismiss'
        getDialog().getWindow().getDecorView().findViewById(us.zoom.videomeetings.R.id.touch_outside).setOnClickListener(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(di -> {
            FrameLayout bottomSheet = dialog.findViewById(us.zoom.videomeetings.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setHideable(false);
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.download_quality_bottom_sheet, container, false);
        lowRadio = rootView.findViewById(R.id.radio_low);
        mediumRadio = rootView.findViewById(R.id.radio_medium);
        highRadio = rootView.findViewById(R.id.radio_high);
        sizeLowView = rootView.findViewById(R.id.size_low);
        sizeMediumView = rootView.findViewById(R.id.size_medium);
        sizeHighView = rootView.findViewById(R.id.size_high);
        availableSpaceView = rootView.findViewById(R.id.available_space_text_view);
        settingCheckBox = rootView.findViewById(R.id.download_setting_checkbox);
        downloadButton = rootView.findViewById(R.id.download_video);
        lowParent = rootView.findViewById(R.id.quality_low_parent);
        mediumParent = rootView.findViewById(R.id.quality_medium_parent);
        highParent = rootView.findViewById(R.id.quality_high_parent);

        appLevel = ApplicationLevel.getInstance();

        // Labels come from ApplicationLevel's localized strings, each given a resource id and a
        // key name, so they override any text set in the layout.
        downloadButton.setText(appLevel.getLocalizedString(R.string.download_now, "download_now"));
        lowRadio.setText(appLevel.getLocalizedString(R.string.low, "low"));
        mediumRadio.setText(appLevel.getLocalizedString(R.string.medium, "medium"));
        highRadio.setText(appLevel.getLocalizedString(R.string.high, "high"));

        downloadButton.setOnClickListener(this::onDownloadClicked);

        lowRadio.setOnClickListener(this::selectLow);
        mediumRadio.setOnClickListener(this::selectMedium);
        highRadio.setOnClickListener(this::selectHigh);

        // Without arguments the item fields stay null, the sizes stay 0 and the free-space text is
        // left as the layout defines it.
        Bundle arguments = getArguments();
        if (arguments != null) {
            itemId = arguments.getString("ITEM_ID");
            itemTitle = arguments.getString("ITEM_TITLE");
            itemType = arguments.getString("ITEM_TYPE");
            // Any QUALITY value other than "medium" or "high" selects low. When the key is absent,
            // the radios keep the state the layout gives them.
            if (arguments.containsKey("QUALITY")) {
                String quality = arguments.getString("QUALITY");
                if (quality.equals("medium")) {
                    lowRadio.setChecked(false);
                    mediumRadio.setChecked(true);
                    highRadio.setChecked(false);
                } else if (quality.equals("high")) {
                    lowRadio.setChecked(false);
                    mediumRadio.setChecked(false);
                    highRadio.setChecked(true);
                } else {
                    lowRadio.setChecked(true);
                    mediumRadio.setChecked(false);
                    highRadio.setChecked(false);
                }
            }
            try {
                // QUERY_DATA must be a JSON object keyed by quality name. For example,
                // {"low":{"size":1048576}} shows only the low row and hides medium and high. A
                // JSONException stops at the failing key and leaves later rows as the layout sets
                // them.
                JSONObject queryJson = new JSONObject(arguments.getString("QUERY_DATA"));
                if (queryJson.has("low")) {
                    JSONObject qJSON = queryJson.getJSONObject("low");
                    lowSize = qJSON.optLong("size");
                    sizeLowView.setText(DownloadUtils.formatBytes(lowSize));
                    lowParent.setVisibility(View.VISIBLE);
                } else {
                    lowParent.setVisibility(View.GONE);
                }
                if (queryJson.has("medium")) {
                    JSONObject qJSON = queryJson.getJSONObject("medium");
                    mediumSize = qJSON.optLong("size");
                    sizeMediumView.setText(DownloadUtils.formatBytes(mediumSize));
                    mediumParent.setVisibility(View.VISIBLE);
                } else {
                    mediumParent.setVisibility(View.GONE);
                }
                if (queryJson.has("high")) {
                    JSONObject qJSON = queryJson.getJSONObject("high");
                    highSize = qJSON.optLong("size");
                    sizeHighView.setText(DownloadUtils.formatBytes(highSize));
                    highParent.setVisibility(View.VISIBLE);
                } else {
                    highParent.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The free-space line is shown only when the storage text is non-empty; availableSpace
            // still feeds the check in onDownloadClicked either way.
            availableSpace = DownloadUtils.getAvailableStorageBytes();
            String availableSpaceText = DownloadUtils.getAvailableStorageText();
            if (!availableSpaceText.isEmpty()) {
                availableSpaceView.setText(appLevel.getFormattedLocalizedString(R.string.available_space, "available_space", availableSpaceText));
                availableSpaceView.setVisibility(View.VISIBLE);
            } else {
                availableSpaceView.setVisibility(View.GONE);
            }
        }
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!confirmed) {
            listener.onCancelled(itemId);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is never removed, so expandSheet applies the expanded state again after
        // each layout pass, not just the first.
        view.getViewTreeObserver().addOnGlobalLayoutListener(this::expandSheet);
    }

    /**
     * The quality argument is "low", "medium", "high" or an empty string, and setDefault carries
     * the state of the settings checkbox.
     */
    public interface DownloadQualityListener {
        void onDownloadRequested(String id, String name, String type, String quality, boolean setDefault);
        void onCancelled(String id);
        void onInsufficientSpace(String id);
    }
}
