/*
 * Hosts a DiscussionFragment for one course item, titling the toolbar with ITEM_TITLE and passing
 * the item id, course id and sample flag from the launching intent as fragment arguments. The
 * other arguments are fixed: feed type "All", opened from the course tab, no circle or discussion
 * type, and not downloaded. Up navigation goes back with a reverse slide animation.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.DiscussionFragment;

public class CourseItemDiscussionActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// FLAG_SECURE is set only when isMobileDataAllowed returns true, the same check the file
		// item screen uses.
		if (ApplicationLevel.getInstance().isMobileDataAllowed()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}

		setContentView(R.layout.activity_course_item_discussion);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);
		Intent intent = getIntent();
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(intent.getStringExtra("ITEM_TITLE"));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// replace puts the fragment into discussion_frame; commit schedules the transaction rather
		// than running it at once.
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		Fragment dashFrag = new DiscussionFragment();
		Bundle args = new Bundle();
		args.putString("FEED_TYPE", "All");
		args.putBoolean("FROM_COURSE_TAB", true);
		args.putBoolean("IS_SAMPLE", intent.getBooleanExtra("IS_SAMPLE", false));
		args.putString("CIRCLE_ID", "");
		args.putString("ITEM_ID", intent.getStringExtra("ITEM_ID"));
		args.putString("COURSE_ID", intent.getStringExtra("COURSE_ID"));
		args.putString("DISCUSSION_TYPE", "");
		args.putBoolean("IS_DOWNLOADED", false);
		dashFrag.setArguments(args);
		ft.replace(R.id.discussion_frame, dashFrag);
		ft.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The reverse animation is applied right after onBackPressed; openDiscussion in
		// CourseFileDownloaderActivity opens this screen with slide_in and slide_out.
		case android.R.id.home:
			onBackPressed();
			overridePendingTransition(R.anim.reverse_slide_in,
					R.anim.reverse_slide_out);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
