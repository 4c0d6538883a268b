/*
 * Loads a book's table of contents and shows it as a collapsible tree in the reflowable reader's
 * drawer. onAttach keeps the host ReflowReaderActivity, onCreateView supplies the progress bar,
 * and onActivityCreated builds a fresh tree model and starts TocLoadTask, which reads the contents
 * from the downloaded book file or the server. On the main thread parseToc and parseBranch number
 * every entry into the tree and labels and collect top-level titles; any caught parse error sets
 * tocParseFailed, which turns the load into a failure. On success the tree goes to a
 * TocTreeAdapter whose callbacks return here, and the activity gets the titles and starts the
 * reader.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.reader.adapters.TocTreeAdapter;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.ReflowReaderActivity;
import com.galridex.reader.customviews.treeviews.TreeBuilder;
import com.galridex.reader.customviews.treeviews.TreeModelImpl;
import com.galridex.reader.customviews.treeviews.TreeViewList;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReflowReaderTocFragment extends Fragment
        implements TocTreeAdapter.TocListener {

    /**
     * One per fragment. It records the deepest level found and also guards loading:
     * onActivityCreated loads only while it is 1, and onDestroyView resets it.
     */
    private int tocDepth = 1;
    private TreeViewList treeView;
    public ProgressBar progressBar;
    private TocTreeAdapter adapter;
    private TocTreeAdapter.TocListener listener;
    private final Set<Long> expandedIds = new HashSet<Long>();
    /**
     * Id counter shared by both parse methods; entries take successive values in document order,
     * starting at 2.
     */
    long lastId = 1;
    private com.galridex.reader.customviews.treeviews.TreeModel<Long> treeNodes = null;
    private com.galridex.reader.customviews.treeviews.TreeBuilder<Long> treeBuilder = null;
    Map<Long, String> labels = new HashMap<Long, String>();
    private TocLoadTask tocTask;
    private ReflowReaderActivity activity;
    /**
     * Top-level entries only, as "id#label" in document order; handed to
     * activity.setTableOfContents.
     */
    private ArrayList<String> titles = new ArrayList<String>();
    /**
     * Cleared at the start of each parseToc and set by any caught error in either parse method at
     * any depth; onPostExecute reads it right after parsing.
     */
    private boolean tocParseFailed = false;

    /**
     * Same depth-first numbering as the PDF fragment: a root passes depth 1, so its children are
     * level 2 and raise tocDepth to 2. A caught error stops this level and sets tocParseFailed,
     * which fails the whole load.
     */
    public void parseBranch(JSONObject tempJson, long branchKey, int depth) {
        depth++;
        if (depth > tocDepth) {
            tocDepth = depth;
        }
        try {
            JSONArray newArr = new JSONArray(tempJson.getString("branch"));
            for (int j = 0; j < newArr.length(); j++) {
                JSONObject chapter = newArr.getJSONObject(j);
                lastId = lastId + 1;
                treeBuilder.addChild(branchKey, lastId);
                labels.put(lastId, chapter.getString("id") + "#"
                        + chapter.getString("label"));
                if (!chapter.isNull("branch")) {
                    parseBranch(chapter, lastId, depth);
                }
            }
        } catch (java.lang.NumberFormatException e) {
            tocParseFailed = true;
            e.printStackTrace();
        } catch (JSONException e) {
            tocParseFailed = true;
            e.printStackTrace();
        }
    }

    public void parseToc(String result) {

        JSONArray tempArr;
        tocParseFailed = false;

        try {

            // A downloaded book's file holds a bare array, while the server body is an object
            // wrapping it, as in [...] versus {"toc":[...]}.
            if (ReflowReaderActivity.isBookDownloaded) {
                tempArr = new JSONArray(result);
            } else {

                JSONObject jsonObj = new JSONObject(result);
                tempArr = jsonObj.getJSONArray("toc");
            }

            for (int i = 0; i < tempArr.length(); i++) {
                JSONObject tempJson = tempArr.getJSONObject(i);
                lastId = lastId + 1;
                // lastId moves on while the branch is parsed, so keep the top-level id
                long nodeId = lastId;
                treeBuilder.addNode(nodeId, 0);

                // Children are added to labels only, never to titles.
                titles.add(tempJson.getString("id") + "#" + tempJson.getString("label"));
                labels.put(lastId, tempJson.getString("id") + "#"
                        + tempJson.getString("label"));
                if (!tempJson.isNull("branch")) {
                    parseBranch(tempJson, lastId, 1);

                }

                // Called only after the root's subtree has been added, once per root.
                treeNodes.collapseChildren(nodeId);
            }
        } catch (Exception ex) {
            tocParseFailed = true;
            ex.printStackTrace();
        }
    }

    /**
     * Page taps go to the paragraph; section taps below close the drawer and hide the bars before
     * navigating.
     */
    @Override
    public void onPageSelected(String pageId) {
        activity.goToParagraph(pageId);
    }

    @Override
    public void onSectionChanged(String href) {
        activity.closeDrawerAndHideBars();
        activity.navigateToSection(href);
    }


    @SuppressWarnings("unchecked")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        listener = this;

        TreeModelImpl<Long> treeModel = new TreeModelImpl<Long>();
        treeNodes = treeModel;
        treeBuilder = new TreeBuilder<Long>(treeModel);
        // Both are rebuilt because onDestroyView nulls labels and parseToc only appends to titles.
        labels = new HashMap<Long, String>();
        titles = new ArrayList<String>();

        treeView = (TreeViewList) getActivity().findViewById(R.id.mainTreeView);
        treeView.setDivider(null);

        // execute runs the task on AsyncTask's default executor, and getExtras must be non-null
        // for the book id to be read.
        if (tocDepth == 1) {
            tocTask = new TocLoadTask();
            tocTask.execute(getActivity().getIntent().getExtras().getString("BOOK_ID_EXIST"));
        }
    }

    private class TocLoadTask extends AsyncTask<String, Void, String> {
        private String tocJson;

        @Override
        protected String doInBackground(String... args) {

            String result = "";

            // Downloaded books are read from the file through the activity; otherwise the whole
            // server body is kept and parseToc unwraps its toc field.
            if (ReflowReaderActivity.isBookDownloaded) {

                result = activity.readBookFileContent();

            } else {

                ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
                String path = "";
                Map<String, String> params = new HashMap<>();

                try {
                    path = "/books/" + args[0] + "/toc";
                    response = ApiClient.sendGet(path, params);
                } catch (IllegalStateException e) {
                    e.printStackTrace();

                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (response.getStatusCode() == 200) {
                    result = response.getBody();

                    // The auth-mismatch text comes with status 200, so it is returned trimmed
                    // before the body is treated as contents.
                    if (result.trim().equals("Auth token do not match")) {
                        return result.trim();
                    }

                } else {
                    return "false";
                }

            }

            // Parsing runs in onPostExecute, on the main thread. A null or empty result counts as
            // failure.
            if (result != null && !result.isEmpty()) {
                tocJson = result;
                return "true";
            } else {
                return "false";
            }

        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            progressBar.setVisibility(View.GONE);

            // Parsing comes first so a bad document turns "true" into "false" and falls through to
            // the error toast, leaving the tree view and reader untouched.
            if (result.equals("true")) {
                parseToc(tocJson);
                if (tocParseFailed) result = "false";
            }

            if (result.equals("Auth token do not match")) {

                cancel(true);
                AppUtils.redirectToLogin(activity);
                activity.finish();
            } else if (result.equals("true")) {

                try {

                    // The cast holds because every assignment to labels in this class is a
                    // HashMap.
                    adapter = new TocTreeAdapter(activity, expandedIds, treeNodes,
                            tocDepth, (HashMap<Long, String>) labels, "reflow");

                    adapter.setListener(listener);

                    treeView.setAdapter(adapter);
                    treeView.setCollapsible(true);

                    // The activity gets titles and starts only after the tree is attached; an
                    // exception anywhere in this block shows the toast instead.
                    activity.setTableOfContents(titles);
                    activity.startReader();

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity,
                            activity.getResources().getString(R.string.somethingwentwrong),
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(activity,
                        activity.getResources().getString(R.string.somethingwentwrong),
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

    }


    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // The host must be a ReflowReaderActivity; any other host makes this cast throw
        // ClassCastException.
        this.activity = (ReflowReaderActivity) activity;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.ff_toc_fragment, container, false);

        progressBar = (ProgressBar)v.findViewById(R.id.bs_booktoc_progress_bar);

        return v;
    }

    @Override
    public void onDestroyView() {

        // Cancelled before the fields are cleared; with cancel(true) AsyncTask calls onCancelled
        // instead of onPostExecute, so the task never touches the nulled tree. Resetting tocDepth
        // lets the next onActivityCreated load again.
        if (tocTask != null) {
            tocTask.cancel(true);
        }

        treeNodes = null;
        treeBuilder = null;
        treeView = null;
        adapter = null;
        labels = null;
        tocDepth = 1;
        super.onDestroyView();

    }

    @Override
    public boolean isLocked(String pageId) {
        return activity.isSampleSection(pageId);
    }

}
