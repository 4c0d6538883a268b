/*
 * Hosts a book's annotation tabs in a ViewPager whose BookTabsAdapter is built from the book id in
 * the launching intent. Two public append methods gather deleted annotation and bookmark ids into
 * comma-separated strings held by the activity. On back or toolbar up, each non-empty string is
 * returned under its own extra with result code 1.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.reader.adapters.BookTabsAdapter;

import com.google.android.material.tabs.TabLayout;
import com.galridex.neeraj.reader.R;

public class AnnotationsActivity2 extends AppCompatActivity {

    private ViewPager viewPager;
    private BookTabsAdapter pagerAdapter;
    private TabLayout tabLayout;
    private String itemTitle = "";
    private String deletedAnnotations;
    private String deletedBookmarks;

    /**
     * The first id is stored as it is and later ones are joined with commas, for example appending
     * "a" then "b" gives "a,b". A null or empty current value starts a new string.
     */
    public void appendDeletedAnnotation(String deletedAnnotation) {

        if (deletedAnnotations == null || deletedAnnotations.isEmpty()) {
            this.deletedAnnotations = deletedAnnotation;
        } else {
            this.deletedAnnotations = this.deletedAnnotations + "," + deletedAnnotation;
        }
    }


    /**
     * Keeps the same joining rule as appendDeletedAnnotation, but for bookmark ids, for example
     * "x" then "y" gives "x,y".
     */
    public void appendDeletedBookmark(String deletedBookmark) {

        if (deletedBookmarks == null || deletedBookmarks.isEmpty()) {
            this.deletedBookmarks = deletedBookmark;
        } else {
            this.deletedBookmarks = this.deletedBookmarks + "," + deletedBookmark;
        }
    }


    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Each extra is added only when something was deleted, so the caller can test for its
        // presence.
        if (deletedAnnotations != null && !deletedAnnotations.isEmpty() && deletedAnnotations.length() > 0) {
            intent.putExtra("DELETED_ANNOTATION_LIST", deletedAnnotations);
        }
        if (deletedBookmarks != null && !deletedBookmarks.isEmpty() && deletedBookmarks.length() > 0) {
            intent.putExtra("DELETED_BOOKMARK_LIST", deletedBookmarks);
        }
        setResult(1, intent);
        finish(); // go back to the previous Activity
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_annotations2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        itemTitle = intent.getStringExtra("ITEM_TITLE");
        // Passed straight to the pager adapter, and null if the extra is absent.
        String bookId = intent.getStringExtra("BOOK_ID_EXIST");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(itemTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        viewPager = (ViewPager) findViewById(R.id.annotation_view_pager);
        pagerAdapter = new BookTabsAdapter(getSupportFragmentManager(), bookId);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager.setAdapter(pagerAdapter);
        // Tab labels come from the pager adapter once the two are linked.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
