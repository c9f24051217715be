package androidx.constraintlayout.core.parser;

import com.dalsaro.api.UpdateServerFlags;

/** The app's own small error-report helper (not part of the constraintlayout library). */
public final class TextHelper {
    private TextHelper() {
    }

    /** Sends the message prefix followed by the exception to the server log. */
    public static void reportException(Exception e, StringBuilder message, UpdateServerFlags flags) {
        flags.prepareApiRequest(message.append(e).toString());
    }
}
