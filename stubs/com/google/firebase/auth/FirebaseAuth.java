// Stand-in for Firebase Auth (not served here): signs in the account a credential names and keeps it as the current user.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final java.util.Map<String, FirebaseAuth> BY_APP = new java.util.HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    /** Each app signs in on its own. */
    public static synchronized FirebaseAuth getInstance(com.google.firebase.FirebaseApp app) {
        return BY_APP.computeIfAbsent(app.getName(), name -> new FirebaseAuth());
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user = FirebaseUser.fromToken(credential.idToken);
        synchronized (this) {
            currentUser = user;
        }
        return Tasks.forResult(new AuthResult() {});
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
