/*
 * Callback pair: onConfirm carries a path string, onCancel carries nothing.
 */
package com.zensarix.manager.listener;

public interface ConfirmReturn {
    void onConfirm(String path);
    void onCancel();
}
