package com.dalsaro.subscription;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Which purchase tokens are being processed or were acknowledged in this process. */
public final class PurchaseProcessingPolicy {
    private final Set<String> inFlight = new HashSet<>();
    private final Set<String> acknowledged = new HashSet<>();

    /** False for a pending purchase, an empty token, or a token already being processed. */
    public boolean begin(String token, boolean purchased) {
        return purchased && token != null && !token.isEmpty() && inFlight.add(token);
    }

    public void finish(String token) {
        inFlight.remove(token);
    }

    public void acknowledged(String token) {
        acknowledged.add(token);
    }

    public boolean needsAcknowledgement(String token, boolean alreadyAcknowledged) {
        return !alreadyAcknowledged && !acknowledged.contains(token);
    }

    /**
     * A new purchase replaces the stored entitlement unless that one is active and either a
     * lifetime plan (and the new one is not) or newer than the new purchase.
     */
    public static boolean shouldReplace(String currentSku, long currentTime, boolean currentSubscribed,
                                        String newSku, long newTime) {
        if (!currentSubscribed || currentSku == null || currentSku.isEmpty()) return true;
        boolean currentLifetime = isLifetime(currentSku);
        if (currentLifetime != isLifetime(newSku)) return !currentLifetime;
        return newTime >= currentTime;
    }

    private static boolean isLifetime(String sku) {
        return sku != null && sku.toLowerCase(Locale.US).contains("lifetime");
    }
}
