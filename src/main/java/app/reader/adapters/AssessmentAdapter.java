/*
 * Binds a list of AssessmentEntity items into RecyclerView rows, each showing publisher, title and
 * a thumbnail loaded through Glide. The list is held by reference and replaced wholesale by
 * updateAssessments, which forces a full rebind. onCreateViewHolder inflates the shared package
 * grid item layout, and onBindViewHolder fills the cached views of that row by position.
 */
package app.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.AssessmentEntity;

import java.util.ArrayList;

//This class is used to represent list of assessments
public class AssessmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{


    /**
     * Held as given, not copied; a null list is allowed and reads as zero rows in getItemCount.
     */
    private ArrayList<AssessmentEntity> assessments;
    private Context context;
    /**
     * Created once from the constructor's context, so every row's image request is tied to that
     * context's Glide lifecycle.
     */
    private RequestManager requestManager;

    public void updateAssessments(ArrayList<AssessmentEntity> list) {
        this.assessments = list;
        // Rebinds every row because the new list may differ in size and order; no per-item diff is
        // computed.
        notifyDataSetChanged();
    }

    public AssessmentAdapter(Context context, ArrayList<AssessmentEntity> list) {
        this.assessments = list;
        this.context = context;
        requestManager = Glide.with(context);
    }

    @Override
    public int getItemCount() {
        return assessments != null ? assessments.size() : 0 ;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AssessmentViewHolder assessmentViewHolder = (AssessmentViewHolder)holder;
        assessmentViewHolder.publisherView.setText(assessments.get(position).getPublisher());
        assessmentViewHolder.titleView.setText(assessments.get(position).getTitle());
        String thumbnailUrl = assessments.get(position).getThumbnailUrl();
        // Each bind starts a new load into the same ImageView, so a recycled row replaces the
        // thumbnail it showed before; the cross-fade softens that swap.
        requestManager.load(thumbnailUrl).transition(DrawableTransitionOptions.withCrossFade()).into(assessmentViewHolder.thumbnailView);

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bookstore_package_detail_page_gridview_item, parent, false);
        return new AssessmentViewHolder(itemView);
    }

    /**
     * Looks up the three views once at creation so that binding avoids repeated findViewById
     * calls.
     */
    private class AssessmentViewHolder extends RecyclerView.ViewHolder {
        TextView publisherView;
        TextView titleView;
        ImageView thumbnailView;

        public AssessmentViewHolder(View itemView) {
            super(itemView);
            publisherView = itemView.findViewById(R.id.bs_package_item_publisher);
            titleView = itemView.findViewById(R.id.bs_package_item_title);
            thumbnailView = itemView.findViewById(R.id.bs_package_item_thumnail);
        }
    }
}
