/*
 * Shows a full-screen, frameless dialog listing delivery tracking items passed in through the
 * fragment arguments. onCreateView configures the dialog window, sets a localized heading, binds
 * the list stored under "TRACK_ITEMS_LIST" to a vertical RecyclerView and wires the close icon to
 * dismiss.
 */
package com.galridex.reader.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.TrackItemsAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;

import java.util.ArrayList;

public class TrackItemsDialogFragment extends DialogFragment {

    private void dismissDialog(View view) {
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME with the platform Theme removes the dialog frame and gives the dialog a
        // full-screen theme.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.dialog_track_item, container);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the content do not dismiss the dialog; the close icon calls dismiss().
        getDialog().setCanceledOnTouchOutside(false);
        // A transparent window background, so only the inflated layout's own drawing is visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final AppCompatTextView view = layout.findViewById(R.id.txt_delivery_info);

        view.setText(ApplicationLevel.getInstance().getLocalizedString(R.string.delivery_info,"Delivery Info"));

        final ImageView btnClose = layout.findViewById(R.id.close_dialog);
        final RecyclerView rvTrackItems = layout.findViewById(R.id.rv_track_items);

        final Bundle bundle = getArguments();
        // Arguments must be set and hold a Serializable ArrayList under this key; getArguments()
        // is not null-checked. The list is passed to the adapter as read.
        final ArrayList trackItemsList = (ArrayList) bundle.getSerializable("TRACK_ITEMS_LIST");
        /** RecyclerView Layout Manager **/
        rvTrackItems.setLayoutManager(new LinearLayoutManager(
                requireActivity(),
                LinearLayoutManager.VERTICAL,
                false));

        final TrackItemsAdapter trackItemsAdapter = new TrackItemsAdapter(requireActivity(), trackItemsList);
        rvTrackItems.setAdapter(trackItemsAdapter);
        // Routes the close icon to dismissDialog, which ignores the view and dismisses the
        // fragment.
        btnClose.setOnClickListener(v -> dismissDialog(v));

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
