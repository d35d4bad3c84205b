/*
 * Keeps one mutable state object per ad unit id, created on first request and shared afterwards.
 * Each object holds the handshake, the do-not-disturb window, stream and in-feed pool settings,
 * and delay settings that are merged in when server ad settings arrive. DelaySettings is immutable
 * and is replaced by running a builder seeded from the current values, with null fields falling
 * back to defaults. Timeout measures elapsed time on the uptime clock and throttles the next
 * request after an impression or click. Static resetHandshake only affects a unit whose object
 * getInstance has already created.
 */
package com.privito.sdk.banner;

import android.os.SystemClock;
import android.text.format.DateUtils;

import com.privito.sdk.consts.BannerType;
import com.privito.sdk.network.response.AdSettingsResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Controls for connecting to the server.
 * Contains a single instance for each ID ad unit.
 * Stores Handshake key. Controls state do not disturb. Stores types of banner.
 */
public class AdUnitStorage {

    /**
     * Immutable millisecond delays for one ad unit; updates replace the whole object through
     * toBuilder.
     */
    static final class DelaySettings {

        /**
         * Uses nullable Longs so that an unset or server-omitted value can be told apart from zero
         * and replaced with a default in build.
         */
        public static class DelaySettingsBuilder {

            private Long impressionMillis;
            private Long clickMillis;
            private Long responseErrorMillis;
            private Long responseEmptyMillis;
            private Long adUnitTtlMillis;

            public DelaySettingsBuilder() {
            }

            /**
             * Seeds the builder from existing settings so a caller can change only some fields.
             */
            public DelaySettingsBuilder(final DelaySettings origin) {
                impressionMillis = origin.impressionMillis;
                clickMillis = origin.clickMillis;
                responseErrorMillis = origin.responseErrorMillis;
                responseEmptyMillis = origin.responseEmptyMillis;
                adUnitTtlMillis = origin.adUnitTtlMillis;
            }

            public DelaySettingsBuilder setImpressionMillis(final Long impressionMillis) {
                this.impressionMillis = impressionMillis;
                return this;
            }

            public DelaySettingsBuilder setClickMillis(final Long clickMillis) {
                this.clickMillis = clickMillis;
                return this;
            }

            public DelaySettingsBuilder setResponseErrorMillis(final Long responseErrorMillis) {
                this.responseErrorMillis = responseErrorMillis;
                return this;
            }

            public DelaySettingsBuilder setResponseEmptyMillis(final Long responseEmptyMillis) {
                this.responseEmptyMillis = responseEmptyMillis;
                return this;
            }

            /**
             * Package-private, so the TTL is set only from server ad settings inside this class.
             */
            DelaySettingsBuilder setAdUnitTtlMillis(final Long adUnitTtlMillis) {
                this.adUnitTtlMillis = adUnitTtlMillis;
                return this;
            }

            /**
             * Fills defaults into its own fields: impression and click delays become 0 (no
             * throttling), the empty and error delays become 30 seconds (30 × 1000 = 30000 ms),
             * and the TTL becomes the banner type's own TTL.
             */
            public DelaySettings build(final BannerType bannerType) {
                if (impressionMillis == null) {
                    impressionMillis = 0L;
                }
                if (clickMillis == null) {
                    clickMillis = 0L;
                }
                if (responseEmptyMillis == null) {
                    responseEmptyMillis = DateUtils.SECOND_IN_MILLIS * 30;
                }
                if (responseErrorMillis == null) {
                    responseErrorMillis = DateUtils.SECOND_IN_MILLIS * 30;
                }
                if (adUnitTtlMillis == null) {
                    adUnitTtlMillis = bannerType.ttlMillis();
                }
                // The constructor takes the empty-response delay before the error delay, and the
                // arguments follow that order.
                return new DelaySettings(impressionMillis, clickMillis, responseEmptyMillis, responseErrorMillis, adUnitTtlMillis);
            }
        }

        final long impressionMillis;
        final long clickMillis;
        final long responseEmptyMillis;
        final long responseErrorMillis;
        final long adUnitTtlMillis;

        private DelaySettings(final long impressionMillis, final long clickMillis, final long responseEmptyMillis,
                              final long responseErrorMillis, final long adUnitTtlMillis) {
            this.impressionMillis = impressionMillis;
            this.clickMillis = clickMillis;
            this.responseEmptyMillis = responseEmptyMillis;
            this.responseErrorMillis = responseErrorMillis;
            this.adUnitTtlMillis = adUnitTtlMillis;
        }


        /**
         * A setter called with null resets that field to its default on build rather than keeping
         * the current value; for example, a server update with clickMillis null turns an existing
         * 5000 ms click delay back into 0.
         */
        DelaySettingsBuilder toBuilder() {
            return new DelaySettingsBuilder(this);
        }
    }

    /**
     * Deadline measured on the uptime clock, which does not advance while the device is in deep
     * sleep.
     */
    static class Timeout {

        private final long expiresAtMillis;

        /**
         * A zero delay stores a deadline of 0, which is always expired, so no throttling applies.
         */
        Timeout(final long delayMillis) {
            this.expiresAtMillis = delayMillis != 0L ?
                    SystemClock.uptimeMillis() + delayMillis : 0L;
        }

        boolean isExpired() {
            // A deadline equal to the current time already counts as expired.
            return expiresAtMillis <= SystemClock.uptimeMillis();
        }

        long getRemainingMillis() {
            // Returns 0 once the deadline has passed instead of a negative number.
            return isExpired() ? 0L : expiresAtMillis - SystemClock.uptimeMillis();
        }
    }

    /**
     * Entries are only added, by getInstance, and stay for the life of the process; the concurrent
     * map lets the static resetHandshake read it without the class lock.
     */
    private static final Map<String, AdUnitStorage> INSTANCES = new ConcurrentHashMap<>();
    private final BannerType bannerType;
    /**
     * Package-private and reassigned as a whole whenever server settings arrive.
     */
    DelaySettings delay;
    private Timeout timeout;

    private Handshake handshake;
    private DoNotDisturb doNotDisturb;
    private StreamAdPositioning streamAdPositioning;
    private InFeedAdPoolSettings inFeedAdPoolSettings;

    /**
     * Starts with default delays until server settings are applied through set.
     */
    private AdUnitStorage(final BannerType bannerType) {
        this.bannerType = bannerType;
        delay = new DelaySettings.DelaySettingsBuilder().build(bannerType);
    }

    /**
     * Creates and stores new {@link AdUnitStorage} instance if not exists
     *
     * @param unitId ID ad unit
     * @return Storage instance for current ID ad unit
     */
    public static synchronized AdUnitStorage getInstance(final String unitId, final BannerType bannerType) {
        // The class lock makes the check and put atomic, so two threads asking for the same id get
        // the same object; the bannerType only counts on the first call for an id.
        AdUnitStorage adUnitStorage = INSTANCES.get(unitId);
        if (adUnitStorage == null) {
            adUnitStorage = new AdUnitStorage(bannerType);
            INSTANCES.put(unitId, adUnitStorage);
        }
        return adUnitStorage;
    }

    /**
     * Calls handshake invalidation
     * @param unitId AdUnit identifier
     */
    public static void resetHandshake(String unitId) {
        // Does nothing for an id that has no object yet.
        final AdUnitStorage adUnitStorage = INSTANCES.get(unitId);
        if (adUnitStorage != null) {
            adUnitStorage.resetHandshake();
        }
    }

    /**
     * The three settings objects are overwritten even when the server sends null for them, which
     * clears any earlier value.
     */
    public void set(final AdSettingsResponse.AdSettings adSettings) {
        doNotDisturb = adSettings.doNotDisturb;
        streamAdPositioning = adSettings.streamAdPositioning;
        inFeedAdPoolSettings = adSettings.inFeedAdPoolSettings;

        if (adSettings.adUnitSettings != null) {
            delay = delay.toBuilder()
                    .setAdUnitTtlMillis(adSettings.adUnitSettings.ttlMillis)
                    .build(bannerType);
        }

        // Applied after the ad unit TTL, so when both are present the in-feed pool TTL wins.
        if (adSettings.inFeedAdPoolSettings != null) {
            delay = delay.toBuilder()
                    .setAdUnitTtlMillis(adSettings.inFeedAdPoolSettings.ttlMillis)
                    .build(bannerType);
        }

        // Every delay field is set from the server, so any field the server leaves null goes back
        // to its default.
        if (adSettings.delaySettings != null) {
            delay = delay.toBuilder()
                    .setClickMillis(adSettings.delaySettings.clickMillis)
                    .setImpressionMillis(adSettings.delaySettings.impressionMillis)
                    .setResponseEmptyMillis(adSettings.delaySettings.responseEmptyMillis)
                    .setResponseErrorMillis(adSettings.delaySettings.responseErrorMillis)
                    .build(bannerType);
        }
    }

    public InFeedAdPoolSettings getInFeedAdPoolSettings() {
        return inFeedAdPoolSettings;
    }

    public void setHandshake(final Handshake handshake) {
        this.handshake = handshake;
    }

    public String getHandshakeKey() {
        // Null when no handshake has been stored yet.
        return handshake == null ? null : handshake.getKey();
    }

    public void resetHandshake() {
        if (handshake != null) {
            handshake.reset();
        }
    }

    public boolean isHandshakeExpired() {
        // With no handshake stored, this reports expired while hasValidHandshake reports false.
        return handshake == null || handshake.isExpired();
    }

    public boolean hasValidHandshake() {
        return handshake != null && handshake.isValid();
    }

    public boolean isDoNotDisturb() {
        // Do-not-disturb applies only while the stored window is active; null means it is off.
        return doNotDisturb != null && doNotDisturb.isActive();
    }

    public void setDoNotDisturbByEmptyResponse() {
        // Replaces any earlier do-not-disturb window with a new one lasting the empty-response
        // delay, 30 seconds by default.
        doNotDisturb = new DoNotDisturb.DoNotDisturbBuilder()
                .setDurationMillis(delay.responseEmptyMillis)
                .build();
    }

    public void setDoNotDisturbByErrorResponse() {
        // Same as the empty case but uses the error delay, so the server can tune the two
        // separately.
        doNotDisturb = new DoNotDisturb.DoNotDisturbBuilder()
                .setDurationMillis(delay.responseErrorMillis)
                .build();
    }

    public StreamAdPositioning getStreamAdPositioning() {
        return streamAdPositioning;
    }

    boolean isTtlExpired(final long timeOfLoadMillis) {
        // For example, with a TTL of 60000 ms, a load at uptime 1000 and a current uptime of
        // 62000, 61000 > 60000, so the TTL has expired; a load time in the future counts as 0
        // elapsed.
        return delay.adUnitTtlMillis < Math.max(0, SystemClock.uptimeMillis() - timeOfLoadMillis);
    }

    boolean isRequestTimeoutElapsed() {
        // No timeout started yet counts as elapsed, so the first request is never throttled.
        return timeout == null || timeout.isExpired();
    }

    /**
     * Returns remaining seconds of request timeout.
     *
     * @return seconds
     */
    long getRequestTimeoutRemainingSeconds() {
        // Integer division drops the fraction, so 2500 ms remaining is reported as 2 seconds.
        return timeout == null ? 0L : timeout.getRemainingMillis() / DateUtils.SECOND_IN_MILLIS;
    }

    void startRequestTimeoutByImpression() {
        // Each call replaces the previous timeout rather than extending it.
        timeout = new Timeout(delay.impressionMillis);
    }

    void startRequestTimeoutByClick() {
        timeout = new Timeout(delay.clickMillis);
    }
}
