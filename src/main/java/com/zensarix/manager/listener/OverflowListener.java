/*
 * Single callback that passes an int position to the implementer's onClick.
 */
package com.zensarix.manager.listener;

public interface OverflowListener {
    void onClick(int position);
}
