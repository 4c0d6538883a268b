package com.belrozo.videobox.view;

// Stand-in for the video-meeting SDK's internal SelectParticipantItem (renamed com.belrozo.videobox, not served
// here): one participant row of a pick-a-participant list: id, screen name, whether it is picked, and its view.

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;

public class SelectParticipantItem {

    protected final long userId;
    protected final String screenName;
    private boolean selected;

    public SelectParticipantItem(long userId, String screenName) {
        this.userId = userId;
        this.screenName = screenName;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setSelect(boolean selected) {
        this.selected = selected;
    }

    /**
     * A single-choice row with the screen name, checked when picked. convertView is reused only when it was made
     * for the same list (tag).
     */
    public View getView(Context context, View convertView, String tag) {
        View view = convertView;
        if (view == null || !tag.equals(view.getTag())) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, null);
            view.setTag(tag);
        }
        CheckedTextView text = (CheckedTextView) view.findViewById(android.R.id.text1);
        text.setText(screenName);
        text.setChecked(selected);
        return view;
    }
}
