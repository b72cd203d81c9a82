/*
 * Single no-argument callback interface; implementers react in onBack.
 */
package com.zensarix.manager.listener;

public interface BackKeyListener {
    void onBack();
}
