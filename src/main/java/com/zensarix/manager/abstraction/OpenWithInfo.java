/*
 * Holds a MIME display name, a MIME type string and an icon as a plain mutable bean. Unlike the
 * classes next to it, it does not implement Parcelable, so it cannot be put into a Parcel or
 * Bundle.
 */
package com.zensarix.manager.abstraction;

import android.graphics.drawable.Drawable;

public class OpenWithInfo {
    private String mimeName;
    private String mimeType;
    private Drawable mimeIcon;

    public OpenWithInfo() {
        super();
    }

    public Drawable getMimeIcon() {
        return mimeIcon;
    }

    public void setMimeIcon(Drawable mimeIcon) {
        this.mimeIcon = mimeIcon;
    }

    public String getMimeName() {
        return mimeName;
    }

    public void setMimeName(String mimeName) {
        this.mimeName = mimeName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
