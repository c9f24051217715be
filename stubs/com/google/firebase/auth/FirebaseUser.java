// Stand-in for Firebase Auth's FirebaseUser (not served here): a signed-in account, named by the token it signed in with.
package com.google.firebase.auth;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

public class FirebaseUser {
    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    /**
     * A JWT's claims give the email and subject; a token that is itself an email address names that
     * account. The uid is a fixed function of the subject (or email), so one account always gets one uid.
     */
    static FirebaseUser fromToken(String token) {
        String email = null;
        String subject = token;
        try {
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
            email = claims.optString("email", null);
            subject = claims.optString("sub", email == null ? token : email);
        } catch (Exception notJwt) {
            if (token.contains("@")) email = subject = token.trim().toLowerCase();
        }
        String uid = UUID.nameUUIDFromBytes(("google:" + subject).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        return new FirebaseUser(uid.substring(0, 28), email);
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }
}
