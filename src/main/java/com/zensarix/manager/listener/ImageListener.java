/*
 * Single callback that hands a Drawable to the implementer through getImage.
 */
package com.zensarix.manager.listener;

import android.graphics.drawable.Drawable;

public interface ImageListener {
    void getImage(Drawable drawable);
}
