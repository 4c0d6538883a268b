/*
 * Builds the library screen once the host activity is ready. It restores three static flags from
 * saved state and, if storage or phone-state permission is missing, shows a dialog that asks for
 * them. It then builds a tabbed ViewPager from the fragment arguments and, when online, uploads
 * stored offline reading analytics in the background. onAttach must run first, because both
 * onCreateView and onActivityCreated use the stored activity. onCreateView finds the pager and the
 * activity's TabLayout, and onActivityCreated joins them. The static flags are shared by every
 * instance, and onDestroyView resets two of them.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.reader.adapters.LibraryTabsAdapter;

import com.google.android.material.tabs.TabLayout;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.network.ApiClient;
import app.network.ApiResponse;

public class LibraryFragment extends Fragment {

    /**
     * Static, so every instance and any other code see the same values; all three are written to
     * and read from the saved-state Bundle under matching keys.
     */
    public static boolean downloadingFlag = false;
    public static boolean allBookFlag = false;
    public static boolean downloadBookFlag = false;
    private Activity activity;
    private String tabTitle = "My eBooks";
    private String subTabTitle = "";
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Posts the stored analytics JSON as the "data" field. An IllegalStateException or IOException
     * is printed and leaves apiResponse null, so nothing is cleared.
     */
    private void syncOfflineSession(final String data) {
        AsyncTask<Void, Void, Void> syncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                ApiResponse apiResponse = null;
                Map<String, String> bodyMap = new HashMap<>();
                bodyMap.put("data", data);

                try {
                    apiResponse = ApiClient.postRequest("users/readSession/offline/sync", bodyMap);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (null != apiResponse) {
                    if (apiResponse.getStatusCode() == 200) {
                        // Clearing only after a 200 keeps the analytics stored when the upload
                        // fails, so a later call to onActivityCreated can send them again.
                        AppSettingsStore.getInstance(activity).clearReadAnalytics();
                    }
                }
                return null;
            }
        };
        // Runs on AsyncTask's default executor; the task keeps no reference that lets it be
        // cancelled.
        syncTask.execute(null, null, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A null Bundle means a fresh start, so the static flags keep their current values instead
        // of being overwritten.
        if(savedInstanceState != null) {
            downloadingFlag = savedInstanceState.getBoolean("downloading_flag");
            allBookFlag = savedInstanceState.getBoolean("all_book_flag");
            downloadBookFlag = savedInstanceState.getBoolean("download_book_flag");
        }
        final String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};
        // The dialog can't be dismissed with back. "Allow" triggers the system permission request
        // with request code 1, while "Cancel" only closes the dialog, and the screen goes on
        // loading either way.
        if (null != activity && !AppUtils.hasPermissions(getActivity(), permissions)) {
            new AlertDialog.Builder(activity).setMessage("You don't have storage permission. Please allow these permissions to view book images, download eBooks and have a seamless experience.").setCancelable(false).setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ActivityCompat.requestPermissions(getActivity(), permissions, 1);
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
        String searchQuery = "";
        Bundle args = getArguments();
        if (args != null) {
            // Arguments, when present, replace the default "My eBooks" title and empty sub-tab and
            // query with whatever the caller passed.
            tabTitle = args.getString("TAB_TITLE");
            subTabTitle = args.getString("SUB_TAB_TITLE");
            searchQuery = args.getString("SEARCH_QUERY");

        }

        activity.setTitle(tabTitle);
        final LibraryTabsAdapter adapter = new LibraryTabsAdapter(getChildFragmentManager(), tabTitle, searchQuery);
        viewPager.setAdapter(adapter);
        // The "My eBooks" tab keeps three pages off screen and starts on page index 2 when the
        // sub-tab is "All eBooks" or a search query is given. Other titles keep two pages.
        if (tabTitle.equals("My eBooks")) {
            viewPager.setOffscreenPageLimit(3);
            if (subTabTitle.equals("All eBooks") || searchQuery.length() > 0)
                viewPager.setCurrentItem(2);
        } else {
            viewPager.setOffscreenPageLimit(2);
        }

        tabLayout.setupWithViewPager(viewPager);

        // The upload runs only with a network connection and a non-empty stored JSON string, so an
        // empty store sends nothing.
        if (AppUtils.isNetworkConnected(activity)) {
            String data = AppSettingsStore.getInstance(activity).getReadAnalyticsJson();
            if (!data.isEmpty()) {
                syncOfflineSession(data);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.library_fragment, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.organizationLibraryViewPager);
        // The tabs are looked up in the activity's view hierarchy, not in the inflated fragment
        // layout. The activity must therefore be attached and already hold a view with this id.
        tabLayout = (TabLayout) activity.findViewById(R.id.tabs);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // downloadingFlag is not reset here, so it keeps its value after the view is destroyed,
        // while the two book flags return to false.
        downloadBookFlag = false;
        allBookFlag = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onActivityCreated for the flags to survive
        // recreation.
        outState.putBoolean("downloading_flag", downloadingFlag);
        outState.putBoolean("all_book_flag", allBookFlag);
        outState.putBoolean("download_book_flag", downloadBookFlag);

    }
}
