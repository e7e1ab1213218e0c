package dev.dev7.lib.v2ray.interfaces;

public interface TrafficListener {
    /**
     * An implementation whose onTrafficChanged calls onTrafficChangedEx must also override
     * onTrafficChangedEx, or the two defaults recurse endlessly.
     */
    void onTrafficChanged(long up, long down, long upTotal, long downTotal);

    /** Extended variant with direct (bypass) traffic. Overridden in NotificationService. */
    default void onTrafficChangedEx(long upVpn, long downVpn,
        long upDirect, long downDirect,
        long upTotal, long downTotal) {
        // Default: delegate to the four-argument variant, dropping direct traffic
        onTrafficChanged(upVpn, downVpn, upTotal, downTotal);
    }
}
