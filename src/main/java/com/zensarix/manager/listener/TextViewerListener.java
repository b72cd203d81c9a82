package com.zensarix.manager.listener;

/**
 * Receives the amount of change, not the resulting value.
 */
public interface TextViewerListener {
    void onChangedValue(int delta);
}
