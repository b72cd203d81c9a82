/*
 * Implements Closeable, but close and finalize both throw NullPointerException through throw null.
 */
package com.google.android.gms.internal.stats;

import java.io.Closeable;

class zza implements Closeable {
    @Override
    public void close() {
        throw null;
    }

    @Override
    public void finalize() {
        throw null;
    }
}
