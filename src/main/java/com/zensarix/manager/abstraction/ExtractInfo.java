/*
 * Carries an APK path and a rename string between components as a Parcelable. The Parcel
 * constructor reads the two strings in the same order that writeToParcel writes them, apkPath then
 * reName. Either string may be null, because Parcel strings allow null.
 */
package com.zensarix.manager.abstraction;

import android.os.Parcel;
import android.os.Parcelable;

public class ExtractInfo implements Parcelable {
    public static final Creator<ExtractInfo> CREATOR = new Creator<ExtractInfo>() {
        @Override
        public ExtractInfo createFromParcel(Parcel in) {
            return new ExtractInfo(in);
        }

        @Override
        public ExtractInfo[] newArray(int size) {
            return new ExtractInfo[size];
        }
    };
    private String apkPath;
    private String reName;

    public ExtractInfo() {
        super();
    }

    /**
     * The order must match writeToParcel; swapping either side silently exchanges the two values.
     */
    protected ExtractInfo(Parcel in) {
        apkPath = in.readString();
        reName = in.readString();
    }

    public String getApkPath() {
        return apkPath;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    public String getReName() {
        return reName;
    }

    public void setReName(String reName) {
        this.reName = reName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(apkPath);
        dest.writeString(reName);
    }
}
