/*
 * Loads a fixed-format book's table of contents and shows it as a collapsible tree in the host
 * FixedFormatReaderActivity's drawer. For a sample book, a background task first fetches the book
 * description and hands the book and its sample section ids to the activity; only then does it
 * start the TOC task. Otherwise the TOC task starts directly. The TOC task reads the TOC from
 * downloaded content or from the server, registering chapter ids with the activity. Back on the
 * main thread, parseToc and addBranchNodes turn the JSON into a tree of Long node ids with an
 * id-to-label map, which TocTreeAdapter displays. Taps on the tree come back through the
 * TocListener methods and are passed to the activity.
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

import app.reader.adapters.TocTreeAdapter;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.FixedFormatReaderActivity;
import com.galridex.reader.customviews.treeviews.TreeBuilder;
import com.galridex.reader.customviews.treeviews.TreeModel;
import com.galridex.reader.customviews.treeviews.TreeModelImpl;
import com.galridex.reader.customviews.treeviews.TreeViewList;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import app.network.ApiClient;
import app.network.ApiResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FixedFormatTocFragment extends Fragment implements TocTreeAdapter.TocListener {


    private TreeViewList treeView;
    /**
     * Set in onAttach by a cast, so the host activity must be a FixedFormatReaderActivity.
     */
    private FixedFormatReaderActivity activity;
    private TocTreeAdapter tocAdapter;
    /**
     * One per fragment, so a reader opened over another loads its own contents. loadToc only
     * starts a load while it is 1, and onDestroyView resets it to 1.
     */
    private int tocDepth = 1;
    /**
     * Stays null unless a default country code is selected. The description request sends a
     * country only when this is set.
     */
    private String country;
    private AppSettingsStore userSession;
    private FixedFormatTocTask tocTask;
    private FixedFormatDescriptionTask descriptionTask;
    public ProgressBar progressBar;
    /**
     * Handed to TocTreeAdapter; nothing in this class adds to it.
     */
    private final Set<Long> checkedIds = new HashSet<Long>();
    /**
     * Source of tree node ids. It is incremented before each use, so the first node gets id 2, and
     * ids stay unique within this fragment.
     */
    long nodeCounter = 1;
    private TocTreeAdapter.TocListener tocListener;
    private TreeModel<Long> treeModel = null;
    private TreeBuilder<Long> treeBuilder = null;
    /**
     * Maps each node id to "sectionId#label". It must remain a HashMap because it is cast to one
     * for TocTreeAdapter.
     */
    Map<Long, String> idLabelMap = new HashMap<Long, String>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FixedFormatReaderActivity) activity;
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
        userSession = AppSettingsStore.getInstance(activity);
        if (userSession.isDefaultCountryCodeSelected()) {
            country = userSession.getCountryCode();
        }

        // A new model, builder and map are made for every created view, because onDestroyView sets
        // them to null.
        treeModel = new TreeModelImpl<Long>();
        treeBuilder = new TreeBuilder<Long>((TreeModelImpl<Long>) treeModel);
        idLabelMap = new HashMap<Long, String>();

        // Looked up in the activity's layout, not in this fragment's view, so the activity layout
        // must contain mainTreeView.
        treeView = ((TreeViewList) getActivity().findViewById(
                R.id.mainTreeView));
        treeView.setDivider(null);

        // A sample book needs its description (sample sections) before the TOC is loaded
        if (FixedFormatReaderActivity.isSample) {
            descriptionTask = new FixedFormatDescriptionTask();
            descriptionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadToc();
        }
    }


    private void loadToc(){
        if (tocDepth == 1) {
            tocTask = new FixedFormatTocTask();
            if (Build.VERSION.SDK_INT >= 11) {
                // The book id comes from the intent extra BOOK_ID_EXIST and reaches the task as
                // bookId[0].
                tocTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity().getIntent().getStringExtra("BOOK_ID_EXIST"));
            } else {
                tocTask.execute(getActivity().getIntent().getStringExtra("BOOK_ID_EXIST"));
            }
        }
    }

    /**
     * Adds every entry of the object's branch array as a child of parent, recurses into entries
     * that have their own branch, and raises tocDepth to the deepest level reached. Example:
     * parseToc calls this with depth 1, so its children are level 2 and tocDepth becomes 2; a
     * grandchild makes it 3.
     */
    public void addBranchNodes(JSONObject jsonObject, long parent, int depth) {
        depth++;

        if (depth > tocDepth) {
            tocDepth = depth;
        }

        JSONArray branchArray;

        try {
            branchArray = new JSONArray(jsonObject.getString("branch"));
            for (int j = 0; j < branchArray.length(); j++) {

                JSONObject branchObject = branchArray.getJSONObject(j);
                long child = nodeCounter += 1;
                treeBuilder.addChild(parent, child);
                idLabelMap.put(child, branchObject.getString("id") + "#" + branchObject.getString("label"));

                // isNull is true for a missing key as well as for a JSON null, so such entries
                // become leaves.
                if (branchObject.isNull("branch")) {
                } else {
                    addBranchNodes(branchObject, child, depth);
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds each top-level entry as a root node under parent 0, builds its subtree, then collapses
     * it so the tree opens with only the roots visible. Any exception stops the parse and leaves
     * the nodes added so far.
     */
    public void parseToc(String jsonData) {
        JSONObject jsonObject;
        JSONArray jArray;
        try {
            jArray = new JSONArray(jsonData);
            for (int i = 0; i < jArray.length(); i++) {
                jsonObject = jArray.getJSONObject(i);
                long parent = nodeCounter += 1;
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
    public boolean isLocked(String sectionId) {
        // The activity's isSamplePage alone decides whether a section is locked.
        return activity.isSamplePage(sectionId);
    }

    @Override
    public void onDestroyView() {
        treeModel = null;
        treeBuilder = null;
        treeView = null;
        tocAdapter = null;
        idLabelMap = null;
        tocDepth = 1;
        // cancel(true) interrupts the background work and keeps onPostExecute from running;
        // otherwise onPostExecute would touch the treeView and model nulled above.
        if (descriptionTask != null) {
            descriptionTask.cancel(true);
        }
        if (tocTask != null) {
            tocTask.cancel(true);
        }
        super.onDestroyView();
    }

    private class FixedFormatDescriptionTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String data = null;
            // Keeps result non-null if sendGet throws, so the status check below still runs on
            // this default response.
            ApiResponse result = new ApiResponse("", AppUtils.sessionCounter);

            Map<String, String> params1 = new HashMap<String, String>();
            params1.put("detailed", "true");
            if (country != null)
                params1.put("country", country);
            try {
                result = ApiClient.sendGet("books/description/" + URLEncoder
                        .encode(getActivity().getIntent()
                                .getStringExtra("BOOK_WEB_URL"), "UTF-8"), params1);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            int serverCode = result.getStatusCode();
            if (serverCode == 200) {
                try {
                    // Only the first element of the data array is used.
                    JSONArray bookInfo = new JSONObject(result.getBody()).getJSONArray("data");
                    JSONObject jsonBook = bookInfo.getJSONObject(0);
                    activity.setBook(AppUtils.parseStoreProduct(jsonBook, "eBooks",country));
                    JSONArray sampleSectionIds = jsonBook.getJSONArray("sampleSectionIds");
                    // The book and its sample section ids reach the activity before loadToc runs
                    // in onPostExecute.
                    activity.addSamplePages(sampleSectionIds);
                    data = "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                    data = "no_data";
                }
            }
            else {
                data = "no_data";
            }
            return data;
        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);
            // Every path above sets data to "true" or "no_data", so it is never null here.
            if (data.equals("true")) {
                loadToc();
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
            }

        }

    }

    private class FixedFormatTocTask extends AsyncTask<String, Void, String> {
        private String tocJson;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... bookId) {
            String tocArrayStr = null;
            JSONObject jsonObj = null;

            // Downloaded books read the TOC from local content, so no request is made and no
            // chapter ids are registered here.
            if(FixedFormatReaderActivity.isBookDownloaded){
                tocArrayStr = activity.loadBookContent();
            }else {
                ApiResponse result = new ApiResponse("", AppUtils.sessionCounter);

                Map<String, String> params = new HashMap<String, String>();
                String response = null;
                try {
                    result = ApiClient.sendGet("/books/" + bookId[0] + "/toc", params);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                int serverCode = result.getStatusCode();
                // Any status other than 200 ends as "false", which is shown later as a toast.
                if (serverCode != 200)
                    return "false";

                response = result.getBody();
                // This exact body text means the session is invalid. It is returned trimmed so
                // onPostExecute can redirect to login.
                if (response.trim().equals("Auth token do not match")) {
                    return response.trim();
                }

                try {
                    jsonObj = new JSONObject(response);
                    // Chapter ids are registered with the activity before the toc array is read.
                    // If the body lacks either key, tocArrayStr stays null and the task returns
                    // "false".
                    JSONArray tocJsonArray = jsonObj.getJSONArray("chapterIds");
                    activity.addDocumentIds(tocJsonArray);
                    jsonObj = new JSONObject(result.getBody());
                    tocArrayStr = jsonObj.getJSONArray("toc").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (tocArrayStr == null || tocArrayStr.isEmpty()) {
                return "false";
            } else {
                // The tree model is built later in onPostExecute, on the main thread, before the
                // adapter is attached.
                tocJson = tocArrayStr;
            }
            return "true";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            if (result.equals("Auth token do not match")) {
                cancel(true);
                AppUtils.redirectToLogin(activity);
                activity.finish();
            } else if (result.equals("true")) {
                // parseToc must run before the adapter is built, because it sets tocDepth, which
                // the adapter receives.
                parseToc(tocJson);
                try {
                    tocAdapter = new TocTreeAdapter(activity, checkedIds, treeModel, tocDepth, (HashMap<Long, String>) idLabelMap, "fixed");
                    tocAdapter.setListener(tocListener);
                    treeView.setAdapter(tocAdapter);
                    treeView.setCollapsible(true);
                    // The pager is reloaded only after the tree is attached.
                    activity.reloadPager();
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
    public void onSectionChanged(String sectionId) {
        try {
            // Navigation is left to the activity. A JSONException from it is logged, and the tap
            // is otherwise ignored.
            activity.goToPage(sectionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageSelected(String pageNo) {
        // Only closes the drawer; the page number is not used.
        activity.closeDrawer();
    }

}
