/*
 * Converts a raw string into a Boolean for a flag by matching it against two patterns held in
 * zzcb. Text matching neither is logged and becomes null.
 */
package com.google.android.gms.internal.auth;

import android.support.v4.media.MessageBuilder;
import android.util.Log;

import javax.annotation.Nullable;

final class zzcw extends zzdc {
    public zzcw(zzcz source, String str, Boolean bool, boolean z) {
        super(source, str, bool, true, null);
    }

    @Override
    @Nullable
    public final Object zza(Object obj) {
        // The zzc pattern is checked first, so text matching both patterns yields TRUE.
        if (zzcb.zzc.matcher((CharSequence) obj).matches()) {
            return Boolean.TRUE;
        }
        if (zzcb.zzd.matcher((CharSequence) obj).matches()) {
            return Boolean.FALSE;
        }
        Log.e("PhenotypeFlag", MessageBuilder.builderOf("Invalid boolean value for ", this.zzc, ": ").append((String) obj).toString());
        return null;
    }
}
