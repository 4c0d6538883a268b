/*
 * Supplies the rows for choosing a new meeting host from the user list held by ZmAssignHostMgr.
 * During a dispatch pass, onBeforeDispatch empties the bucket map, then dispatchItem is called for
 * each item, then onAfterDispatch appends the buckets in Priority order to the output list and
 * empties the map again. Dispatch must happen between those two hooks for the items to reach the
 * list. Items go into buckets for co-hosts, talking, unmuted, muted and the rest. The comparator
 * ranks items in that same order and then by screen name. getView marks which row is currently
 * selected and records a default selection in the manager.
 */
package com.belrozo.videobox.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.belrozo.videobox.confapp.ZmAssignHostMgr;
import com.belrozo.videobox.confapp.meeting.SelectHostItem;
import com.belrozo.videobox.view.SelectParticipantItem;
import com.belrozo.videobox.view.SelectParticipantsAdapter;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import us.zoom.androidlib.util.ZMLog;
import us.zoom.androidlib.utils.ZmLocaleUtils;
import us.zoom.androidlib.utils.ZmStringUtils;

public class SelectNewHostAdapter extends SelectParticipantsAdapter {
    /**
     * The declaration order of these constants is the order in which onAfterDispatch appends the
     * groups, so reordering them changes the list order.
     */
    private enum Priority {
        Cohost,
        Talking,
        Unmute,
        Mute,
        Other
    }
    
    private Context mContext;
    
    /**
     * Keys are Priority names. dispatchItem fills the lists and onAfterDispatch drains them.
     */
    private HashMap<String/* priority id */, LinkedList<SelectParticipantItem>> mDispatchMap = new HashMap<>();
    
    public SelectNewHostAdapter(Context context) {
        mContext = context;
    }
    
    /**
     * A group that received no items yields a fresh empty list that is not stored in the map, so
     * onAfterDispatch can append every group without null checks.
     */
    private LinkedList<SelectParticipantItem> getListForGroup(Priority level) {
        LinkedList<SelectParticipantItem> list = mDispatchMap.get(level.name());
        if (list == null) {
            list = new LinkedList<>();
        }
        
        return list;
    }
    
    @Override
    protected void dispatchItem(SelectParticipantItem item,
            LinkedList<SelectParticipantItem> list) {
        // Items that are not SelectHostItem are put in no bucket and so never reach the list built
        // in onAfterDispatch. Items are collected in mDispatchMap, not in the given list.
        if (!(item instanceof SelectHostItem)) {
            return ;
        }
        SelectHostItem selectItem = (SelectHostItem) item;
        
        LinkedList<SelectParticipantItem> curList = null;
        
        // The first matching state wins, so a co-host who is also talking goes only into the
        // Cohost bucket.
        if (selectItem.isCoHost()) {
            curList = mDispatchMap.get(Priority.Cohost.name());
            if (curList == null) {
                curList = new LinkedList<>();
                mDispatchMap.put(Priority.Cohost.name(), curList);
            }
        } else if (selectItem.isTalking()) {
            curList = mDispatchMap.get(Priority.Talking.name());
            if (curList == null) {
                curList = new LinkedList<>();
                mDispatchMap.put(Priority.Talking.name(), curList);
            }
        } else if (selectItem.isUnMute()) {
            curList = mDispatchMap.get(Priority.Unmute.name());
            if (curList == null) {
                curList = new LinkedList<>();
                mDispatchMap.put(Priority.Unmute.name(), curList);
            }
        } else if (selectItem.isMute()) {
            curList = mDispatchMap.get(Priority.Mute.name());
            if (curList == null) {
                curList = new LinkedList<>();
                mDispatchMap.put(Priority.Mute.name(), curList);
            }
        } else {
            curList = mDispatchMap.get(Priority.Other.name());
            if (curList == null) {
                curList = new LinkedList<>();
                mDispatchMap.put(Priority.Other.name(), curList);
            }
        }
        
        // addLast keeps the dispatch order of items within each bucket.
        curList.addLast(item);
    }
    
    @Override
    protected Comparator<SelectParticipantItem> getComparator() {
        return new Comparator<SelectParticipantItem>() {
            // Created lazily on the first name comparison and then reused for the life of this
            // comparator instance.
            private Collator mCollator;
            
            @Override
            public int compare(SelectParticipantItem group, SelectParticipantItem other) {
                if (group instanceof SelectHostItem
                        && other instanceof SelectHostItem) {
                    SelectHostItem selectItem = (SelectHostItem) group;
                    SelectHostItem selectItemOther = (SelectHostItem) other;
                    
                    // These checks mirror the dispatch buckets: a negative result puts the first
                    // argument earlier, so co-hosts rank above talkers, talkers above unmuted
                    // users, and so on.
                    if (selectItem.isCoHost() && !selectItemOther.isCoHost()) {
                        return -1;
                    }
                    
                    if (selectItemOther.isCoHost() && !selectItem.isCoHost()) {
                        return 1;
                    }
                    
                    if (selectItem.isTalking() && !selectItemOther.isTalking()) {
                        return -1;
                    }
                    
                    if (selectItemOther.isTalking() && !selectItem.isTalking()) {
                        return 1;
                    }
                    
                    if (selectItem.isUnMute() && !selectItemOther.isUnMute()) {
                        return -1;
                    }
                    
                    if (selectItemOther.isUnMute() && !selectItem.isUnMute()) {
                        return 1;
                    }
                    
                    if (selectItem.isMute() && !selectItemOther.isMute()) {
                        return -1;
                    }
                    
                    if (selectItemOther.isMute() && !selectItem.isMute()) {
                        return 1;
                    }
                    
                    // PRIMARY strength ignores differences of case and accents, so names such as
                    // "anna" and "Anna" compare equal.
                    if (mCollator == null) {
                        mCollator = Collator.getInstance(ZmLocaleUtils.getLocalDefault());
                        mCollator.setStrength(Collator.PRIMARY);
                    }
                    return mCollator.compare(ZmStringUtils.safeString(selectItem.getScreenName()),
                            ZmStringUtils.safeString(selectItemOther.getScreenName()));
                }
                
                // When either argument is not a SelectHostItem, the pair is treated as equal.
                return 0;
            }
        };
    }
    
    @Override
    protected List<? extends SelectParticipantItem> getOriginalData() {
        // Reads the user list from the shared ZmAssignHostMgr instance.
        return ZmAssignHostMgr.getInstance().getUserList();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object obj = getItem(position);
        
        ZMLog.d(SelectNewHostAdapter.class.getName(), "getView");
        
        // Returns no view for a row that is not a SelectHostItem, or when no context was given.
        if (!(obj instanceof SelectHostItem) || mContext == null) {
            return null;
        }
        SelectHostItem selectHostItem = (SelectHostItem) obj;
        SelectHostItem selectItem = ZmAssignHostMgr.getInstance().getSelectItem();
        // When nothing is selected yet, row 0 becomes the selection and is stored in the manager,
        // so later getView calls for other rows compare against it rather than selecting again.
        if (position == 0 && selectItem == null) {
            selectHostItem.setSelect(true);
            ZmAssignHostMgr.getInstance().setSelectItem(selectHostItem);
        } else if (selectItem != null && selectItem.equals(selectHostItem)) {
            selectHostItem.setSelect(true);
        } else {
            // Clears the flag explicitly, so an item that was selected earlier does not keep
            // showing as selected once another item is chosen.
            selectHostItem.setSelect(false);
        }

        return selectHostItem.getView(mContext, convertView,
                SelectNewHostAdapter.class.getName());
    }
    
    @Override
    protected void onAfterDispatch(LinkedList<SelectParticipantItem> list) {
        for (Priority priority : Priority.values()) {
            list.addAll(getListForGroup(priority));
        }
        // Emptying the map after merging means the next pass starts with no leftover items.
        mDispatchMap.clear();
    }
    
    @Override
    protected void onBeforeDispatch(LinkedList<SelectParticipantItem> list) {
        // Clears the buckets before dispatching so items left from an earlier pass are not merged
        // twice.
        mDispatchMap.clear();
    }
}
