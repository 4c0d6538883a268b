package com.belrozo.videobox.confapp;

// Stand-in for the video-meeting SDK's internal ZmAssignHostMgr (renamed com.belrozo.videobox, not served here):
// the participants of the current meeting who may be made host, and the one picked. No meeting connects here, so
// the roster stays empty.

import com.belrozo.videobox.confapp.meeting.SelectHostItem;

import java.util.ArrayList;
import java.util.List;

public class ZmAssignHostMgr {

    private static ZmAssignHostMgr instance;

    private final List<SelectHostItem> userList = new ArrayList<>();
    private SelectHostItem selectItem;

    public static synchronized ZmAssignHostMgr getInstance() {
        if (instance == null) {
            instance = new ZmAssignHostMgr();
        }
        return instance;
    }

    public List<SelectHostItem> getUserList() {
        return userList;
    }

    public SelectHostItem getSelectItem() {
        return selectItem;
    }

    public void setSelectItem(SelectHostItem selectItem) {
        this.selectItem = selectItem;
    }
}
