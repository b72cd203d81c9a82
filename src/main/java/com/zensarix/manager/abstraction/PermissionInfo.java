/*
 * Groups permission strings under a group name. The list is created in the constructor, and
 * getPermissionList returns that same live list, so changes a caller makes to it show up here.
 */
package com.zensarix.manager.abstraction;

import java.util.ArrayList;

public class PermissionInfo {

    private ArrayList<String> permissionList;
    private String groupName;

    public PermissionInfo() {
        permissionList = new ArrayList<>();
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public ArrayList<String> getPermissionList() {
        return permissionList;
    }

    public String getGroupName() {
        return groupName;
    }

    public void addList(String string) {
        if (permissionList != null) {
            permissionList.add(string);
        }
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
