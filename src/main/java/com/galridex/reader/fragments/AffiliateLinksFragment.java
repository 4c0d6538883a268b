/*
 * Lists the user's affiliate course links or affiliate codes in a grid, 12 per page, fetched from
 * the server by LoadAffiliateTask. The IS_LINK argument picks the endpoint and the parser, and a
 * SEARCH_QUERY argument adds a title filter. Paging state lives in offset and loading: onLoadMore
 * records whether the next request continues the list, and onPreExecute moves offset by a page or
 * resets it. doInBackground sends offset as skip, and onPostExecute appends the results or rolls
 * offset back on failure. The adapter calls back through AffiliateCallback to load more, share or
 * copy.
 */
package com.galridex.reader.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.AffiliateAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.AffiliateLinksEntity;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.network.ApiClient;
import app.network.ApiResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AffiliateLinksFragment extends Fragment implements AffiliateAdapter.AffiliateCallback {

    /**
     * Passed to the adapter's constructor. Results are appended here, and adapter.refresh is
     * called afterwards.
     */
    private ArrayList<AffiliateLinksEntity> items = new ArrayList<>();
    private Context context;
    private ProgressBar loadProgress;
    private ProgressBar footerProgress;
    /**
     * The most recent request. A new request cancels it first, so only the newest result is
     * published.
     */
    private LoadAffiliateTask loadTask;
    /**
     * True when the next request should continue the list rather than start over. It is cleared
     * whenever a request completes while the fragment is attached.
     */
    private boolean loading = false;
    private RecyclerView itemsList;
    private AffiliateAdapter adapter;
    private String searchQuery = "";
    private TextView emptyText;
    /**
     * Number of entries skipped by the current request, sent as the skip parameter and reported by
     * getTotalCount.
     */
    private int offset = 0;
    private boolean isLink = true;
    private boolean isSearch = false;
    private ApplicationLevel appLevel;
    private AppSettingsStore prefs;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();

        if (arguments != null) {
            // getBoolean gives false for a missing key, so arguments without IS_LINK show codes.
            // With no arguments at all, isLink stays true.
            isLink = arguments.getBoolean("IS_LINK");
            if (arguments.containsKey("SEARCH_QUERY")) {
                isSearch = true;
                searchQuery = arguments.getString("SEARCH_QUERY");
                items.clear();
            }
        }

        appLevel = ApplicationLevel.getInstance();

        if (getActivity() != null) {
            getActivity().setTitle(isLink ?
                    appLevel.getLocalizedString(R.string.affiliatelinks, "affiliatelinks")
                    : appLevel.getLocalizedString(R.string.affiliatecodes, "affiliatecodes"));
        }

        prefs = AppSettingsStore.getInstance(getActivity());

        adapter = new AffiliateAdapter(getActivity(), items, this, isLink);
        itemsList.setAdapter(adapter);
        // The first page is fetched only when nothing is held yet, so entries kept by this
        // fragment instance are not requested again.
        if (items.size() == 0) {
            onLoadMore(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.store_courses_fragment, container, false);
        itemsList = rootView.findViewById(R.id.course_items_list);
        loadProgress = rootView.findViewById(R.id.course_progress_bar);
        footerProgress = rootView.findViewById(R.id.course_footer_progress_bar);
        emptyText = rootView.findViewById(R.id.no_data_text);
        itemsList.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_courses_columns_count_list)));

        return rootView;
    }

    @Override
    public int getTotalCount() {
        return offset;
    }

    @Override
    public void onLoadMore(boolean refresh) {
        this.loading = refresh;

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        loadTask = new LoadAffiliateTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onShare(String link) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, link);
        startActivity(Intent.createChooser(shareIntent, appLevel.getLocalizedString(R.string.share, "share")));
    }

    @Override
    public void onCopy(String link) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // "Copied" is only the clip's label; the link is the copied text.
        ClipData clip = ClipData.newPlainText("Copied", link);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getActivity(), appLevel.getLocalizedString(R.string.copied_to_clipboard, "copied_to_clipboard"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs one page request. onPreExecute adjusts offset on the main thread, doInBackground
     * fetches and parses into loaded, and onPostExecute publishes the result on the main thread.
     */
    public class LoadAffiliateTask extends AsyncTask<Void, String, String> {

        /**
         * A buffer for each task, so entries parsed by a cancelled or failed task never reach
         * items.
         */
        private final ArrayList<AffiliateLinksEntity> loaded = new ArrayList<>();

        @Override
        protected void onPostExecute(String result) {
            // All UI work is skipped once the fragment is detached, because its views and activity
            // may be gone.
            if (isAdded() && getActivity() != null) {
                footerProgress.setVisibility(View.GONE);
                loadProgress.setVisibility(View.GONE);
                loading = false;
                // The auth-mismatch sentinel returned by doInBackground sends the user to login
                // and finishes the host activity.
                if (result.equals("Auth token do not match")) {
                    cancel(true);
                    AppUtils.redirectToLogin(context);
                    getActivity().finish();
                } else {
                    if (result.equalsIgnoreCase("true")) {
                        items.addAll(loaded);
                        adapter.refresh();
                        if (adapter.getItemCount() == 0) {
                            emptyText.setText(appLevel.getLocalizedString(R.string.no_data_found, "no_data_found"));
                            emptyText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A failed load undoes the page step. An offset of 24 falls back to 12,
                        // while an offset of 0 stays at 0.
                        offset = Math.max(0, offset - 12);
                        Toast.makeText(getActivity(), appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                    }
                }
                // The static flag on AffiliateAdapter is cleared after every finished request,
                // whether it succeeded or failed.
                if (AffiliateAdapter.isLoadingMore) {
                    AffiliateAdapter.isLoadingMore = false;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            emptyText.setVisibility(View.GONE);
            // Paging: a "load more" request advances by one page of 12, otherwise start over.
            if (loading) {
                // Example: an offset of 12 becomes 24, so the request skips the first 24 entries.
                offset = offset + 12;
                loadProgress.setVisibility(View.GONE);
                footerProgress.setVisibility(View.VISIBLE);
            } else {
                offset = 0;
                loadProgress.setVisibility(View.VISIBLE);
                footerProgress.setVisibility(View.GONE);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> data = new HashMap<String, String>();
            data.put("limit", "12");
            data.put("skip", offset + "");
            data.put("sortBy", "createdDate");
            data.put("sortDir", "-1");

            if (isSearch) {
                try {
                    JSONObject obj = new JSONObject();
                    // The search matches on the nested title field and is sent as a JSON string in
                    // the queries parameter.
                    obj.put("galridex:resource.galridex:title", searchQuery);
                    data.put("queries", obj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            String url = isLink ? "users/affiliatelinks/get" : "users/affiliatecodes/get";

            try {
                response = ApiClient.sendGet(url, data);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            // This is checked before the status code, so an auth mismatch is reported whatever the
            // status.
            if (response.getBody().equals("Auth token do not match")) {
                return "Auth token do not match";
            }

            // Read once per request and appended to every course link as its affCode.
            String referCode = prefs.getUserJsonString("referCode");

            if (response.getStatusCode() == 200) {

                try {
                    JSONObject responseJson = new JSONObject(response.getBody());
                    // A missing data array or a malformed entry throws, and the page counts as a
                    // failure. Since loaded is only published on "true", nothing is added.
                    JSONArray itemsArr = responseJson.getJSONArray("data");
                    for (byte i = 0; i < itemsArr.length(); i++) {
                        // Entries are collected here; onPostExecute appends them to items and
                        // adapter.refresh shows them.
                        loaded.add(isLink ? parseCourseEntity(itemsArr.getJSONObject(i), prefs.getDomainName(), referCode)
                                : parseCodeEntity(itemsArr.getJSONObject(i)));
                    }
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }

            } else {
                // Any status other than 200 counts as a failure, which rolls offset back.
                return "false";
            }
        }
    }

    private AffiliateLinksEntity parseCourseEntity(JSONObject obj, String domain, String referCode) throws JSONException {
        AffiliateLinksEntity entity = new AffiliateLinksEntity();
        entity.setCourseId(obj.getString("_id"));
        entity.setTitle(obj.getJSONObject("galridex:resource").getString("galridex:title"));
        entity.setLink((domain.startsWith("http") ? ""
                : "https://") + domain + "/s/store/courses/description/" + entity.getCourseId() + "--" + obj.getJSONObject("galridex:resource").getString("galridex:courseUrl") + "?affCode=" + referCode);
        entity.setThumbnailUrl("https://content-server.example/readerapi/courses/" + obj.getString("_id") + "/cover?v=99");
        return entity;
    }

    private AffiliateLinksEntity parseCodeEntity(JSONObject obj) throws JSONException {
        AffiliateLinksEntity entity = new AffiliateLinksEntity();
        entity.setLink(obj.getString("code"));
        // The course ids come from contentId, otherwise from _id, otherwise an empty string, which
        // marks a code valid for all courses.
        String id = obj.has("contentId") ? obj.getString("contentId") : obj.optString("_id", "");
        entity.setCourseId(id);
        // A code may cover several courses; the first one supplies the thumbnail.
        id = id.contains(",") ? id.split(",")[0] : id;
        // Example: "c1,c2" takes its thumbnail from c1, while courseId keeps the full "c1,c2".
        entity.setThumbnailUrl("https://content-server.example/readerapi/courses/" + id + "/cover?v=99");
        String title = "";

        if (id.isEmpty()) {
            title = "All courses";
        } else {
            if (obj.has("course") && obj.get("course") instanceof JSONArray) {
                JSONArray courses = obj.getJSONArray("course");
                // With several courses, each title is prefixed with ", " and the first two
                // characters are then dropped, so titles A and B give "A, B".
                if (courses.length() > 1) {
                    for (byte j = 0; j < courses.length(); j++) {
                        title += ", " + courses.getJSONObject(j).getJSONObject("galridex:resource").getString("galridex:title");
                    }
                    title = title.substring(2);
                } else {
                    title = courses.getJSONObject(0).getJSONObject("galridex:resource").getString("galridex:title");
                }
            } else {
                // Without a course array, the entity keeps its code and thumbnail but gets no
                // title.
                return entity;
            }
        }
        entity.setTitle(title);
        return entity;
    }
}
