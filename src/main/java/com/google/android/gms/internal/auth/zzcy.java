/*
 * Defines a flag whose stored value is a Base64 string; zza decodes it and hands the bytes to
 * zzhr.zzk, turning any decoding or parsing failure into a logged error and a null value.
 */
package com.google.android.gms.internal.auth;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;

final class zzcy extends zzdc {
    zzcy(zzcz phenotypeFlagFactory, String name, Object defaultValue, boolean useInMainProcess, zzhu converter, byte[] debugOverride) {
        super(phenotypeFlagFactory, "getTokenRefactor__blocked_packages", defaultValue, true, null);
    }

    @Override
    final Object zza(Object obj) {
        try {
            // Flag 3 combines Base64.NO_PADDING and Base64.NO_WRAP. Bad Base64 raises
            // IllegalArgumentException, which the catch below handles.
            return zzhr.zzk(Base64.decode((String) obj, 3));
        } catch (IOException | IllegalArgumentException e) {
            Log.e("PhenotypeFlag", "Invalid byte[] value for " + super.zzc() + ": " + ((String) obj));
            return null;
        }
    }
}
