/*
 * Shows two tabbed pages, question bookmarks and a reader page, in a ViewPager whose tab titles
 * come from the app's localized strings. onAttach stores the activity and the ApplicationLevel
 * singleton. onCreateView chooses which TabLayout drives the pager: the host activity's tabs when
 * the IS_FROM_HOME argument is true, otherwise the fragment's own tab strip. onActivityCreated may
 * secure the window and then connects the adapter and the tabs, so it depends on both views set in
 * onCreateView.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;

/**
 * This fragment displays the question-bookmarks and readers.
 */
public class BlogsContainerFragment extends Fragment {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Activity activity;
    private ApplicationLevel app;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        app = ApplicationLevel.getInstance();
        // FLAG_SECURE blocks screenshots of the window whenever app.isWifiOnly() returns true. The
        // null check skips this step when there is no activity.
        if (getActivity() != null && app.isWifiOnly()) {
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        // The pages belong to this fragment's child manager. Behaviour 1 is FragmentPagerAdapter's
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the visible page is resumed.
        viewPager.setAdapter(new TabsAdapter(getChildFragmentManager(), 1));
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        app = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.blog_container_fragment, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.blogs_view_pager);
        view.findViewById(R.id.rss_progress_bar).setVisibility(View.GONE);

        Bundle bundle = getArguments();
        // When opened from home, the activity's tab strip is used, the fragment's own strip is
        // hidden, and the activity title becomes the bookmarks label.
        if (bundle != null && bundle.containsKey("IS_FROM_HOME") && bundle.getBoolean("IS_FROM_HOME")) {
            tabLayout = (TabLayout) activity.findViewById(R.id.tabs);
            view.findViewById(R.id.tabScrollable).setVisibility(View.GONE);
            activity.setTitle(app.getLocalizedString(R.string.mybookmarks, "mybookmarks"));
        } else
            tabLayout = (TabLayout) view.findViewById(R.id.tabScrollable);

        return view;
    }

    private class TabsAdapter extends FragmentPagerAdapter {

        /**
         * Built when the adapter is created, so app must already be set. The order matches
         * getItem: 0 is questions, 1 is pdfs.
         */
        private final String[] titles = {app.getLocalizedString(R.string.questions, "questions"),
                app.getLocalizedString(R.string.pdfs, "pdfs")};

        public TabsAdapter(FragmentManager fm, int behaviour) {
            super(fm, behaviour);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Fragment getItem(int position) {
            // Returns a new instance on each call. FragmentPagerAdapter calls getItem only for
            // positions it has not created yet.
            return position == 0 ? new QuestionBookmarkFragment() : new ReaderFragment();
        }

    }
}
