/*
 * Displays a store book's table-of-contents tree as rows that show, for each node, the text after
 * the first '#' of its title in the map, in a light-black color. Unlike a row click listener
 * approach, it sets no listener on the rows. Taps are handled only by handleItemClick, which
 * passes clicks on nodes with children to the base class.
 */
package app.reader.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.StoreBookTocDetailActivity;
import com.galridex.reader.customviews.treeviews.TreeModel;
import com.galridex.reader.customviews.treeviews.TreeNode;
import com.galridex.reader.customviews.treeviews.TreeViewAdapter;

import java.util.HashMap;
import java.util.Map;

public class StoreTocAdapter extends TreeViewAdapter<Long> {

    private Map<Long, String> headerTitles = null;
    private StoreBookTocDetailActivity activity;

    public StoreTocAdapter(StoreBookTocDetailActivity activity, TreeModel<Long> model, int numberOfNodesToExpand, HashMap<Long, String> headerTitles) {
        super(activity, model, numberOfNodesToExpand);
        this.headerTitles = headerTitles;
        this.activity = activity;
    }

    @Override
    public long getItemId(int i) {
        return this.getTreeId(i);
    }

    @Override
    public View getNewChildView(TreeNode<Long> treeNode) {
        RelativeLayout layout = (RelativeLayout) this.getActivity().getLayoutInflater().inflate(R.layout.toc_list_group, (ViewGroup) null);
        return this.updateView(layout, treeNode);
    }

    @Override
    public void handleItemClick(View headerView, Object headerId) {
        Long id = (Long) headerId;
        // Clicks on leaf nodes stop here, so only nodes with children reach the base class.
        if (this.getTreeModel().getNodeInfo(id).hasChildren()) {
            super.handleItemClick(headerView, headerId);
        }
    }

    @Override
    public RelativeLayout updateView(View headerView, TreeNode<Long> treeNode) {
        RelativeLayout layout = (RelativeLayout) headerView;
        TextView headerTitle = (TextView) layout.findViewById(R.id.headerTitle);
        final long nodeId = treeNode.getId().longValue();
        // Each title needs a '#'. For example, "2#Chapter Two" shows "Chapter Two", and any
        // further '#' stays in the text because of the limit of 2.
        headerTitle.setText(this.headerTitles.get(Long.valueOf(nodeId)).split("#", 2)[1]);
        // The color is set on every update, so a reused row view always gets it.
        headerTitle.setTextColor(activity.getResources().getColor(R.color.light_black));
        return layout;
    }
}
