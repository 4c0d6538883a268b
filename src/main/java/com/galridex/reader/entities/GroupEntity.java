/*
 * Holds a discussion group's id, its display name and whether it is the active one.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A discussion group (a tab of the discussion feed).
 */
public class GroupEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String groupId;
    private String groupName;
    private boolean active;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The setter is named setIsActive while the getter is isActive. Bean introspection that pairs
     * setActive with isActive will therefore see active as read-only.
     */
    public void setIsActive(boolean active) {
        this.active = active;
    }
}
