// Stand-in for Firebase Auth's AuthCredential (not served here): the proof of identity a sign-in presents.
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
