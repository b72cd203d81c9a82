/*
 * Carries one Drive file or folder entry between list screens and across Parcels. The Parcel
 * constructor and writeToParcel must keep the same order: five strings, a nullable Long size, the
 * modified and created times as text, then four flag bytes. DateTime values are turned into RFC
 * 3339 strings on write and parsed back on read, so a null time stays null.
 */
package com.zensarix.manager.abstraction;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.api.client.util.DateTime;

/**
 * Parcelable Drive file entry; the icon is not parcelled and is null after unparcelling. The size
 * is null for folders unless set, and the times travel as RFC 3339 text.
 */
public class GoogleDriveFileHolder implements Parcelable {

    /**
     * Android finds this CREATOR by name when unparcelling; createFromParcel delegates to the
     * Parcel constructor.
     */
    public static final Creator<GoogleDriveFileHolder> CREATOR = new Creator<GoogleDriveFileHolder>() {
        @Override
        public GoogleDriveFileHolder createFromParcel(Parcel in) {
            return new GoogleDriveFileHolder(in);
        }

        @Override
        public GoogleDriveFileHolder[] newArray(int size) {
            return new GoogleDriveFileHolder[size];
        }
    };
    private String id;
    private String name;
    private String mimeType;
    private String type;
    private String thumbNailLink;
    /**
     * A boxed Long, so "no size" can be held as null rather than 0.
     */
    private Long size;
    private DateTime modifiedTime;
    private DateTime createdTime;
    private Drawable icon;
    /**
     * isDirectory and isFile are set separately and are not derived from each other or from
     * mimeType.
     */
    private boolean isDirectory;
    private boolean isFile;
    private boolean isTrashed;
    private boolean isSelected;

    public GoogleDriveFileHolder() {
        super();
    }

    /**
     * Read order must match writeToParcel exactly.
     */
    protected GoogleDriveFileHolder(Parcel in) {
        // The read order mirrors writeToParcel: strings, the size through readValue, the two times
        // through readDateTime, then one byte per flag.
        id = in.readString();
        name = in.readString();
        mimeType = in.readString();
        type = in.readString();
        thumbNailLink = in.readString();
        // readValue gives back the boxed Long that writeValue stored, or null. The cast needs the
        // size to have been written with writeValue.
        size = (Long) in.readValue(Long.class.getClassLoader());
        modifiedTime = readDateTime(in);
        createdTime = readDateTime(in);
        isDirectory = in.readByte() != 0;
        isFile = in.readByte() != 0;
        isTrashed = in.readByte() != 0;
        isSelected = in.readByte() != 0;
    }

    /**
     * Reads one string that writeToParcel wrote for a time. Null stays null; anything else must be
     * RFC 3339 text, which DateTime.parseRfc3339 turns back into a DateTime.
     */
    private static DateTime readDateTime(Parcel in) {
        String value = in.readString();
        return value == null ? null : DateTime.parseRfc3339(value);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Subtitle under the name, e.g. size and date.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getThumbNailLink() {
        return thumbNailLink;
    }

    public void setThumbNailLink(String thumbNailLink) {
        this.thumbNailLink = thumbNailLink;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public DateTime getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(DateTime modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    /**
     * createdTime and isTrashed have setters but no getters here, yet both still travel through
     * the Parcel.
     */
    public void setCreatedTime(DateTime createdTime) {
        this.createdTime = createdTime;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public void setDirectory(boolean directory) {
        isDirectory = directory;
    }

    public boolean isFIle() {
        return isFile;
    }

    public void setFIle(boolean file) {
        isFile = file;
    }

    public void setTrashed(boolean trashed) {
        isTrashed = trashed;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(mimeType);
        dest.writeString(type);
        dest.writeString(thumbNailLink);
        // writeValue keeps a null size null.
        dest.writeValue(size);
        // The DateTime itself is not written; its RFC 3339 text is what readDateTime parses back.
        dest.writeString(modifiedTime == null ? null : modifiedTime.toStringRfc3339());
        dest.writeString(createdTime == null ? null : createdTime.toStringRfc3339());
        // Each boolean takes one byte, 1 or 0; on reading, any nonzero byte counts as true.
        dest.writeByte((byte) (isDirectory ? 1 : 0));
        dest.writeByte((byte) (isFile ? 1 : 0));
        dest.writeByte((byte) (isTrashed ? 1 : 0));
        dest.writeByte((byte) (isSelected ? 1 : 0));
    }
}
