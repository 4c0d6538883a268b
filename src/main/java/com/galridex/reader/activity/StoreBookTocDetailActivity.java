/*
 * Shows a product's table of contents as a collapsible tree built from the JSON string passed in
 * BOOK_TOC. loadToc adds a root node for each entry in the "toc" array, and addBranchNodes
 * recursively adds children from each "branch" field. Node ids come from a running counter, and
 * each node's "id#label" text is stored in labelsById. The deepest level reached is kept in the
 * static maxDepth, which the adapter receives. The tree model and builder must exist before
 * loadToc runs.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.reader.adapters.StoreTocAdapter;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.customviews.treeviews.TreeBuilder;
import com.galridex.reader.customviews.treeviews.TreeModel;
import com.galridex.reader.customviews.treeviews.TreeModelImpl;
import com.galridex.reader.customviews.treeviews.TreeViewList;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreBookTocDetailActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TreeViewList treeView;
    private StoreTocAdapter treeAdapter;
    /**
     * Static, so it would carry over to the next instance of this screen. onDestroy resets it to
     * 1.
     */
    private static int maxDepth = 1;
    /**
     * Ids are pre-incremented from 1, so the first node receives id 2.
     */
    long nodeCounter = 1;
    private TreeModel<Long> treeNodes = null;
    private TreeBuilder<Long> treeBuilder = null;
    Map<Long, String> labelsById = new HashMap<Long, String>();

    /**
     * Depth is incremented on entry. loadToc passes 1, so the children of a root node are recorded
     * at depth 2. The "branch" value is read back as JSON text and reparsed as an array.
     */
    public void addBranchNodes(JSONObject tocJson, long parId, int depth) {
        ++depth;
        if (depth > maxDepth) {
            maxDepth = depth;
        }
        try {
            String branch = tocJson.getString("branch");
            JSONArray branchJsonArray = new JSONArray(branch);
            for (int i = 0; i < branchJsonArray.length(); ++i) {
                JSONObject branchJson = branchJsonArray.getJSONObject(i);
                ++nodeCounter;
                treeBuilder.addChild(parId, nodeCounter);
                // Missing fields become empty strings through optString; id "c1" with label
                // "Intro" is stored as "c1#Intro".
                labelsById.put(nodeCounter, branchJson.optString("id") + "#" + branchJson.optString("label"));
                if (!branchJson.isNull("branch")) {
                    addBranchNodes(branchJson, nodeCounter, depth);
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadToc(String tocJsonStr) {
        try {
            JSONObject tocJson = new JSONObject(tocJsonStr);
            JSONArray tocJsonArray = tocJson.getJSONArray("toc");

            for (int i = 0; i < tocJsonArray.length(); ++i) {
                JSONObject tocUnit = tocJsonArray.getJSONObject(i);
                long rootId = ++nodeCounter;
                treeBuilder.addNode(rootId, 0);
                labelsById.put(nodeCounter, tocUnit.optString("id") + "#" + tocUnit.optString("label"));
                if (!tocUnit.isNull("branch")) {
                    addBranchNodes(tocUnit, nodeCounter, 1);
                }
                // Each root is collapsed after its subtree is built, so only the top level is
                // visible at first.
                treeNodes.collapseChildren(rootId);
            }
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_toc_fragment);
        treeView = (TreeViewList) findViewById(R.id.store_main_tree_view);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("BOOK_TITLE"));
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_clear));
        treeNodes = new TreeModelImpl<Long>();
        treeBuilder = new TreeBuilder<Long>((TreeModelImpl<Long>) treeNodes);
        treeView.setDivider(null);
        String bookToc = getIntent().getStringExtra("BOOK_TOC");
        loadToc(bookToc);
        try {
            // labelsById is cast to HashMap, its concrete type here, for the adapter, which also
            // receives the final maxDepth computed by loadToc.
            treeAdapter = new StoreTocAdapter(this, this.treeNodes, StoreBookTocDetailActivity.maxDepth, (HashMap) labelsById);
            treeView.setAdapter(treeAdapter);
            treeView.setCollapsible(true);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        treeNodes =null;
        treeBuilder =null;
        treeView =null;
        treeAdapter =null;
        labelsById =null;
        // Resetting the static depth keeps a deep tree from one visit from widening the adapter's
        // depth on the next visit.
        maxDepth =1;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
