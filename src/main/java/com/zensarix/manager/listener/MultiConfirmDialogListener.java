/*
 * Three no-argument callbacks, appClick, dataClick and allClick, one per choice.
 */
package com.zensarix.manager.listener;

public interface MultiConfirmDialogListener {
    void appClick();

    void dataClick();

    void allClick();
}
