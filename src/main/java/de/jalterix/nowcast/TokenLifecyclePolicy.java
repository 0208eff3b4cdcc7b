package de.jalterix.nowcast;

/** Decides when a persisted per-device credential can be sent or must be replaced. */
public final class TokenLifecyclePolicy {
    public enum Action { REGISTER, USE, ROTATE, REAUTHORIZE }

    private TokenLifecyclePolicy() {}

    public static Action decide(
            long now,
            boolean hasToken,
            boolean hasEndpoint,
            long expiresAt,
            long rotateAt,
            boolean replacementDue,
            boolean appUpdated
    ) {
        // A token without an endpoint, or the reverse, is inconsistent and forces reauthorisation,
        // as do a pending replacement or an app update.
        if (replacementDue || appUpdated || hasToken != hasEndpoint) return Action.REAUTHORIZE;
        if (!hasEndpoint) return Action.REGISTER;
        // An unknown expiry is renewed rather than trusted.
        if (expiresAt <= 0) return Action.ROTATE;
        if (expiresAt <= now) return Action.REAUTHORIZE;
        // A rotate time of zero or already passed means rotate now.
        if (rotateAt > 0 && rotateAt > now) return Action.USE;
        return Action.ROTATE;
    }

    /** Keep renewal inside the last 10 percent, but no earlier than one week before expiry. */
    public static long rotationDueAt(long now, long expiresAt) {
        if (expiresAt <= now) throw new IllegalArgumentException("Token already expired");
        long remaining = expiresAt - now;
        long maximumEarly = 7L * 24 * 60 * 60 * 1_000;
        // Example: 30 days left gives 3 days early; 100 days left is capped at 7 days early.
        return expiresAt - Math.min(maximumEarly, remaining / 10);
    }
}
