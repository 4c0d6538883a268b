/*
 * Adapts a table-of-contents tree for the PDF reader, showing each node's title from a map keyed
 * by node id. Each stored title holds a chapter key and display text separated by '#'. The text
 * after the first '#' is shown, and the key before it, cut at the first '-', is the chapter
 * reported to the SectionClickListener. A static selectedChapter, shared by all instances, turns a
 * second tap on the same chapter into a deselection.
 */
package app.reader.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.MainPdfReaderActivity;
import com.galridex.reader.customviews.treeviews.TreeModel;
import com.galridex.reader.customviews.treeviews.TreeNode;
import com.galridex.reader.customviews.treeviews.TreeViewAdapter;

import java.util.HashMap;
import java.util.Map;

public class PdfTocAdapter extends TreeViewAdapter<Long> {

    private Map<Long, String> headerTitles = null;
    private SectionClickListener listener;
    /**
     * Static, so the selection outlives any one adapter instance; an empty string means no chapter
     * is selected.
     */
    public static String selectedChapter = "";

    public PdfTocAdapter(MainPdfReaderActivity activity, TreeModel<Long> model, int numberOfNodesToExpand, HashMap<Long, String> headerTitles) {
        super(activity, model, numberOfNodesToExpand);
        this.headerTitles = headerTitles;
    }


    /**
     * Must be called before any row is tapped, because the row click handler calls the listener
     * without a null check.
     */
    public void setListener(SectionClickListener listener) {
        this.listener = listener;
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

    /**
     * Only nodes with children reach the base class handling; for leaf nodes this method does
     * nothing.
     */
    @Override
    public void handleItemClick(View headerView, Object headerId) {
        Long id = (Long) headerId;
        if (this.getTreeModel().getNodeInfo(id).hasChildren()) {
            super.handleItemClick(headerView, headerId);
        }

    }

    @Override
    public RelativeLayout updateView(View headerView, TreeNode<Long> treeNode) {
        RelativeLayout layout = (RelativeLayout) headerView;
        TextView headerTitle = (TextView) layout.findViewById(R.id.headerTitle);
        final long nodeId = treeNode.getId().longValue();
        // The title must contain '#', or index 1 does not exist. The limit of 2 keeps any later
        // '#' in the shown text; for "4-1#Motion" the row shows "Motion".
        headerTitle.setText(this.headerTitles.get(Long.valueOf(nodeId)).split("#", 2)[1]);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For "4-1#Motion" this gives "4-1", and the split on '-' below reduces it to "4".
                // Every node whose key starts with "4-" therefore selects the same chapter.
                String chapter = headerTitles.get(Long.valueOf(nodeId)).split("#")[0];
                // Clicking the selected chapter again reports deselection with "no" and clears
                // selectedChapter.
                if (selectedChapter.equals(chapter.split("-")[0])) {
                    selectedChapter = "";
                    listener.onSectionDeselected("no");
                } else {
                    selectedChapter = chapter.split("-")[0];
                    listener.onSectionSelected(selectedChapter);
                }
            }
        });
        return layout;
    }

    public interface SectionClickListener {
        void onSectionSelected(String chapter);
        void onSectionDeselected(String chapter);
    }
}
