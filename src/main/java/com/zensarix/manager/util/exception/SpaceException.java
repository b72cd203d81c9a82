/*
 * Throws this unchecked exception when a requested byte count reaches or exceeds the free space on
 * external storage.
 */
package com.zensarix.manager.util.exception;

import android.os.Environment;

public class SpaceException extends RuntimeException {

    public static void calculateSpace(long size) {
        long storageSize = Environment.getExternalStorageDirectory().getFreeSpace();
        if (size >= storageSize) throw new SpaceException();
    }
}
