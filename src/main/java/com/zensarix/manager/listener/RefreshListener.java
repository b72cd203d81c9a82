/*
 * Two refreshData overloads, one given a name string, one an AppInfo.
 */
package com.zensarix.manager.listener;

import com.zensarix.manager.abstraction.AppInfo;

public interface RefreshListener {
    void refreshData(String name);
    void refreshData(AppInfo info);
}
