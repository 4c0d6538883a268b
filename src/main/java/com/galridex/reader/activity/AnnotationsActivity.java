/*
 * Shows the bookmarks passed in the launching intent in a list and reports the user's choice back
 * to the caller. The activity is its own adapter listener. Selecting a bookmark returns the page
 * and an optional segment title, then closes. Removing a bookmark only raises a flag, and a list
 * change re-checks the empty-state message. On back, the bookmark list is returned only if
 * something was removed, and both exits use result code 1.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.BookmarkAdapter;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.BookmarkEntity;

import java.util.ArrayList;

public class AnnotationsActivity extends AppCompatActivity implements BookmarkAdapter.BookmarkListener {

    private RecyclerView bookmarkList;
    private BookmarkAdapter adapter;
    private ArrayList<BookmarkEntity> bookmarks;
    private TextView noDataView;
    /**
     * Set by onBookmarkRemoved and read and cleared by onBackPressed, so the list is sent back
     * only after at least one removal.
     */
    private boolean bookmarksChanged = false;
    private String itemTitle = "";

    /**
     * Hides the message when there is at least one bookmark; a null list is treated the same as an
     * empty one and shows it.
     */
    public void updateEmptyState() {
        if (bookmarks != null && bookmarks.size() > 0) {
            noDataView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBookmarkRemoved(String bookmarkId) {
        bookmarksChanged = true;
    }

    @Override
    public void onBookmarkSelected(BookmarkEntity entity) {
        Intent intentResult = new Intent();
        // The page extra is filled from the entity's course id.
        intentResult.putExtra("GO_TO_PAGE", entity.getCourseId());
        // SEGMENTS is added only for a non-null, non-empty title, so the caller must handle its
        // absence.
        if (entity.getItemTitle() != null && !entity.getItemTitle().isEmpty()) {
            intentResult.putExtra("SEGMENTS", entity.getItemTitle());
        }
        // Back uses the same code 1, so the caller tells selection from back only by which extras
        // are present.
        setResult(1, intentResult);
        finish();
    }

    @Override
    public void onBookmarkListChanged() {
        updateEmptyState();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        if (bookmarksChanged) {
            // Clearing the flag keeps a repeated back press from sending the list again.
            bookmarksChanged = false;
            intent.putExtra("REFRESH_BOOKMARK_LIST", bookmarks);
        }
        setResult(1, intent);
        finish(); // go back to the previous Activity
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_annotations);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        noDataView = (TextView) findViewById(R.id.no_data_message);
        Intent intent = getIntent();
        itemTitle = intent.getStringExtra("ITEM_TITLE");
        // The list arrives as a serializable extra and may be null when the extra is missing,
        // which updateEmptyState handles.
        bookmarks = (ArrayList<BookmarkEntity>) intent.getSerializableExtra("BOOKMARKS_LIST");
        getSupportActionBar().setTitle(itemTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        bookmarkList = (RecyclerView) findViewById(R.id.store_items_list);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        bookmarkList.setLayoutManager(layoutManager);
        adapter = new BookmarkAdapter(this, bookmarks, this);
        bookmarkList.setAdapter(adapter);
        updateEmptyState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar up arrow takes the same path as back, so it returns the same result.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
