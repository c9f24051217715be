/*
 * Converts a Base64 string into a parsed value for a flag. Text that cannot be decoded or parsed
 * is logged and yields null.
 */
package com.google.android.gms.internal.auth;

import android.support.v4.media.MessageBuilder;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;

final class zzcy extends zzdc {
    final zzhy zza;

    public zzcy(zzcz source, String str, Object obj, boolean z, zzhy converter) {
        // The str argument is ignored, and a fixed flag name is always passed to the superclass.
        super(source, "getTokenRefactor__blocked_packages", obj, true, null);
        zza = converter;
    }

    @Override
    public final Object zza(Object obj) {
        try {
            if (false) {
                throw (IOException) null;
            }
            // The decoded bytes go to zzhs.zzp. Malformed Base64 raises IllegalArgumentException,
            // which the catch below turns into null.
            return zzhs.zzp(Base64.decode((String) obj, 3));
        } catch (IOException | IllegalArgumentException e) {
            Log.e("PhenotypeFlag", MessageBuilder.builderOf("Invalid byte[] value for ", this.zzc, ": ").append((String) obj).toString());
            return null;
        }
    }
}
