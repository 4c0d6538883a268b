/*
 * Builds and shows the table of contents for a PDF book in the host MainPdfReaderActivity's
 * drawer. onActivityCreated makes a fresh tree model and starts a background task that takes the
 * TOC JSON from the activity's loadBookData. Back on the main thread, parseToc and addBranchNodes
 * turn it into a tree of Long node ids with an id-to-label map; PdfTocAdapter displays it, and the
 * activity is told to load its content. Section taps go back to the activity through the
 * SectionClickListener methods.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.reader.adapters.PdfTocAdapter;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.MainPdfReaderActivity;
import com.galridex.reader.customviews.treeviews.TreeBuilder;
import com.galridex.reader.customviews.treeviews.TreeModel;
import com.galridex.reader.customviews.treeviews.TreeModelImpl;
import com.galridex.reader.customviews.treeviews.TreeViewList;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPdfReaderTocFragment extends Fragment implements PdfTocAdapter.SectionClickListener {

    private TreeViewList treeView;
    private MainPdfReaderActivity activity;

    /**
     * Static, so one value is shared by every instance of this fragment. onActivityCreated starts
     * a load only while it is 1, addBranchNodes raises it, and onDestroyView sets it back to 1.
     */
    private static int tocDepth = 1;
    private PdfTocAdapter tocAdapter;
    private MainPdfTocTask tocTask;
    public ProgressBar progressBar;

    /**
     * Incremented before each use, so the first node id is 2.
     */
    long nodeCounter = 1;
    private PdfTocAdapter.SectionClickListener tocListener;
    private TreeModel<Long> treeModel = null;
    private TreeBuilder<Long> treeBuilder = null;
    /**
     * Maps each node id to "sectionId#label". It is cast to HashMap for the adapter, so it must
     * stay one.
     */
    Map<Long, String> idLabelMap = new HashMap<Long, String>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainPdfReaderActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ff_toc_fragment, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.bs_booktoc_progress_bar);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tocListener = this;
        treeModel = new TreeModelImpl<Long>();
        treeBuilder = new TreeBuilder<Long>((TreeModelImpl<Long>) treeModel);
        idLabelMap = new HashMap<Long, String>();

        // Found in the activity's layout rather than in this fragment's view.
        treeView = ((TreeViewList) getActivity().findViewById(
                R.id.mainTreeView));
        treeView.setDivider(null);

        if (tocDepth == 1) {
            tocTask = new MainPdfTocTask();
            if (Build.VERSION.SDK_INT >= 11) {
                tocTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity().getIntent().getStringExtra("BOOK_ID_EXIST"));
            } else {
                tocTask.execute(getActivity().getIntent().getStringExtra("BOOK_ID_EXIST"));
            }
        }
    }

    /**
     * Adds each entry of the branch array as a child of parent, recurses into nested branches, and
     * raises tocDepth to depth+1 when that is deeper. Example: parseToc passes 1, so its children
     * sit at level 2 and a grandchild makes tocDepth 3.
     */
    public void addBranchNodes(JSONObject jsonObject, long parent, int depth) {
        int depth1 = depth + 1;
        if (depth1 > tocDepth) {
            tocDepth = depth1;
        }

        JSONArray branchArray;

        try {
            branchArray = new JSONArray(jsonObject.getString("branch"));
            for (int j = 0; j < branchArray.length(); j++) {
                JSONObject branchObject = branchArray.getJSONObject(j);
                long child = ++nodeCounter;
                treeBuilder.addChild(parent, child);
                idLabelMap.put(child, branchObject.getString("id") + "#" + branchObject.getString("label"));

                // A missing or null branch makes the entry a leaf.
                if (branchObject.isNull("branch")) {
                } else {
                    addBranchNodes(branchObject, child, depth1);
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void parseToc(String jsonData) {
        JSONObject jsonObject;
        JSONArray jArray;
        try {
            jArray = new JSONArray(jsonData);
            for (int i = 0; i < jArray.length(); i++) {
                jsonObject = jArray.getJSONObject(i);
                // Each root is added under parent 0 and collapsed after its subtree is built. An
                // exception stops the parse but keeps the nodes already added.
                long parent = ++nodeCounter;
                treeBuilder.addNode(parent, 0);
                idLabelMap.put(nodeCounter, jsonObject.getString("id") + "#" + jsonObject.getString("label"));

                if (jsonObject.isNull("branch")) {

                } else {
                    addBranchNodes(jsonObject, nodeCounter, 1);
                }
                treeModel.collapseChildren(parent);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        treeModel = null;
        treeBuilder = null;
        treeView = null;
        tocAdapter = null;
        idLabelMap = null;
        tocDepth = 1;
        // Cancelling keeps onPostExecute from running against the views and model nulled above.
        if (tocTask != null) {
            tocTask.cancel(true);
        }
        super.onDestroyView();
    }

    private class MainPdfTocTask extends AsyncTask<String, Void, String> {
        private String tocJson;

        @Override
        protected String doInBackground(String... bookId) {
            // Runs on the background thread; parseToc runs later in onPostExecute on the main thread.
            String response = activity.loadBookData();
            if (response == null || response.isEmpty()) {
                return "false";
            } else {
                tocJson = response;
            }
            return "true";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // doInBackground only returns "true" or "false", so anything but "false" counts as
            // success.
            if (!result.equals("false")) {
                // Parsed before the adapter is built, because the adapter receives tocDepth as the
                // parse leaves it.
                parseToc(tocJson);
                try {
                    tocAdapter = new PdfTocAdapter(activity, treeModel, tocDepth, (HashMap<Long, String>) idLabelMap);
                    tocAdapter.setListener(tocListener);
                    treeView.setAdapter(tocAdapter);
                    treeView.setCollapsible(true);
                    // The activity loads its content only after the tree is in place.
                    activity.loadContent();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, activity.getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onSectionSelected(String sectionId) {
        // Navigation is left entirely to the activity.
        activity.goToSection(sectionId);
    }

    /**
     * Deselection does not move the reader; it only closes the drawer.
     */
    @Override
    public void onSectionDeselected(String sectionId) {
        activity.closeDrawer();
    }
}
