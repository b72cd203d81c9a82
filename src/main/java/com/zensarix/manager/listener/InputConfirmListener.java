package com.zensarix.manager.listener;

/**
 * Passes the entered code string to the listener for refreshing.
 */
public interface InputConfirmListener {
    void refresh(String code);
}
