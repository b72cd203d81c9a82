package com.zensarix.manager.listener;

/**
 * Passes the entered file or folder name to the listener for refreshing.
 */
public interface InputConfirmListener {
    void refresh(String name);
}
