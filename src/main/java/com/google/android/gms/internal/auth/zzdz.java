/*
 * Byte sequence over a supplied array limited to a given length. zza reads with bounds checking,
 * zzb reads without it, and zzc and zzd return 0 and the stored length.
 */
package com.google.android.gms.internal.auth;

import android.support.v4.media.MessageBuilder;
import androidx.constraintlayout.core.parser.TextHelper;

final class zzdz extends zzec {
    private final int zzc;

    public zzdz(byte[] bytes, int i, int length) {
        super(bytes);
        // Validation happens before the length is stored.
        zzef.zzi(0, length, bytes.length);
        this.zzc = length;
    }

    @Override
    public final byte zza(int i) {
        int length = this.zzc;
        // negative when i is below zero or not below the length
        if ((length - (i + 1) | i) < 0) {
            if (i < 0) {
                throw new ArrayIndexOutOfBoundsException(MessageBuilder.withNumber(i, "Index < 0: "));
            }
            throw new ArrayIndexOutOfBoundsException(TextHelper.concatNumbers("Index > length: ", i, ", ", length));
        }
        return this.zza[0 + i];
    }

    @Override
    public final byte zzb(int i) {
        // Unlike zza, no bounds check is done here, so callers must pass an index already known to
        // be in range.
        return this.zza[i];
    }

    @Override
    public final int zzc() {
        return 0;
    }

    @Override
    public final int zzd() {
        return this.zzc;
    }
}
