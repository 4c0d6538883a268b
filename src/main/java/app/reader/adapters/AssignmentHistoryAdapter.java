/*
 * Fills a RecyclerView list of assignment history entries, one row each, from a list supplied by
 * the caller. Each row shows the message, date and a coloured status tag, plus a notes button and
 * an attached-file label. Tapping the file label hands the file's path and name to the caller's
 * listener, and tapping the notes button opens a dialog with the notes text. Row contents are
 * reset on every bind because RecyclerView reuses row views.
 */
package app.reader.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.AssignmentHistoryEntity;

import java.util.ArrayList;

public class AssignmentHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Stored by reference, so the caller's later changes to the list show up once the adapter is
     * notified.
     */
    private ArrayList<AssignmentHistoryEntity> assignments;
    private Context context;
    private ApplicationLevel appLevel;
    /**
     * Lets the hosting screen decide how to open an attached file; the adapter only passes the
     * path and name on.
     */
    public interface OnItemClickListener {
        void onItemClick(String filePath, String fileName);
    }
    private OnItemClickListener itemClickListener;

    public AssignmentHistoryAdapter(Context context,ArrayList<AssignmentHistoryEntity> assignments, OnItemClickListener itemClickListener) {
        super();
        this.assignments = assignments;
        this.context = context;
        this.itemClickListener = itemClickListener;
        appLevel = ApplicationLevel.getInstance();
    }

    @Override
    public int getItemCount() {
        return assignments.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates AssignmentViewHolder.
        AssignmentViewHolder assignmentViewHolder = (AssignmentViewHolder) holder;
        assignmentViewHolder.bind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.assignment_history_item, parent, false);
        return new AssignmentViewHolder(view);
    }

    private class AssignmentViewHolder extends RecyclerView.ViewHolder {

        private TextView messageTextView;
        private TextView dateTextView;
        private TextView statusTextView;
        private TextView fileTextView;
        private Button notesButton;

        public AssignmentViewHolder(View itemView) {
            super(itemView);

            messageTextView = itemView.findViewById(R.id.message_text_view);
            dateTextView = itemView.findViewById(R.id.date_text_view);
            statusTextView = itemView.findViewById(R.id.status_tag_text);
            fileTextView = itemView.findViewById(R.id.file_text_view);
            notesButton = itemView.findViewById(R.id.view_notes_button);
        }

        /**
         * Called only for rows whose file name is non-empty, because bind sets no click listener
         * otherwise.
         */
        private void onFileClick(final AssignmentHistoryEntity selectedAssignment, View view) {
            itemClickListener.onItemClick(selectedAssignment.getFilePath(), selectedAssignment.getFileName());
        }

        /**
         * The dialog can't be cancelled by tapping outside it, so it closes only through its
         * localized OK button.
         */
        private void onNotesClick(AssignmentHistoryEntity selectedAssignment, View view) {
            new AlertDialog.Builder(context).setMessage(selectedAssignment.getNotes()).setCancelable(false).setPositiveButton(ApplicationLevel.getInstance().getLocalizedString(R.string.ok, "ok"), (dialog, which) -> dialog.dismiss()).show();
        }

        /**
         * Sets every view on each call, including visibility and listeners, so that nothing from
         * an earlier entry survives when a row is reused.
         */
        public void bind(final int position) {
            final AssignmentHistoryEntity assignmentHistoryEntity = assignments.get(position);
            messageTextView.setText(assignmentHistoryEntity.getMessage());
            dateTextView.setText(assignmentHistoryEntity.getDate());
            String status = assignmentHistoryEntity.getStatus();
            statusTextView.setText(assignmentHistoryEntity.getStatus());

            notesButton.setText(appLevel.getLocalizedString(R.string.view_notes, "view_notes"));

            // getNotes() must not return null, or isEmpty throws; an empty string hides the button
            // entirely.
            if (!assignmentHistoryEntity.getNotes().isEmpty()) {
                notesButton.setVisibility(View.VISIBLE);
            } else {
                notesButton.setVisibility(View.GONE);
            }
            // Matching ignores case, so "Rejected" gets the red tag; any status other than the
            // three listed hides the tag while still setting the yellow background.
            if (status.equalsIgnoreCase("rejected")) {
                statusTextView.setBackground(context.getResources().getDrawable(R.drawable.bg_rounded_end_red));
                statusTextView.setVisibility(View.VISIBLE);
            } else if (status.equalsIgnoreCase("reviewed")) {
                statusTextView.setBackground(context.getResources().getDrawable(R.drawable.bg_rounded_end_light_green));
                statusTextView.setVisibility(View.VISIBLE);
            } else if (status.equalsIgnoreCase("under review")) {
                statusTextView.setBackground( context.getResources().getDrawable(R.drawable.bg_rounded_end_yellow));
                statusTextView.setVisibility(View.VISIBLE);
            } else {
                statusTextView.setBackground(context.getResources().getDrawable(R.drawable.bg_rounded_end_yellow));
                statusTextView.setVisibility(View.GONE);
            }

            // getFileName() must be non-null; for example "report.pdf" with size "2 MB" shows
            // "report.pdf (2 MB)".
            if (!assignmentHistoryEntity.getFileName().isEmpty()) {
                fileTextView.setText(assignmentHistoryEntity.getFileName() + " (" + assignmentHistoryEntity.getFileSize() + ")");
                fileTextView.setOnClickListener(view -> onFileClick(assignmentHistoryEntity, view));
            } else {
                // Clearing the text and listener matters on a reused row, which could otherwise
                // keep an earlier entry's file click.
                fileTextView.setText("");
                fileTextView.setOnClickListener(null);
            }

            // Set even when the button is hidden, so it is always bound to the current entry.
            notesButton.setOnClickListener(view -> onNotesClick(assignmentHistoryEntity, view));
        }
    }
}
