/*
 * Shows a vertical list of store categories handed in through fragment arguments, and on a tap
 * replaces the current screen with a StoreCategoryActivity for that category. onCreateView builds
 * the list and captures the arguments. onActivityCreated runs after it, reads them and attaches
 * the adapter, so the adapter exists only once both have run.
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
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.entities.StoreCategoryEntity;

import java.util.ArrayList;

public class StoreCategoriesFragment extends Fragment implements StoreCategoryAdapter.OnCategoryClickListener {
    private RecyclerView recyclerView;
    Bundle arguments;
    private ArrayList<String> breadCrumbs = new ArrayList<>();
    private String itemType = "";
    private int itemLevel = 1;
    private String queryData = "";

    private ArrayList<StoreCategoryEntity> categories;

    /**
     * Forwards type, level, query and breadcrumbs exactly as received, plus the tapped title; the
     * level isn't changed here. The host activity is finished before the new one starts, so back
     * navigation skips it.
     */
    @Override
    public void onCategoryClicked(StoreCategoryEntity item) {
        Intent i = new Intent(getActivity(), StoreCategoryActivity.class);
        i.putExtra("ITEM_TYPE", itemType);
        i.putExtra("ITEM_LEVEL", itemLevel);
        i.putExtra("ITEM_TITLE", item.getTitle());
        i.putExtra("QUERY_DATA",queryData);
        i.putStringArrayListExtra("BREAD_CRUM", breadCrumbs);
        getActivity().finish();
        getActivity().startActivity(i);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without arguments the field defaults stay and the adapter gets a null list. A missing
        // ITEM_LEVEL reads as 0, and missing strings read as null.
        if (arguments != null) {
            categories = (ArrayList<StoreCategoryEntity>)arguments.getSerializable("ITEM_VRT_LIST");
            breadCrumbs = arguments.getStringArrayList("BREAD_CRUM");
            queryData = arguments.getString("QUERY_DATA");
            itemType = arguments.getString("ITEM_TYPE");
            itemLevel = arguments.getInt("ITEM_LEVEL");
        }
        recyclerView.setAdapter(new StoreCategoryAdapter(categories, this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.store_categories_fragment, container, false);
        recyclerView = (RecyclerView) mainView.findViewById(R.id.store_categories_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        arguments = getArguments();
        return mainView;
    }
}
