/*
 * Carries a list entry's path strings, app and package names, icon and three-state selection flag,
 * and passes them between components as a Parcelable. writeToParcel and the Parcel constructor
 * must keep the same field order, appName before pkgName. The icon is never written, so a copy
 * read back has a null icon. The selection flag is packed into one byte that preserves its null
 * state.
 */
package com.zensarix.manager.abstraction;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class BackupListInfo implements Parcelable {

    /**
     * Parcelable contract: Android looks up this static CREATOR to rebuild single instances and
     * arrays from a Parcel.
     */
    public static final Creator<BackupListInfo> CREATOR = new Creator<BackupListInfo>() {
        @Override
        public BackupListInfo createFromParcel(Parcel in) {
            return new BackupListInfo(in);
        }

        @Override
        public BackupListInfo[] newArray(int size) {
            return new BackupListInfo[size];
        }
    };
    private String path;
    private String pkgName;
    private String appName;
    private String installPath;
    private String targetPath;
    private String apkPath;
    private String tarPath;
    /**
     * Not parcelled, so callers must set it again after an instance is read from a Parcel.
     */
    private Drawable icon;
    /**
     * Boxed so it can hold null as a third state, distinct from true and false.
     */
    private Boolean isSelected;

    public BackupListInfo() {
        super();
    }

    /**
     * Reads in exactly the order writeToParcel writes. Changing one order without the other shifts
     * each later string into the wrong field.
     */
    protected BackupListInfo(Parcel in) {
        path = in.readString();
        appName = in.readString();
        pkgName = in.readString();
        installPath = in.readString();
        targetPath = in.readString();
        apkPath = in.readString();
        tarPath = in.readString();
        byte tmpIsSelected = in.readByte();
        // Decodes the byte written by writeToParcel: 0 gives null, 1 gives true, and any other
        // value, normally 2, gives false.
        isSelected = tmpIsSelected == 0 ? null : tmpIsSelected == 1;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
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

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Boolean getSelected() {
        return isSelected;
    }

    public void setSelected(Boolean selected) {
        isSelected = selected;
    }

    public String getApkPath() {
        return apkPath;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    public String getTarPath() {
        return tarPath;
    }

    public void setTarPath(String tarPath) {
        this.tarPath = tarPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(appName);
        dest.writeString(pkgName);
        dest.writeString(installPath);
        dest.writeString(targetPath);
        dest.writeString(apkPath);
        dest.writeString(tarPath);
        // Encodes null as 0, true as 1 and false as 2, so a null flag comes back as null and does
        // not turn into false.
        dest.writeByte((byte) (isSelected == null ? 0 : isSelected ? 1 : 2));
    }
}
