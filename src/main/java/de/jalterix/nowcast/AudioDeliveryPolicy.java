package de.jalterix.nowcast;

/** Keeps the decision for audible delivery in one place. */
public final class AudioDeliveryPolicy {
    private AudioDeliveryPolicy() {}

    /** Audio is only allowed when every condition of the request is met. */
    public static boolean allowed(
            boolean userEnabled,
            int level,
            int delivery,
            int source,
            int mobileCityCount,
            boolean severLimitRequested
    ) {
        // Every argument must pass; level below 3, any other delivery or source code, or zero
        // mobile cities all deny audio.
        return userEnabled
                && severLimitRequested
                && level >= 3 && delivery == 1 && source == 2
                && mobileCityCount > 0;
    }
}
