/*
 * Carries one row of the package and open-with lists and can cross a Parcel. writeToParcel and the
 * Parcel constructor must keep the same order: five strings, the size as a long, then the
 * selection flag as a byte. Unlike AppInfo, the selection state travels with the row, so a list
 * passed between screens keeps what was ticked.
 */
package com.zensarix.manager.abstraction;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable row of the package and open-with lists; the icon is not parcelled and is null after
 * unparcelling. For open-with rows installPath holds the activity class name.
 */
public class ListInfo implements Parcelable {

    /**
     * Android finds this CREATOR by name; createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator<ListInfo> CREATOR = new Creator<ListInfo>() {
        @Override
        public ListInfo createFromParcel(Parcel in) {
            return new ListInfo(in);
        }

        @Override
        public ListInfo[] newArray(int size) {
            return new ListInfo[size];
        }
    };
    private String appName;
    private String pkgName;
    private String installPath;
    private String dataPath;
    private String status;
    /**
     * Size in bytes as set by the code that fills the row; 0 when never set.
     */
    private long size;
    private Drawable icon;
    /**
     * Written to the Parcel as one byte, so a selection survives the trip.
     */
    private boolean isSelected;

    public ListInfo() {
        super();
    }

    /**
     * Read order must match writeToParcel exactly.
     */
    protected ListInfo(Parcel in) {
        // Five strings, then the long, then the flag byte. A field added to one method only shifts
        // every later read.
        appName = in.readString();
        pkgName = in.readString();
        installPath = in.readString();
        dataPath = in.readString();
        status = in.readString();
        size = in.readLong();
        // Any nonzero byte reads back as selected.
        isSelected = in.readByte() != 0;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public String getDataPath() {
        return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    /**
     * The localized enabled or disabled text.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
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
        dest.writeString(appName);
        dest.writeString(pkgName);
        dest.writeString(installPath);
        dest.writeString(dataPath);
        dest.writeString(status);
        dest.writeLong(size);
        // 1 for selected, 0 otherwise, matching the constructor's nonzero test.
        dest.writeByte((byte) (isSelected ? 1 : 0));
    }
}
