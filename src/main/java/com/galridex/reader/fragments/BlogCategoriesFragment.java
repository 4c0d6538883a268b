/*
 * Shows a list of blog categories passed in the fragment arguments and opens a per-category blog
 * list when one is tapped. onCreateView inflates the layout and binds the list, the empty-state
 * text and the empty-state icon. onActivityCreated runs after it, reads the list stored under
 * BLOG_CATEGORIES_LIST, attaches StoreCategoryAdapter with this fragment as click listener, and
 * switches the empty state on or off. No network or background work happens here.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.StoreCategoryAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.BlogsCategoryListActivity;
import com.galridex.reader.entities.StoreCategoryEntity;

import java.util.ArrayList;

public class BlogCategoriesFragment extends Fragment implements StoreCategoryAdapter.OnCategoryClickListener {

    private RecyclerView recyclerView;
    /**
     * Starts as an empty list, so when no arguments are given the size check in onActivityCreated
     * still works and the empty state is shown.
     */
    private ArrayList<StoreCategoryEntity> categories = new ArrayList<StoreCategoryEntity>();
    private TextView noNewsText;
    private ImageView emptyIcon;

    @Override
    public void onCategoryClicked(StoreCategoryEntity item) {
        Intent intent = new Intent(getActivity(), BlogsCategoryListActivity.class);
        intent.putExtra("category", item.getTitle());
        startActivity(intent);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        // Defaults to visible and is switched to GONE only when the list has items. It is applied
        // once at the end for both branches.
        int iconVisibility = View.VISIBLE;
        if (arguments != null) {
            categories = (ArrayList<StoreCategoryEntity>) arguments.getSerializable("BLOG_CATEGORIES_LIST");
            StoreCategoryAdapter adapter = new StoreCategoryAdapter(categories, this);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(adapter);
        }
        if (categories.size() > 0) {
            iconVisibility = View.GONE;
            noNewsText.setVisibility(View.GONE);
        } else {
            // Reached both for an empty passed list and for missing arguments; in the second case
            // no adapter or layout manager is attached.
            noNewsText.setText(ApplicationLevel.getInstance().getLocalizedString(R.string.no_data_message,"no_data_message"));
            noNewsText.setVisibility(View.VISIBLE);
            emptyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
        }
        emptyIcon.setVisibility(iconVisibility);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rss_item_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rss_item_list);
        noNewsText = (TextView) view.findViewById(R.id.rss_no_news);
        emptyIcon = (ImageView) view.findViewById(R.id.empty_list_icon);
        return view;
    }
}
