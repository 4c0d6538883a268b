/*
 * Loads a book's table of contents and shows it as a collapsible tree in the PDF reader's drawer.
 * onAttach keeps the host PdfReaderActivity, onCreateView supplies the progress bar, and
 * onActivityCreated builds a fresh tree model and starts loading. For sample books
 * DescriptionLoadTask first fetches the book record and preview ids and calls loadToc only on
 * success; otherwise loadToc runs at once. TocLoadTask gets the contents JSON from the activity or
 * the server, then on the main thread parseToc and parseBranch number every entry into treeBuilder
 * and labels, and the result goes to a TocTreeAdapter whose callbacks come back to this fragment.
 * onDestroyView drops the tree and cancels both tasks.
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
import com.galridex.reader.activity.PdfReaderActivity;
import com.galridex.reader.customviews.treeviews.TreeBuilder;
import com.galridex.reader.customviews.treeviews.TreeModelImpl;
import com.galridex.reader.customviews.treeviews.TreeViewList;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfReaderTocFragment extends Fragment implements
        TocTreeAdapter.TocListener {

    /**
     * One per fragment, so a reader opened over another loads its own contents. It records the
     * deepest level found and also guards loading: loadToc only starts a load while it is 1, and
     * onDestroyView sets it back to 1.
     */
    private int tocDepth = 1;
    private TreeViewList treeView;
    public ProgressBar progressBar;
    private TocTreeAdapter adapter;
    private TocTreeAdapter.TocListener listener;
    /**
     * Handed to the adapter as its set of expanded node ids; this fragment itself never adds to or
     * reads it.
     */
    private final Set<Long> expandedIds = new HashSet<Long>();
    /**
     * Id counter shared by parseToc and parseBranch: each entry at any depth takes the next value,
     * so in document order the first entry gets 2, its first child 3, and so on.
     */
    long lastId = 1;
    private com.galridex.reader.customviews.treeviews.TreeModel<Long> treeNodes = null;
    private com.galridex.reader.customviews.treeviews.TreeBuilder<Long> treeBuilder = null;
    /**
     * Node id to "id#label" text, both parts taken from the entry's JSON; filled by the parse
     * methods and given to the adapter.
     */
    Map<Long, String> labels = new HashMap<Long, String>();
    private TocLoadTask tocTask;
    private DescriptionLoadTask descriptionTask;
    private PdfReaderActivity activity;
    private String country;
    private AppSettingsStore session;

    /**
     * The intent's BOOK_ID_EXIST extra becomes args[0], which the task uses only in the server
     * path for samples.
     */
    private void loadToc() {
        if (tocDepth == 1) {
            tocTask = new TocLoadTask();
            tocTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity().getIntent().getStringExtra("BOOK_ID_EXIST"));
        }
    }

    /**
     * Adds each entry of tempJson's branch array as a child of branchKey, recursing depth-first so
     * a child's descendants get ids before its next sibling. depth is the parent's level and is
     * raised by one here: a root calls with 1, so its children are level 2 and tocDepth becomes at
     * least 2; a grandchild makes it 3.
     */
    public void parseBranch(JSONObject tempJson, long branchKey, int depth) {
        depth++;
        if (depth > tocDepth) {
            tocDepth = depth;
        }
        try {
            // The branch value is read as text and parsed again as an array; if that or any field
            // lookup throws, this level's loop stops and the entries already added stay in the
            // tree.
            JSONArray newArr = new JSONArray(tempJson.getString("branch"));
            for (int j = 0; j < newArr.length(); j++) {
                JSONObject chapter = newArr.getJSONObject(j);
                lastId = lastId + 1;
                treeBuilder.addChild(branchKey, lastId);
                labels.put(lastId, chapter.getString("id") + "#"
                        + chapter.getString("label"));
                // isNull is true for a missing key as well as for JSON null, so leaf entries need
                // no branch field.
                if (!chapter.isNull("branch")) {
                    parseBranch(chapter, lastId, depth);
                }
            }
        } catch (java.lang.NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each element of the top-level array becomes a root followed by its whole subtree. Example:
     * [{"id":"c1","label":"Intro","branch":[{"id":"s1","label":"A"}]}] gives node 2 labelled
     * c1#Intro, child 3 labelled s1#A, and tocDepth 2. An exception here ends the loop but keeps
     * the roots already added, and the caller still builds the adapter from them.
     */
    public void parseToc(String result) {

        JSONArray tempArr;

        try {
            tempArr = new JSONArray(result);

            for (int i = 0; i < tempArr.length(); i++) {
                JSONObject tempJson = tempArr.getJSONObject(i);
                lastId = lastId + 1;
                // lastId moves on while the branch is parsed, so keep the top-level id
                long nodeId = lastId;
                treeBuilder.addNode(nodeId, 0);
                labels.put(lastId, tempJson.getString("id") + "#"
                        + tempJson.getString("label"));
                if (!tempJson.isNull("branch")) {
                    parseBranch(tempJson, lastId, 1);

                }

                // Called only after the root's subtree has been added, once per root.
                treeNodes.collapseChildren(nodeId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * A page tap here only closes the drawer; pageId is not used.
     */
    @Override
    public void onPageSelected(String pageId) {

        activity.closeDrawer();

    }

    @Override
    public void onSectionChanged(String href) {

        activity.goToDocument(href);

    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // The adapter is given this fragment as its listener, so page, section and lock queries
        // from the tree come back to the methods below.
        listener = this;

        session = AppSettingsStore.getInstance(activity);

        // country stays null unless a default country code is selected, and then
        // DescriptionLoadTask sends no country parameter.
        if (session.isDefaultCountryCodeSelected()) {
            country = session.getCountryCode();
        }

        // A new model, builder and label map each time, since onDestroyView nulls them; the
        // builder writes into the same model that treeNodes later gives the adapter.
        TreeModelImpl<Long> treeModel = new TreeModelImpl<Long>();
        treeNodes = treeModel;
        treeBuilder = new TreeBuilder<Long>(treeModel);
        labels = new HashMap<Long, String>();

        // Looked up through the activity rather than the inflated view, so the tree view must
        // already be in the activity's hierarchy.
        treeView = (TreeViewList) getActivity().findViewById(R.id.mainTreeView);
        treeView.setDivider(null);

        // Samples need the book record and preview ids first, so the contents load waits for
        // DescriptionLoadTask to succeed.
        if (PdfReaderActivity.isSample) {
            descriptionTask = new DescriptionLoadTask();
            descriptionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadToc();
        }
    }

    /**
     * This returns "true", "false" or the auth-mismatch text. The tree is parsed in onPostExecute,
     * on the main thread, and then handed to the adapter.
     */
    private class TocLoadTask extends AsyncTask<String, Void, String> {
        /**
         * Set in doInBackground only when it is about to return "true", and read by onPostExecute
         * for parsing.
         */
        private String tocJson;

        @Override
        protected String doInBackground(String... args) {

            String result = "";

            // Non-sample books get the contents from the activity's own loader; the server request
            // below runs only for samples, which reach this task only after DescriptionLoadTask
            // succeeded.
            if (!PdfReaderActivity.isSample) {

                result = activity.loadBookContent();

            } else {

                // If sendGet throws, this placeholder stays and its status code decides the
                // outcome below.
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

                    // The auth-mismatch text arrives with status 200, so it is checked before any
                    // JSON parse and returned trimmed for onPostExecute to match.
                    if (result.trim().equals("Auth token do not match")) {
                        return result.trim();

                    } else {

                        JSONArray chapterList;
                        try {
                            // The body is one object holding chapterIds, which go to the activity,
                            // and toc, whose array text becomes the result. If either lookup
                            // throws, result keeps the whole body and the task still reports
                            // "true".
                            chapterList = new JSONObject(result).getJSONArray("chapterIds");
                            activity.addDocumentIds(chapterList);
                            JSONObject jsonObj = new JSONObject(response.getBody());
                            JSONArray tempArr = jsonObj.getJSONArray("toc");
                            result = tempArr.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                } else {
                    return "false";
                }

            }

            // A null or empty result, such as an empty local load, reports "false" and leaves
            // tocJson unset.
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

            // Hidden before any outcome is handled, so the spinner shown in onPreExecute never
            // stays up.
            progressBar.setVisibility(View.GONE);

            if (result.equals("Auth token do not match")) {

                cancel(true);
                AppUtils.redirectToLogin(activity);
                activity.finish();
            } else if (result.equals("true")) {

                // Parsing runs here on the main thread, just before the adapter reads the model
                // and depth.
                parseToc(tocJson);
                try {

                    // The cast holds because every assignment to labels in this class is a
                    // HashMap.
                    adapter = new TocTreeAdapter(activity, expandedIds, treeNodes,
                            tocDepth, (HashMap<Long, String>) labels, "pdf");

                    adapter.setListener(listener);

                    treeView.setAdapter(adapter);
                    treeView.setCollapsible(true);
                    // The reader is set up only once the tree is attached; if adapter setup
                    // throws, setupReader is skipped and the toast is shown instead.
                    activity.setupReader();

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
        // The host must be a PdfReaderActivity; any other host makes this cast throw
        // ClassCastException.
        this.activity = (PdfReaderActivity) activity;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.ff_toc_fragment, container, false);

        progressBar = v.findViewById(R.id.bs_booktoc_progress_bar);

        return v;
    }

    /**
     * cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so a load still
     * running cannot reach the nulled view and model. Resetting tocDepth lets the next
     * onActivityCreated load again.
     */
    @Override
    public void onDestroyView() {

        treeNodes = null;
        treeBuilder = null;
        treeView = null;
        adapter = null;
        labels = null;
        tocDepth = 1;

        if (descriptionTask != null) {
            descriptionTask.cancel(true);
        }

        if (tocTask != null) {
            tocTask.cancel(true);
        }

        super.onDestroyView();

    }

    @Override
    public boolean isLocked(String pageId) {
        return activity.isPreviewPage(pageId);
    }

    /**
     * Fetches the detailed description for the intent's BOOK_WEB_URL, stores the parsed product
     * and sample section ids on the activity, and on success starts the contents load.
     */
    private class DescriptionLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
            String path = "";
            Map<String, String> map = new HashMap<>();
            map.put("detailed", "true");

            if (country != null) {
                map.put("country", country);
            }


            try {
                // The web URL is encoded as UTF-8 form text so it can sit inside the request path.
                path = "books/description/" + URLEncoder.encode(getActivity().getIntent().getStringExtra("BOOK_WEB_URL"), "UTF-8");
                response = ApiClient.sendGet(path, map);
            } catch (IllegalStateException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() == 200) {
                JSONObject jsonObj;

                try {
                    jsonObj = new JSONObject(response.getBody());
                    JSONArray tempArr = jsonObj.getJSONArray("data");
                    // Only the first entry of data is used. A JSONException at any step returns
                    // "no_data", even if setBook has already run.
                    jsonObj = tempArr.getJSONObject(0);
                    activity.setBook(AppUtils.parseStoreProduct(jsonObj, "eBooks", country));


                    JSONArray previewIds = jsonObj.getJSONArray("sampleSectionIds");
                    activity.addPreviewIds(previewIds);

                    return "true";

                } catch (JSONException e) {
                    e.printStackTrace();

                    return "no_data";
                }

            } else {
                return "no_data";
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result.equals("true")) {

                // The contents load starts only here for samples; any other result shows a toast
                // and no tree is loaded.
                loadToc();

            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
            }

        }

    }

}
