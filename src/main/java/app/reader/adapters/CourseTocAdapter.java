/*
 * Shows a course table of contents as an expandable list built on ExpandableRecyclerAdapter, where
 * CourseTocParent rows open to reveal their CourseTocItem children. Both row types use the same
 * view ids: parents show an expand arrow and the primary text color, while children hide the
 * arrow, show the alternate view and use the normal text color. Expansion is toggled only by the
 * arrow or the title container, never by the whole row. Each toggle first rotates the arrow with
 * one of the adapter's RotateAnimation helpers.
 */
package app.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.CourseTocItem;
import com.galridex.reader.entities.CourseTocParent;

import java.util.List;

public class CourseTocAdapter extends ExpandableRecyclerAdapter<CourseTocParent, CourseTocItem, CourseTocAdapter.ParentViewHolder, CourseTocAdapter.ChildViewHolder> {

    private LayoutInflater inflater;
    private Context context;

    /**
     * The inflater is made once from the context, and the context is kept for the text colors read
     * while binding.
     */
    public CourseTocAdapter(Context context, List<CourseTocParent> courseTocParents) {
        super(courseTocParents);
        inflater = LayoutInflater.from(context);
        this.context = context;
    }


    @Override
    public CourseTocAdapter.ChildViewHolder onCreateChildViewHolder(ViewGroup childViewGroup, int viewType) {
        View view = inflater.inflate(R.layout.course_toc_item_child, childViewGroup, false);
        return new ChildViewHolder(view);
    }

    @Override
    public void onBindChildViewHolder(CourseTocAdapter.ChildViewHolder holder, int flatPosition, int parentPosition, CourseTocItem child) {
        holder.bindChild(child);
    }

    @Override
    public CourseTocAdapter.ParentViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup, int viewType) {
        View view = inflater.inflate(R.layout.course_toc_item_parent, parentViewGroup, false);
        return new ParentViewHolder(view);
    }

    @Override
    public void onBindParentViewHolder(CourseTocAdapter.ParentViewHolder holder, int flatPosition, CourseTocParent parent) {
        holder.bindParent(parent);
    }

    public class ParentViewHolder extends com.bignerdranch.expandablerecyclerview.ParentViewHolder {

        private TextView titleView;

        private ImageView iconView;

        private AppCompatImageView expandArrow;

        private View alternateView;

        private LinearLayout expandField;

        private FrameLayout downloadContainer;

        private LinearLayout titleContainer;

        private ParentViewHolder(View itemView) {
            super(itemView);

            titleView               = (TextView) itemView.findViewById(R.id.course_toc_title);
            iconView                = (ImageView) itemView.findViewById(R.id.course_toc_icon);
            expandArrow             = (AppCompatImageView) itemView.findViewById(R.id.image_view);
            expandField             = (LinearLayout) itemView.findViewById(R.id.expand_field);
            alternateView           = itemView.findViewById(R.id.alternate_view);
            downloadContainer       = (FrameLayout) itemView.findViewById(R.id.download_icon_container);
            titleContainer          = (LinearLayout) itemView.findViewById(R.id.title_container);

            expandArrow.setOnClickListener(view -> onExpandClicked(view));
        }

        /**
         * Arrow state is rebuilt on every bind because holders are recycled: hidden when there are
         * no children, snapped to the 180 degree pose when already expanded, and cleared back to
         * unrotated when collapsed.
         */
        public void bindParent(CourseTocParent parent) {
            CourseTocItem item = parent.getItem();

            // Modify parent item view based on whether the item is expanded or collapsed.
            if (parent.getChildList().size() == 0) {
                expandArrow.setVisibility(View.GONE);
            } else if (isExpanded()) {
                setArrowCollapsedInstant(expandArrow);
                expandArrow.setVisibility(View.VISIBLE);
            } else {
                expandArrow.clearAnimation();
                expandArrow.setVisibility(View.VISIBLE);
            }

            alternateView.setVisibility(View.GONE);
            titleView.setText(item.getTitle());
            titleView.setTextColor(context.getResources().getColor(R.color.textColorPrimary));

            downloadContainer.setVisibility(View.GONE);
            iconView.setImageResource(item.getResourceId());

            // Set on each bind because the listener captures whichever parent is now bound to this
            // holder.
            titleContainer.setOnClickListener(view -> onParentClicked(parent, view));
        }

        @Override
        public boolean shouldItemViewClickToggleExpansion() {
            return false;
        }

        /**
         * Parents without children are ignored. Otherwise an expanded row turns its arrow from 180
         * back to 360 degrees and collapses, and a collapsed row turns from 360 to 180 and
         * expands; the expand field is invalidated so it redraws.
         */
        private void onParentClicked(CourseTocParent parent, View view) {

            int childListSize = parent.getChildList().size();

            if (childListSize == 0) {
                return;
            }

            if (isExpanded()) {
                animateArrowExpand(expandArrow);
                expandField.invalidate();
                collapseView();
            } else {
                animateArrowCollapse(expandArrow);
                expandField.invalidate();
                expandView();
            }
        }

        /**
         * Same toggle without the empty check; the arrow is GONE for childless parents, so it
         * cannot be tapped there.
         */
        private void onExpandClicked(View view) {

            if (isExpanded()) {
                animateArrowExpand(expandArrow);
                expandField.invalidate();
                collapseView();
            } else {
                animateArrowCollapse(expandArrow);
                expandField.invalidate();
                expandView();
            }
        }
    }

    /**
     * Animates element by rotating it from 180 degrees to 360 degrees.
     */
    private void animateArrowExpand(ImageView arrow) {
        // The pivot is the view's centre (0.5 of its own width and height), and fillAfter keeps
        // the final angle once the 300 ms run ends.
        RotateAnimation rotateAnimation = new RotateAnimation(180, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(300);
        rotateAnimation.setFillAfter(true);
        arrow.setAnimation(rotateAnimation);
    }

    /**
     * Animates element by rotating it from 360 degrees to 180 degrees.
     */
    private void animateArrowCollapse(ImageView arrow) {
        RotateAnimation rotateAnimation = new RotateAnimation(360, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(300);
        rotateAnimation.setFillAfter(true);
        arrow.setAnimation(rotateAnimation);
    }

    /**
     * Rotates the arrow element from 360 degrees to 180 degrees almost instantly.
     */
    private void setArrowCollapsedInstant(ImageView arrow) {
        // The same 360 to 180 turn in 10 ms, used when binding an already expanded parent so its
        // arrow lands in place without a visible spin.
        RotateAnimation rotateAnimation = new RotateAnimation(360, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(10);
        rotateAnimation.setFillAfter(true);
        arrow.setAnimation(rotateAnimation);
    }

    public class ChildViewHolder extends com.bignerdranch.expandablerecyclerview.ChildViewHolder {

        private TextView titleView;

        private ImageView iconView;

        private AppCompatImageView arrowView;

        private View alternateView;

        private FrameLayout downloadContainer;

        private ChildViewHolder(View itemView) {
            super(itemView);

            titleView               = (TextView) itemView.findViewById(R.id.course_toc_title);
            iconView                = (ImageView) itemView.findViewById(R.id.course_toc_icon);
            arrowView               = (AppCompatImageView) itemView.findViewById(R.id.image_view);
            alternateView           = itemView.findViewById(R.id.alternate_view);
            downloadContainer       = (FrameLayout) itemView.findViewById(R.id.download_icon_container);
        }

        /**
         * Child rows always hide the arrow and download container and show the alternate view,
         * whatever a recycled holder showed before.
         */
        public void bindChild(CourseTocItem item) {

            arrowView.setVisibility(View.GONE);
            alternateView.setVisibility(View.VISIBLE);
            titleView.setText(item.getTitle());
            titleView.setTextColor(context.getResources().getColor(R.color.text_color_normal));
            downloadContainer.setVisibility(View.GONE);

            iconView.setImageResource(item.getResourceId());
        }
    }
}
