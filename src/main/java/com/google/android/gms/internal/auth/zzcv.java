/*
 * Converts a raw string value into a Long for a flag. Unparsable text is logged under the
 * "PhenotypeFlag" tag and becomes null.
 */
package com.google.android.gms.internal.auth;

import android.support.v4.media.MessageBuilder;
import android.util.Log;

import javax.annotation.Nullable;

final class zzcv extends zzdc {
    public zzcv(zzcz source, String str, Long l, boolean z) {
        // The incoming boolean is ignored, and true is always passed to the superclass.
        super(source, str, l, true, null);
    }

    @Override
    @Nullable
    public final Object zza(Object obj) {
        try {
            // A null or non-numeric string throws NumberFormatException, which is handled below by
            // returning null.
            return Long.valueOf(Long.parseLong((String) obj));
        } catch (NumberFormatException e) {
            Log.e("PhenotypeFlag", MessageBuilder.builderOf("Invalid long value for ", this.zzc, ": ").append((String) obj).toString());
            return null;
        }
    }
}
