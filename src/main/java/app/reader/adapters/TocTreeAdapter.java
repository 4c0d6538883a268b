/*
 * Renders a table-of-contents tree where each node id maps to a string of the form
 * section-page#title, and turns taps into page or section navigation through TocListener.
 * updateView splits that string to label the row, sets or clears a lock icon in sample mode from
 * the listener's isLocked, and installs the click handler. The static currentSection decides
 * whether a tap jumps within the current section or switches sections; reflow readers refresh it
 * from ReflowReaderActivity first. The listener has to be set before views are built in sample
 * mode or any row is clicked.
 */
package app.reader.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.FixedFormatReaderActivity;
import com.galridex.reader.activity.PdfReaderActivity;
import com.galridex.reader.activity.ReflowReaderActivity;
import com.galridex.reader.customviews.treeviews.TreeModel;
import com.galridex.reader.customviews.treeviews.TreeNode;
import com.galridex.reader.customviews.treeviews.TreeViewAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TocTreeAdapter extends TreeViewAdapter<Long> {
    /**
     * Static, so it persists across adapter instances; for fixed and pdf readers it changes only
     * through clicks here.
     */
    public static  String currentSection = "";
    private TocListener listener;
    private Drawable lockIcon;
    /**
     * Values are read as sectionId-page#title, e.g. "s3-12#Intro"; a value with no '#' makes the
     * title lookup fail with an index error.
     */
    private Map<Long, String> tocNames = null;
    String readerType = "";

    public interface TocListener {
        void onPageSelected(String pageRef);
        void onSectionChanged(String secId);

        boolean isLocked(String sectionId);
    }

    public void setListener(TocListener listener) {
        this.listener = listener;
    }

    public TocTreeAdapter(Activity mContext, Set<Long> toExpandSet, TreeModel<Long> treeModel,
                          int colorIndicationDevaryingChild, HashMap<Long, String> tocNames, String readerType) {
        super(mContext, treeModel, colorIndicationDevaryingChild);
        this.readerType = readerType;
        this.tocNames = tocNames;
        lockIcon = mContext.getResources().getDrawable(R.drawable.ic_lock_small);

    }

    @Override
    public RelativeLayout updateView(View view, TreeNode<Long> node) {
        RelativeLayout relativeLayout = (RelativeLayout) view;
        TextView treeHeader = relativeLayout.findViewById(R.id.headerTitle);
        final long id = node.getId();
        // The limit of 2 keeps any later '#' inside the title: "s3-12#A#B" gives title "A#B" and
        // section "s3".
        final String title = tocNames.get(id).split("#", 2)[1];
        String sectionId = tocNames.get(id).split("#")[0].split("-")[0];
        treeHeader.setText(title);
        // Each reader type checks its own activity's sample flag; the lock icon is drawn when
        // isLocked returns false and cleared when it returns true, and types other than fixed and
        // pdf fall to the reflow flag.
        if (readerType.equals("fixed") && FixedFormatReaderActivity.isSample) {
            if(listener.isLocked(sectionId)) {
                treeHeader.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                treeHeader.setCompoundDrawablePadding(0);
            } else {
                treeHeader.setCompoundDrawablesWithIntrinsicBounds(lockIcon, null, null, null);
                treeHeader.setCompoundDrawablePadding(5);
            }
        } else if (readerType.equals("pdf") && PdfReaderActivity.isSample) {
            if (listener.isLocked(sectionId)) {
                treeHeader.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                treeHeader.setCompoundDrawablePadding(0);
            } else {
                treeHeader.setCompoundDrawablesWithIntrinsicBounds(lockIcon, null, null, null);
                treeHeader.setCompoundDrawablePadding(5);
            }
        } else if (ReflowReaderActivity.isSampleMode) {
            if (listener.isLocked(sectionId)) {
                treeHeader.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                treeHeader.setCompoundDrawablePadding(0);
            } else {
                treeHeader.setCompoundDrawablesWithIntrinsicBounds(lockIcon, null, null, null);
                treeHeader.setCompoundDrawablePadding(5);
            }
        }

        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The part before '#'; "s3-12" gives pageNo "12", "s3" leaves "no", and "s3-12-4"
                // keeps everything after the first dash, "12-4".
                String value = tocNames.get(id).split("#")[0];
                String pageNo = "no";
                if (value.split("-").length > 1) {
                    pageNo = value.substring(value.indexOf('-') + 1);
                }

                if (!readerType.equals("fixed") && !readerType.equals("pdf")) {
                    // Reflow readers track their own section, so the stored value is refreshed
                    // before the comparison.
                    currentSection = ReflowReaderActivity.currentSectionId;
                }
                if (currentSection.equals(value.split("-")[0])) {
                    // Within the current section, fixed and pdf readers always receive "no"
                    // instead of the parsed page.
                    if(readerType.equals("fixed") || readerType.equals("pdf")) {
                        pageNo = "no";
                        listener.onPageSelected(pageNo);
                    } else {
                        listener.onPageSelected(pageNo);
                    }
                } else {
                    // Stored before notifying so a second tap on an entry of this section counts
                    // as same-section.
                    currentSection = value.split("-")[0];
                    listener.onSectionChanged(currentSection);

                }
            }
        });

        return relativeLayout;
    }

    @Override
    public long getItemId(int position) {
        return getTreeId(position);
    }

    @Override
    public View getNewChildView(TreeNode<Long> node) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity()
                .getLayoutInflater();
        RelativeLayout relativeLayout = (RelativeLayout) layoutInflater
                .inflate(R.layout.toc_list_group, null);
        // Inflated with no parent, then labelled and wired by updateView.
        return updateView(relativeLayout, node);
    }

    @Override
    public void handleItemClick(View childview, Object obj) {
        Long id = (Long) obj;
        // Only nodes with children go to the base handler; taps on leaves are handled by the row
        // click listener set in updateView.
        if (getTreeModel().getNodeInfo(id).hasChildren()) {
            super.handleItemClick(childview, obj);
        }
    }
}
