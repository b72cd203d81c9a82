package com.zensarix.manager.host;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.pm.ApplicationInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageStatsManager;

import java.io.File;
import java.util.UUID;

/**
 * Stand-in for the device's storage statistics (registered for every run in
 * robolectric.properties): Robolectric answers per package only; this one answers a uid from the
 * files of its packages: the APK, the data folder (which holds the cache, as on Android) and the
 * data folder's cache folder.
 */
@Implements(StorageStatsManager.class)
public class DeviceStorageStats extends ShadowStorageStatsManager {
    @Implementation
    protected StorageStats queryStatsForUid(UUID storageUuid, int uid) {
        StorageStats stats = new StorageStats();
        for (ApplicationInfo ai : RuntimeEnvironment.getApplication().getPackageManager().getInstalledApplications(0)) {
            if (ai.uid != uid) continue;
            stats.codeBytes += new File(ai.sourceDir).length();
            stats.dataBytes += size(new File(ai.dataDir));
            stats.cacheBytes += size(new File(ai.dataDir, "cache"));
        }
        return stats;
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        if (children == null) return file.length();
        long sum = 0;
        for (File child : children) sum += size(child);
        return sum;
    }
}
