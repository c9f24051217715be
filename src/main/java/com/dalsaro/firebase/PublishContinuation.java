/*
 * Chains one step of the monthly-summary publish flow onto a Task. then hands the finished task,
 * together with the values captured at construction, to one of two AndroidMonthlySummaryService
 * steps. Each constructor fixes variant. target and preparation hold different types per variant,
 * and then casts them back to match.
 */
package com.dalsaro.firebase;

import android.content.Context;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;

public final class PublishContinuation implements Continuation {
    public final AndroidMonthlySummaryService.FirebaseSession session;
    public final Object target;
    public final String label;
    public final Object preparation;
    public final boolean enabled;
    public final int variant;

    @Override
    public final Object then(Task task) {
        switch (this.variant) {
            case 0: {
                // Variant 0 comes from the DocumentReference constructor: target is the document,
                // and preparation is a PublishPreparation used for the retry after an owner
                // change.
                return AndroidMonthlySummaryService.retryAfterOwnerChange(this.session, (DocumentReference)this.target, this.label, (AndroidMonthlySummaryService.PublishPreparation)this.preparation, this.enabled, task);
            }
        }
        // Variant 1 comes from the Context constructor: target is a Context and preparation is a
        // String. The call passes enabled and label first, which differs from the constructor's
        // parameter order.
        return AndroidMonthlySummaryService.prepareAfterVerify(this.enabled, this.label, (Context)this.target, (String)this.preparation, this.session, task);
    }

    public PublishContinuation(boolean bl, String string, Context context, String string2, AndroidMonthlySummaryService.FirebaseSession firebaseSession) {
        this.variant = 1;
        this.enabled = bl;
        this.label = string;
        this.target = context;
        this.preparation = string2;
        this.session = firebaseSession;
    }

    public PublishContinuation(AndroidMonthlySummaryService.FirebaseSession firebaseSession, DocumentReference documentReference, String string, AndroidMonthlySummaryService.PublishPreparation publishPreparation, boolean bl) {
        this.variant = 0;
        this.session = firebaseSession;
        this.target = documentReference;
        this.label = string;
        this.preparation = publishPreparation;
        this.enabled = bl;
    }
}
