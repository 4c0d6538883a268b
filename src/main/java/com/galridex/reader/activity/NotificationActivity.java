package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.NotificationAdapter;
import app.storage.OfflineStore;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.NotificationEntity;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the push notifications saved on the device (MyFirebaseMessagingService stores each one
 * with OfflineStore.saveNotification), newest first, in pages of 12. Opening the list marks them
 * all read.
 */
public class NotificationActivity extends AppCompatActivity implements NotificationAdapter.PagingListener {

    private static final int PAGE_SIZE = 12;

    private final ArrayList<NotificationEntity> notifications = new ArrayList<>();
    private JSONArray storedNotifications = new JSONArray();
    private int pageStart = 0;
    private RecyclerView recyclerView;
    private NotificationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        setContentView(R.layout.activity_notification);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(appLevel.getLocalizedString(R.string.notifications, "notifications"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        AppSettingsStore.getInstance(this).resetNotificationCount();

        recyclerView = (RecyclerView) findViewById(R.id.notification_recycler_view);
        TextView emptyView = (TextView) findViewById(R.id.no_notification_text);
        emptyView.setText(appLevel.getLocalizedString(R.string.no_notifications, "no_notifications"));

        readStoredNotifications();

        NotificationAdapter.pagingRequested = false;
        adapter = new NotificationAdapter(this, this, notifications);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        loadNextPage();

        emptyView.setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The stored list is oldest first; it is kept here newest first.
     */
    private void readStoredNotifications() {
        String stored = OfflineStore.readData("notifications", this);
        if (stored.isEmpty()) {
            return;
        }
        try {
            JSONArray saved = new JSONArray(stored);
            for (int i = saved.length() - 1; i >= 0; i--) {
                storedNotifications.put(saved.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private NotificationEntity toEntity(JSONObject json) {
        NotificationEntity entity = new NotificationEntity();
        entity.setTitle(json.optString("title", ""));
        entity.setMessage(json.optString("message", ""));
        entity.setCategory(json.optString("category", ""));
        entity.setLink(json.optString("link", ""));
        entity.setSubLink(json.optString("subLink", ""));
        entity.setCourseType(json.optString("courseType", ""));
        entity.setCustomImage(json.optString("customImage", ""));
        long time = json.optLong("timeInMillis", 0);
        entity.setDate(time > 0 ? AppUtils.formatTimestamp(time, "dd MMM yyyy, hh:mm a") : "");
        return entity;
    }

    private void loadNextPage() {
        pageStart = notifications.size();
        int end = Math.min(pageStart + PAGE_SIZE, storedNotifications.length());
        for (int i = pageStart; i < end; i++) {
            JSONObject json = storedNotifications.optJSONObject(i);
            if (json != null) {
                notifications.add(toEntity(json));
            }
        }
        if (notifications.size() > pageStart) {
            adapter.notifyItemRangeInserted(pageStart, notifications.size() - pageStart);
        }
        NotificationAdapter.pagingRequested = false;
    }

    /**
     * The adapter asks for more once the last row of a full page is shown.
     */
    @Override
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            recyclerView.post(() -> loadNextPage());
        }
    }

    /**
     * The rows held before the last page: the adapter asks for more while the last page is full.
     */
    @Override
    public int getTotalCount() {
        return pageStart;
    }

    @Override
    public void onBackPressed() {
        // Opened from a notification tap in a task of its own: go home rather than out of the app.
        if (AppUtils.isTopActivity(this)) {
            Intent intent = new Intent(this, HomeScreenActivity.class);
            intent.putExtra("GO_TO_TAB", AppUtils.getLandingTabName(this));
            startActivity(intent);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
