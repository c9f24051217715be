package com.dalsaro.subscription;

import java.util.HashSet;
import java.util.Set;

/**
 * The cached Play entitlement as it stood when a purchase query began, plus what the INAPP and
 * SUBS queries then reported.
 */
public final class EntitlementSnapshot {
    /** A Play absence must be seen again after this long before the cache is cleared. */
    private static final long ABSENCE_CONFIRMATION_MILLIS = 24L * 60L * 60L * 1000L;
    private final String token;
    private final String sku;
    private final long purchaseTime;
    private final String source;
    private final long revision;
    private final Set<String> purchasedTokens = new HashSet<>();
    private boolean inappDone, inappSucceeded, subsDone, subsSucceeded;

    public EntitlementSnapshot(String token, String sku, long purchaseTime, String source, long revision) {
        this.token = token == null ? "" : token;
        this.sku = sku == null ? "" : sku;
        this.purchaseTime = purchaseTime;
        this.source = source == null ? "" : source;
        this.revision = revision;
    }

    public static boolean absenceConfirmationElapsed(long firstAbsenceAt, long now) {
        return now - firstAbsenceAt >= ABSENCE_CONFIRMATION_MILLIS;
    }

    public void observe(String purchaseToken, boolean purchased) {
        if (purchased) purchasedTokens.add(purchaseToken);
    }

    public void queryFinished(boolean inapp, boolean success) {
        if (inapp) {
            inappDone = true;
            inappSucceeded = success;
        } else {
            subsDone = true;
            subsSucceeded = success;
        }
    }

    public boolean queriesSucceeded() {
        return inappDone && inappSucceeded && subsDone && subsSucceeded;
    }

    /**
     * True only when both queries succeeded on a validated network, the cached entitlement came
     * from Play, nothing changed since the snapshot, and Play did not report its token purchased.
     */
    public boolean isCompletePlayAbsence(String currentToken, String currentSku, long currentPurchaseTime,
                                         String currentSource, long currentRevision, boolean validatedNetwork) {
        return queriesSucceeded() && validatedNetwork && "play".equals(source) && !token.isEmpty()
                && token.equals(currentToken) && sku.equals(currentSku)
                && purchaseTime == currentPurchaseTime && source.equals(currentSource)
                && revision == currentRevision && !purchasedTokens.contains(token);
    }
}
