/*
 * Converts a raw string value into a Double for a flag. Text that fails to parse is logged under
 * "PhenotypeFlag" and becomes null.
 */
package com.google.android.gms.internal.auth;

import android.support.v4.media.MessageBuilder;
import android.util.Log;

import javax.annotation.Nullable;

final class zzcx extends zzdc {
    public zzcx(zzcz source, String str, Double d, boolean z) {
        // As in the other converters, the last constructor argument is ignored and true is passed
        // to the superclass.
        super(source, str, d, true, null);
    }

    @Override
    @Nullable
    public final Object zza(Object obj) {
        try {
            return Double.valueOf(Double.parseDouble((String) obj));
        } catch (NumberFormatException e) {
            Log.e("PhenotypeFlag", MessageBuilder.builderOf("Invalid double value for ", this.zzc, ": ").append((String) obj).toString());
            return null;
        }
    }
}
