package com.zensarix.manager.listener;

/**
 * Receives the chosen value itself, such as a font size or a line number.
 */
public interface TextViewerListener {
    void onChangedValue(int value);
}
