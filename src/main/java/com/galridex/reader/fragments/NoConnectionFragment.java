/*
 * Shows a retry screen for one tab of HomeScreenActivity, and the host must be that activity. The
 * tab comes from the TAB_TITLE argument and also becomes the activity title. Retry sets
 * HomeScreenActivity.forceReload, then asks the activity to open that tab and mark it in the menu.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;

/**
 * This fragment displays the no connection layout; retry reloads the tab in HomeScreenActivity.
 */

public class NoConnectionFragment extends Fragment {
    private Activity activity;
    String tabTitle;

    private void retry(View v) {
        // Set before navigateToTab so that the tab is loaded again.
        HomeScreenActivity.forceReload = true;
        ((HomeScreenActivity) activity).navigateToTab(tabTitle);
        ((HomeScreenActivity) activity).updateMenuChecked(tabTitle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null)
            tabTitle = bundle.getString("TAB_TITLE");
        // The retry button below is found through the activity's view hierarchy, not this
        // fragment's view.
        getActivity().setTitle(tabTitle);

        ((Button) getActivity().findViewById(R.id.retry_button)).setOnClickListener(this::retry);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps tabTitle across configuration changes, and onAttach sets
        // activity again afterwards.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.no_connection_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        // Cleared with the view; retry is reachable only while the button exists.
        activity = null;
        super.onDestroyView();
    }

}
