/*
 * Shows one level of library categories passed in the arguments. On a tap it replaces the current
 * screen with LibraryVideoCategoryActivity for the chosen category. onCreateView sets up the list
 * and captures the arguments; onActivityCreated reads the category list, breadcrumbs, query data,
 * type and level from them and attaches StoreCategoryAdapter. Each tap forwards that browsing
 * context unchanged, together with the tapped title.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.StoreCategoryAdapter;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.LibraryVideoCategoryActivity;
import com.galridex.reader.entities.StoreCategoryEntity;

import java.util.ArrayList;

public class LibraryCategoriesFragment extends Fragment implements StoreCategoryAdapter.OnCategoryClickListener {
    private RecyclerView categoriesList;
    private ArrayList<StoreCategoryEntity> categoryItems;
    /**
     * These defaults apply only when no arguments are supplied; otherwise each is overwritten from
     * the bundle in onActivityCreated.
     */
    private ArrayList<String> breadCrumbs = new ArrayList<String>();
    private String itemType = "";
    private int itemLevel = 1;
    private String queryData = "";
    Bundle arguments;

    @Override
    public void onCategoryClicked(StoreCategoryEntity item) {
        Intent intent = new Intent(getActivity(), LibraryVideoCategoryActivity.class);
        intent.putExtra("ITEM_TYPE", itemType);
        intent.putExtra("ITEM_LEVEL", itemLevel);
        intent.putExtra("ITEM_TITLE", item.getTitle());
        intent.putExtra("QUERY_DATA", queryData);
        intent.putStringArrayListExtra("BREAD_CRUM", breadCrumbs);
        // The current activity is finished before the next one starts, so back navigation skips
        // this level instead of stacking screens.
        getActivity().finish();
        getActivity().startActivity(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (arguments != null) {
            categoryItems = (ArrayList<StoreCategoryEntity>) arguments.getSerializable("ITEM_VRT_LIST");
            breadCrumbs = arguments.getStringArrayList("BREAD_CRUM");
            queryData = arguments.getString("QUERY_DATA");
            itemType = arguments.getString("ITEM_TYPE");
            itemLevel = arguments.getInt("ITEM_LEVEL");
        }
        StoreCategoryAdapter adapter = new StoreCategoryAdapter(categoryItems, this);
        categoriesList.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_categories_fragment, container, false);
        categoriesList = (RecyclerView) view.findViewById(R.id.store_categories_list);
        categoriesList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // Stored here so onActivityCreated, which runs later, can read it.
        arguments = getArguments();
        return view;
    }
}
