package com.dalsaro.firebase;

/** Types shared by the sync screens. */
public final class FirestoreSyncManager {
    private FirestoreSyncManager() {
    }

    /** A family member whose sharing Private Mode turned off. */
    public static final class MemberInfo {
        final String email;

        MemberInfo(String email) {
            this.email = email;
        }
    }
}
