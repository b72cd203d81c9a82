/*
 * Carries one package's details from Util.toAppInfo to the screens that show them and across
 * Parcels. The text fields hold ready-to-show strings: versions, SDK levels, the installer or its
 * marker, and features and permissions joined by newlines. Size and the two install times stay
 * numeric. writeToParcel and the Parcel constructor must handle the same fields in the same order,
 * thirteen strings and then three longs, or every later value shifts.
 */
package com.zensarix.manager.abstraction;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable package details; the icon is not parcelled and is null after unparcelling.
 */
public class AppInfo implements Parcelable {

    /**
     * Android looks up this static CREATOR by its exact name to rebuild AppInfo objects and
     * arrays; createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };
    private String appName;
    private String packageName;
    private String packageType;
    private String version;
    private String versionCode;
    private String minSdk;
    private String targetSdk;
    private String installer;
    private String features;
    private String permissions;
    private String installPath;
    private String dataPath;
    private String status;
    /**
     * Length in bytes of the base APK; stays 0 when Util.toAppInfo was asked not to fill it.
     */
    private long size;
    private long firstInstalled;
    private long lastUpdated;
    /**
     * Loaded by Util.toAppInfo through the PackageManager.
     */
    private Drawable drawableIcon;

    public AppInfo() {
        super();
    }

    /**
     * Read order must match writeToParcel exactly.
     */
    protected AppInfo(Parcel in) {
        // The thirteen strings come first and the three longs after them. A field added or moved
        // in one method but not in the other misreads every value after it.
        appName = in.readString();
        packageName = in.readString();
        packageType = in.readString();
        version = in.readString();
        versionCode = in.readString();
        minSdk = in.readString();
        targetSdk = in.readString();
        installer = in.readString();
        features = in.readString();
        permissions = in.readString();
        installPath = in.readString();
        dataPath = in.readString();
        status = in.readString();
        size = in.readLong();
        firstInstalled = in.readLong();
        lastUpdated = in.readLong();
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * The localized systempkg or userpkg text.
     */
    public String getPackageType() {
        return packageType;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersionCode() {
        // The numeric version code held as decimal text, which is how Util.toAppInfo fills it.
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * May be null when unknown.
     */
    public String getMinSdk() {
        // Util.toAppInfo leaves this null below API 24, where it does not read the minimum SDK
        // level.
        return minSdk;
    }

    public void setMinSdk(String minSdk) {
        this.minSdk = minSdk;
    }

    public String getTargetSdk() {
        return targetSdk;
    }

    public void setTargetSdk(String targetSdk) {
        this.targetSdk = targetSdk;
    }

    /**
     * Installer package, or the marker "Unable to Verify".
     */
    public String getInstaller() {
        return installer;
    }

    public void setInstaller(String installer) {
        this.installer = installer;
    }

    /**
     * Set to an empty string, not null, when the package declares none.
     */
    public String getFeatures() {
        return features;
    }

    public void setFeatures(String features) {
        this.features = features;
    }

    /**
     * Requested permissions, one per line.
     */
    public String getPermissions() {
        // An empty string, not null, when the package requests no permissions.
        return permissions;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    /**
     * Path of the base APK.
     */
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

    /**
     * Epoch milliseconds.
     */
    public long getFirstInstalled() {
        return firstInstalled;
    }

    public void setFirstInstalled(long firstInstalled) {
        this.firstInstalled = firstInstalled;
    }

    /**
     * Epoch milliseconds.
     */
    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Drawable getDrawableIcon() {
        return drawableIcon;
    }

    public void setDrawableIcon(Drawable drawableIcon) {
        this.drawableIcon = drawableIcon;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Uses the same field order as the Parcel constructor. Null strings are allowed because
        // writeString records null and readString gives it back.
        dest.writeString(appName);
        dest.writeString(packageName);
        dest.writeString(packageType);
        dest.writeString(version);
        dest.writeString(versionCode);
        dest.writeString(minSdk);
        dest.writeString(targetSdk);
        dest.writeString(installer);
        dest.writeString(features);
        dest.writeString(permissions);
        dest.writeString(installPath);
        dest.writeString(dataPath);
        dest.writeString(status);
        // The longs go last, after all thirteen strings.
        dest.writeLong(size);
        dest.writeLong(firstInstalled);
        dest.writeLong(lastUpdated);
    }
}
