package androidx.constraintlayout.core.parser;

import com.dalsaro.api.UpdateServerFlags;

/** The app's own small string and error-report helpers (not part of the constraintlayout library). */
public final class TextHelper {
    private TextHelper() {
    }

    public static String concat(String a, String b, String c, String d, String e) {
        return a + b + c + d + e;
    }

    public static String concatNumbers(String a, int b, String c, int d) {
        return a + b + c + d;
    }

    /** Sends the message prefix followed by the exception to the server log. */
    public static void reportException(Exception e, StringBuilder message, UpdateServerFlags flags) {
        flags.prepareApiRequest(message.append(e).toString());
    }
}
