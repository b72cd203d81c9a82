package com.zensarix.manager.host;

import android.app.ActivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the device's memory figures (registered for every run in robolectric.properties):
 * Robolectric's ActivityManager holds none; this one gives this machine's total and available
 * memory from /proc/meminfo, where Android's come from too.
 */
@Implements(ActivityManager.class)
public class DeviceActivityManager extends ShadowActivityManager {
    @Implementation
    protected void getMemoryInfo(ActivityManager.MemoryInfo out) {
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
                String[] f = line.split("\\s+");
                if (f[0].equals("MemTotal:")) out.totalMem = Long.parseLong(f[1]) * 1024;
                if (f[0].equals("MemAvailable:")) out.availMem = Long.parseLong(f[1]) * 1024;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
