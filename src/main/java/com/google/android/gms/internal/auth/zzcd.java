/*
 * Value holder pairing a Context with an optional zzdj. It implements equality, hashing and a
 * labeled string form, so two instances with equal parts are interchangeable as keys.
 */
package com.google.android.gms.internal.auth;

import android.content.Context;

import androidx.constraintlayout.core.parser.TextHelper;

import javax.annotation.Nullable;

final class zzcd extends zzda {
    private final Context zza;
    private final zzdj zzb;

    @Override
    public final boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        // Compares through the zzda accessors, so any zzda with an equal context and an equal or
        // both-null zzdj counts as equal.
        if (object instanceof zzda) {
            zzda other = (zzda) object;
            if (this.zza.equals(other.zza()) && (this.zzb == null ? other.zzb() == null : this.zzb.equals(other.zzb()))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Mixes both fields with the multiplier 1000003. A null zzdj contributes 0, which keeps
        // the hash consistent with equals.
        return ((this.zza.hashCode() ^ 1000003) * 1000003) ^ (this.zzb == null ? 0 : this.zzb.hashCode());
    }

    @Override
    public final String toString() {
        return TextHelper.concat("FlagsContext{context=", this.zza.toString(), ", hermeticFileOverrides=", String.valueOf(this.zzb), "}");
    }

    public zzcd(Context context, @Nullable zzdj fileOverrides) {
        this.zza = context;
        this.zzb = fileOverrides;
    }

    @Override
    public final Context zza() {
        return this.zza;
    }

    @Override
    @Nullable
    public final zzdj zzb() {
        return this.zzb;
    }
}
