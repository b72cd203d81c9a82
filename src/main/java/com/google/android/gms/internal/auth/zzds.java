/*
 * Holds three public mutable fields; the constructor only rejects a null map.
 */
package com.google.android.gms.internal.auth;

import java.util.Objects;

final class zzds {
    public int zza;
    public long zzb;
    public Object zzc;

    zzds(zzek map) {
        Objects.requireNonNull(map);
    }
}
