/*
 * Callback pair: onPositiveClick and onNegativeClick, both without arguments.
 */
package com.zensarix.manager.listener;

public interface ConfirmDialogListener {
    void onPositiveClick();

    void onNegativeClick();
}
