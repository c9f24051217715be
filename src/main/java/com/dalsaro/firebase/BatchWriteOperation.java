/*
 * Adds a single delete to a Firestore WriteBatch. The kind given at construction decides whether
 * the document comes from a query result or from a plain DocumentReference.
 */
package com.dalsaro.firebase;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.WriteBatch;

public final class BatchWriteOperation implements AndroidMonthlySummaryService.BatchOperation {
    public final Object payload;
    public final int kind;

    @Override
    public final void apply(WriteBatch writeBatch) {
        switch (this.kind) {
            case 0: {
                writeBatch.delete(((QueryDocumentSnapshot)this.payload).getReference());
                return;
            }
        }
        // Every kind except 0 falls through to here, so payload must be a DocumentReference or the
        // cast throws ClassCastException.
        writeBatch.delete((DocumentReference)this.payload);
    }

    public BatchWriteOperation(Object object, int n) {
        this.kind = n;
        this.payload = object;
    }
}
