package com.dalsaro.subscription;

import java.util.Locale;

/** Reads an entitlement command flag of the flags response. */
public final class BackendGrantPolicy {
    private BackendGrantPolicy() {
    }

    /**
     * TRUE for true, 1, "1", "true" or "yes"; FALSE for false, 0, "0", "false" or "no"; null when
     * the flag is absent or holds anything else, which the caller takes as no command.
     */
    public static Boolean flag(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            return number == 1 ? Boolean.TRUE : number == 0 ? Boolean.FALSE : null;
        }
        if (!(value instanceof String)) return null;
        String text = ((String) value).trim().toLowerCase(Locale.US);
        if (text.equals("1") || text.equals("true") || text.equals("yes")) return Boolean.TRUE;
        if (text.equals("0") || text.equals("false") || text.equals("no")) return Boolean.FALSE;
        return null;
    }
}
