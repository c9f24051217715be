/*
 * One object that acts either as a window insets listener for AddExpenseActivity or as a critical
 * section for the datatransport Uploader, depending on which interface it is called through. Each
 * role casts the owner and argument fields differently, so an instance built for one role fails
 * with a ClassCastException if used in the other.
 */
package com.dalsaro.activities;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public final class UploaderCriticalSection implements OnApplyWindowInsetsListener, SynchronizationGuard.CriticalSection {
    public final Object argument;
    public final Object owner;
    public final int type;

    public UploaderCriticalSection(Object obj, Object obj2, int i) {
        this.owner = obj;
        this.argument = obj2;
        this.type = i;
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        // Here type is passed to the margin helper as an int argument rather than choosing a
        // branch.
        return AddExpenseActivity.applyInsetsToMargins((AddExpenseActivity) this.owner, (ViewGroup.MarginLayoutParams) this.argument, this.type, view, windowInsetsCompat);
    }

    @Override // com.google.android.datatransport.runtime.synchronization.SynchronizationGuard.CriticalSection
    public Object execute() {
        // Runs under the SynchronizationGuard; the Uploader's result becomes the section's return
        // value, and type is forwarded as its int argument.
        return ((Uploader) this.owner).logAndUpdateState((TransportContext) this.argument, this.type);
    }
}
