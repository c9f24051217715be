// Stand-in for Firebase Auth's GoogleAuthProvider (not served here): makes a credential from a Google ID token.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        if (idToken == null || idToken.isEmpty()) throw new IllegalArgumentException("Must specify an idToken");
        return new AuthCredential(idToken);
    }
}
