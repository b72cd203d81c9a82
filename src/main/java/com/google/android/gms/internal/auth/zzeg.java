/*
 * Tracks a byte limit over a buffered range. zza installs a new limit in zze, folds zzd back into
 * zzc, then clamps zzc to the limit, keeping any excess in zzd, and returns the previous limit so
 * callers can restore it.
 */
package com.google.android.gms.internal.auth;

final class zzeg extends zzei {
    private int zzd;
    private int zze = Integer.MAX_VALUE;
    private int zzc = 0;

    zzeg(byte[] buffer, int off, int len, boolean alwaysCopy, zzef unused) {
        super(null);
    }

    public final int zza(int byteLimit) throws zzfa {
        int oldLimit = this.zze;
        this.zze = byteLimit;
        int extra = this.zzc + this.zzd;
        this.zzc = extra;
        // Example: zzc=10, zzd=0, byteLimit=8 gives extra=10, so zzd=2 and zzc=8; a later limit of
        // 20 refolds to 10.
        if (extra > this.zze) {
            this.zzd = extra - this.zze;
            this.zzc = extra - this.zzd;
        } else {
            this.zzd = 0;
        }
        return oldLimit;
    }
}
