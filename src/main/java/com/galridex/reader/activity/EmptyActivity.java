/*
 * Acts as a pass-through screen between course items. It reads the course and item ids from its
 * intent, then either forwards at once to CourseTocActivity2 or first runs CompleteItemTask, whose
 * NetworkCallback results drive the progress bar and the final forward. ENABLE_NEXT_ITEM is true
 * only on the onItemCompleted path.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.callbacks.NetworkCallback;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.CompleteItemTask;

public class EmptyActivity extends AppCompatActivity implements NetworkCallback {
  private ProgressBar progressBar;
  private CompleteItemTask currentTask;
  private String currentItemId;
  private String courseId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_empty);
    progressBar = findViewById(R.id.progress_bar);

    Intent intent = getIntent();
    boolean isComplete = intent.getBooleanExtra("IS_COMPLETED", false);
    boolean isSample = intent.getBooleanExtra("IS_SAMPLE", false);
    courseId = intent.getStringExtra("COURSE_ID");
    currentItemId = intent.getStringExtra("CURRENT_ITEM_ID");
    // Items already completed or opened as samples skip the server call and open the table of
    // contents with next-item unlocking off.
    if (isComplete || isSample) {
      openTocAndNext(false);
    } else {
      if (currentTask != null)
        currentTask.cancel(true);
      currentTask = new CompleteItemTask(this, this, courseId,
          currentItemId, 0L);
      currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

  }

  private void openTocAndNext(boolean isCompleted)
  {
    // CLEAR_TOP brings an existing CourseTocActivity2 forward with ACTION next, and finish removes
    // this screen from the back stack.
    Intent intent = new Intent(EmptyActivity.this, CourseTocActivity2.class);
    intent.putExtra("CURRENT_ITEM_ID", currentItemId);
    intent.putExtra("ACTION", "next");
    intent.putExtra("ENABLE_NEXT_ITEM", isCompleted);
    intent.putExtra("IS_TAB", true);
    intent.putExtra("COURSE_ID", courseId);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    finish();
  }

  @Override
  public void onComplete() {
    // Shows the spinner; onError, onStart2 or onItemCompleted hide it again.
    progressBar.setVisibility(View.VISIBLE);
  }

  @Override
  public void onError(String errorMsg) {
    progressBar.setVisibility(View.GONE);
    Toast.makeText(EmptyActivity.this, errorMsg, Toast.LENGTH_LONG).show();
  }

  @Override
  public void onStart2() {
    progressBar.setVisibility(View.GONE);
    Toast.makeText(this, ApplicationLevel.getInstance().getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"),
        Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onItemCompleted(String key, String itemId) {
    // Callbacks for any other item are ignored; ids are compared without case, so "ABC1" still
    // matches "abc1".
    if (!itemId.equalsIgnoreCase(currentItemId))
      return;
    progressBar.setVisibility(View.GONE);
    // Completion is recorded in AppSettingsStore first, then the contents screen opens with
    // next-item unlocking on.
    AppSettingsStore.getInstance(EmptyActivity.this).markCourseCompleted(courseId, currentItemId);
    openTocAndNext(true);
  }
}
