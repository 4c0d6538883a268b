package com.belrozo.videobox.view;

// Stand-in for the video-meeting SDK's internal SelectParticipantsAdapter (renamed com.belrozo.videobox, not
// served here): a list adapter that loads participants from getOriginalData(), sorts them with getComparator(),
// and lets the subclass place each one (dispatchItem) between onBeforeDispatch and onAfterDispatch.

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public abstract class SelectParticipantsAdapter extends BaseAdapter {

    private List<SelectParticipantItem> items = new ArrayList<>();

    protected abstract void dispatchItem(SelectParticipantItem item, LinkedList<SelectParticipantItem> list);

    protected abstract Comparator<SelectParticipantItem> getComparator();

    protected abstract List<? extends SelectParticipantItem> getOriginalData();

    protected abstract void onBeforeDispatch(LinkedList<SelectParticipantItem> list);

    protected abstract void onAfterDispatch(LinkedList<SelectParticipantItem> list);

    /**
     * Reads the participants again and shows them in the subclass's order.
     */
    public void reloadAll() {
        List<SelectParticipantItem> data = new ArrayList<SelectParticipantItem>(getOriginalData());
        Comparator<SelectParticipantItem> comparator = getComparator();
        if (comparator != null) {
            Collections.sort(data, comparator);
        }
        LinkedList<SelectParticipantItem> list = new LinkedList<>();
        onBeforeDispatch(list);
        for (SelectParticipantItem item : data) {
            dispatchItem(item, list);
        }
        onAfterDispatch(list);
        items = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
