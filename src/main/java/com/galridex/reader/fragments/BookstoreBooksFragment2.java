/*
 * Lists the eBooks or courses of one store package in a grid. onCreateView inflates the grid and
 * the progress bar. onActivityCreated then binds an adapter to bookList and, when that list is
 * empty, starts BooksLoadTask with the package id. The task fetches and parses on a background
 * thread into its own list, and its onPostExecute moves the items into bookList on the main thread
 * and refreshes the adapter. onDestroyView drops the grid, clears the list and cancels a running
 * task.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.BookGridAdapter;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookstoreBooksFragment2 extends Fragment {
    /**
     * One list a tab, so the eBooks and Courses tabs of a package keep their own items. onDestroyView
     * clears it so the next view fetches again.
     */
    public ArrayList<BookEntity> bookList = new ArrayList<BookEntity>();
    /**
     * Set in onAttach and passed to the adapter as its context.
     */
    public Activity activity;
    public RecyclerView booksRecyclerView;
    public ProgressBar progressBar;
    BooksLoadTask loadTask;

    /**
     * Read once, when the fragment object is created, from the static id on
     * StorePackageDetailActivity, so it keeps the package that was current at that moment.
     */
    String packageId = StorePackageDetailActivity.currentPackageId;
    private BookGridAdapter adapter;
    /**
     * Comes from the "ITEM_TYPE" argument and stays null when that argument is missing. It picks
     * both the endpoint and how each JSON entry maps onto a BookEntity.
     */
    private String itemType;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey("ITEM_TYPE")) {
            itemType = args.getString("ITEM_TYPE");
        }
        // The adapter gets the same list object that the task's results are added to.
        adapter = new BookGridAdapter(activity, bookList, itemType);
        booksRecyclerView.setAdapter(adapter);

        // A list that still holds items skips the fetch and only hides the progress bar.
        if (bookList.size() == 0) {
            loadTask = new BooksLoadTask();
            loadTask.execute(packageId);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bookstore_books_fragment,
                container, false);
        booksRecyclerView = rootView.findViewById(R.id.bs_books_gridview);
        progressBar = rootView.findViewById(R.id.bookstore_progress_bar);
        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        booksRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.assessment_catagory_columns)));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        booksRecyclerView = null;
        bookList.clear();
        // Cancelling with true keeps AsyncTask from calling onPostExecute, so a late result cannot
        // refill the list that was just cleared.
        if (loadTask != null)
            loadTask.cancel(true);
        super.onDestroyView();
    }

    private class BooksLoadTask extends AsyncTask<String, Void, String> {
        /**
         * Filled only on the background thread, while bookList is touched only on the main thread,
         * in onPostExecute.
         */
        private final ArrayList<BookEntity> loaded = new ArrayList<BookEntity>();

        @Override
        protected String doInBackground(String... arg) {
            ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);
            HashMap<String, String> params = new HashMap<String, String>();
            String url = null;
            // The match ignores case. For package "p1", "Courses" gives "/packages/p1/courses" and
            // "ebooks" gives "/packages/p1/books".
            if (itemType.equalsIgnoreCase("courses")) {
                url = "/packages/" + arg[0] + "/courses";
            } else if (itemType.equalsIgnoreCase("eBooks")) {
                url = "/packages/" + arg[0] + "/books";
            }

            // If either exception is thrown, the response created above is kept and goes on to the
            // status check.
            try {
                apiResponse = ApiClient.sendGet(url, params);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            int responseCode = apiResponse.getStatusCode();
            // Any status other than 200 leaves loaded empty.
            if (responseCode == 200) {
                try {
                    JSONObject resObj = new JSONObject(apiResponse.getBody());
                    JSONArray data = resObj.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        BookEntity item = new BookEntity();
                        JSONObject book = data.getJSONObject(i);
                        // Each entry needs "galridex:resource" and "galridex:title". A missing one
                        // throws and ends the loop, keeping the items added before it.
                        JSONObject resourceObj = book.getJSONObject("galridex:resource");
                        item.setTitle(resourceObj.getString("galridex:title"));
                        // Courses take their id from the entry's "_id" and store the subject
                        // category in the publisher field. eBooks take their id from the
                        // resource's "id" and fill author and publisher. In both cases that id
                        // also forms the cover URL path.
                        if (itemType.equalsIgnoreCase("courses")) {
                            item.setBookId(book.getString("_id"));
                            item.setPublisher(resourceObj.optString("galridex:subject-category", ""));
                            String thumbnailUrl = "https://books-server.example/readerapi/courses/" + book.getString("_id") + "/cover";
                            item.setThumbnailUrl(thumbnailUrl);
                        } else if (itemType.equalsIgnoreCase("eBooks")) {
                            item.setBookId(resourceObj.getString("id"));
                            item.setAuthor(resourceObj.optString("galridex:authors", ""));
                            item.setPublisher(resourceObj.optString("galridex:publisher", ""));
                            String thumbnailUrl = "https://books-server.example/readerapi/books/" + resourceObj.getString("id") + "/cover";
                            item.setThumbnailUrl(thumbnailUrl);
                        }
                        // Every item built here is priced "0".
                        item.setPrice("0");
                        loaded.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The result string carries nothing; the parsed items reach the main thread through
            // loaded.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread for every finished, uncancelled task, so the progress bar is
            // hidden even when nothing loaded.
            progressBar.setVisibility(View.GONE);
            bookList.addAll(loaded);
            // The adapter is refreshed only when the list has items; an empty result leaves the
            // grid as it was set up in onActivityCreated.
            if (bookList != null && bookList.size() > 0) {
                adapter.updateBooks(bookList);
            }
        }
    }
}
