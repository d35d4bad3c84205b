/*
 * Keeps one shared pool of loaded native ads for each ad unit id and hands them out in rotation to
 * the adapters using that id. Loads run in batches: performLoadAd, posted to a Handler, requests
 * new NativeAds only when none are in flight, sized by free capacity or by how many entries are
 * shown or expired, and capped by a thread count. Each ad's load results come back to this object,
 * which moves ready ads into entries, evicting a shown or expired one, notifies availability
 * listeners once minCount is reached, and fans every event out to weakly held callbacks. It also
 * limits how many unshown entries carry video, through the phased-load callbacks. Shared state is
 * guarded by synchronizing on the instance.
 */
package com.privito.sdk.banner;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.util.Printer;

import com.privito.sdk.listeners.AdCallback;
import com.privito.sdk.listeners.AdEventCallback;
import com.privito.sdk.mediation.PhasedLoadable;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.utils.ThreadCountUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@Keep
class StreamAdSource implements AdCallback, PhasedLoadable.Listener {
    /**
     * Holds one source per ad unit id. It is read and written only inside the synchronized static
     * methods, so the class lock guards it.
     */
    private static final HashMap<String, StreamAdSource> INSTANCES = new HashMap<>();
    private static final EntryComparator COMPARATOR = new EntryComparator();

    private final Handler handler;
    private final String adUnitId;
    /**
     * Holds ads that have been requested but have not yet loaded or failed; a new batch starts
     * only when this is empty.
     */
    private final Deque<NativeAd> loadingNativeAds;
    private final Runnable loadAdRunnable;
    private final EventCallbackList adEventCallbacks = new EventCallbackList();
    private final LinkedList<WeakReference<AdsAvailableListener>> listenerRefs = new LinkedList<>();
    /**
     * Holds ready ads in rotation order: dequeueAd takes from the front and puts the entry back at
     * the end.
     */
    List<Entry> entries;
    WeakReference<Context> weakContext;
    Settings settings;
    /**
     * Caps how many loads one batch may start. It is recomputed from the context and maxCount in
     * setContext and setSettings.
     */
    private int threadCount;

    /**
     * Sizes the entries list for maxCount at the start; maxCount does not cap it.
     */
    StreamAdSource(String adUnitId, Settings settings, Deque<NativeAd> loadingNativeAds, Handler handler) {
        this.handler = handler;
        this.adUnitId = adUnitId;
        this.entries = new ArrayList<>(settings.capacity.maxCount);
        this.settings = settings;
        this.loadingNativeAds = loadingNativeAds;
        this.loadAdRunnable = new Runnable() {
            @Override
            public void run() {
                performLoadAd();
            }
        };
    }

    private StreamAdSource(String adUnitId) {
        // Uses the default settings and an empty ArrayDeque. new Handler() binds to the Looper of
        // the calling thread, so loads are posted to the thread that first asked for this ad unit.
        this(adUnitId, new Settings.SettingsBuilder().build(), new ArrayDeque<NativeAd>(), new Handler());
    }

    /**
     * Creates the source on first use. Every call swaps in the caller's context and recomputes the
     * thread count, so the most recent caller's context is the one used.
     */
    synchronized static StreamAdSource getInstance(Context context, String adUnitId) {
        StreamAdSource streamAdSource = INSTANCES.get(adUnitId);
        if (streamAdSource == null) {
            streamAdSource = new StreamAdSource(adUnitId);
            INSTANCES.put(adUnitId, streamAdSource);
        }
        streamAdSource.setContext(context);
        return streamAdSource;
    }

    @Keep
    synchronized static StreamAdSource removeInstance(String adUnitId) {
        return INSTANCES.remove(adUnitId);
    }

    /**
     * Acts only on ads this source is still loading, matched by id. A ready ad becomes a new
     * entry. First, the comparator's largest entry is evicted, but only if it is shown or expired,
     * whatever the current count. For example, with entries A (shown) and B (unshown), A is
     * removed and the new ad is added. An ad that is not ready is destroyed instead.
     */
    @Override
    public synchronized void onAdLoaded(Object adObject) {
        if (adObject instanceof NativeAd) {
            final NativeAd loadedNativeAd = (NativeAd) adObject;
            final NativeAd loadingNativeAd = findLoadingAd(loadedNativeAd);
            if (loadingNativeAd != null) {
                if (loadingNativeAd.isReady()) {
                    if (!entries.isEmpty()) {
                        Entry removalCandidate = Collections.max(entries, COMPARATOR);
                        if (removalCandidate.impressionRecorded || removalCandidate.isExpired()) {
                            entries.remove(removalCandidate);
                        }
                    }
                    entries.add(new Entry(loadingNativeAd, settings.ttlMillis));
                } else {
                    loadingNativeAd.onActivityDestroyed();
                }
                // Removes the ad from the in-flight set before posting another load, because
                // performLoadAd starts a new batch only when no ad is in flight.
                loadingNativeAds.remove(loadingNativeAd);
                tryLoadAd();

                // Fires on every load that leaves at least minCount entries, not only the first
                // one to cross the threshold.
                if (entries.size() >= settings.capacity.minCount) {
                    notifyAdsAvailable();
                }
                adEventCallbacks.onAdLoaded();
            }
        }
    }

    /**
     * Destroys and drops the matching in-flight ad and reports the failure. No new load is posted
     * from here.
     */
    @Override
    public synchronized void onAdFailed(Object adObject, ResponseStatus responseStatus) {
        if (adObject instanceof NativeAd) {
            final NativeAd failedNativeAd = (NativeAd) adObject;
            final NativeAd loadingNativeAd = findLoadingAd(failedNativeAd);
            if (loadingNativeAd != null) {
                loadingNativeAd.onActivityDestroyed();
                loadingNativeAds.remove(loadingNativeAd);
                adEventCallbacks.onAdFailed(responseStatus);
            }
        }
    }

    /**
     * Marks the matching entry as shown and posts a load so a replacement can be fetched; the
     * opened event is forwarded even when no entry matches.
     */
    @Override
    public synchronized void onAdOpened(Object adObject) {
        if (adObject instanceof NativeAd) {
            final NativeAd openNativeAd = (NativeAd) adObject;
            for (Entry entry : entries) {
                if (openNativeAd.id.equals(entry.nativeAd.id)) {
                    entry.impressionRecorded = true;
                    tryLoadAd();
                    break;
                }
            }
            adEventCallbacks.onAdOpened();
        }
    }

    /**
     * A click on an entry not yet marked shown first goes through onAdOpened, which marks it and
     * fires the opened event, and then the clicked event fires.
     */
    @Override
    public synchronized void onAdClicked(Object adObject) {
        if (adObject instanceof NativeAd) {
            final NativeAd clickNativeAd = (NativeAd) adObject;
            for (Entry entry : entries) {
                if (clickNativeAd.id.equals(entry.nativeAd.id) && !entry.impressionRecorded) {
                    onAdOpened(adObject);
                    break;
                }
            }
            adEventCallbacks.onAdClicked();
        }
    }

    @Override
    public synchronized void onAdClosed(Object adObject) {
        if (adObject instanceof NativeAd) {
            adEventCallbacks.onAdClosed();
        }
    }

    @Override
    public synchronized void onAdCompleted(Object adObject) {
        if (adObject instanceof NativeAd) {
            adEventCallbacks.onAdCompleted();
        }
    }

    /**
     * Holds the context weakly, so the shared static source does not keep it alive.
     */
    void setContext(Context context) {
        weakContext = new WeakReference<>(context);
        threadCount = ThreadCountUtils.calculateThreadCount(context, settings.capacity.maxCount);
    }

    /**
     * Clears the context reference and calls clear on each entry's ad; the entries stay in the
     * list.
     */
    void clear() {
        if (weakContext != null) {
            weakContext.clear();
        }
        for (Entry entry : entries) {
            entry.nativeAd.clear();
        }
    }

    /**
     * Both listeners are kept only weakly, so the caller must keep its own references or they stop
     * receiving events.
     */
    synchronized void loadAd(AdEventCallback eventCallback, AdsAvailableListener adsAvailableListener) {
        listenerRefs.add(new WeakReference<>(adsAvailableListener));
        adEventCallbacks.addListener(eventCallback);
        tryLoadAd();
    }

    /**
     * Null arguments fall back to the defaults: a 30 minute TTL and a capacity of 1, 3 and 2.
     * Existing entries keep the expiry they were given when they were added.
     */
    synchronized void setSettings(Long ttlMillis, InFeedCapacity capacity) {
        settings = new Settings.SettingsBuilder()
                .setTtlMillis(ttlMillis)
                .setCapacity(capacity)
                .build();
        Context context = weakContext == null ? null : weakContext.get();
        if (context != null) {
            threadCount = ThreadCountUtils.calculateThreadCount(context, settings.capacity.maxCount);
        }
    }

    /**
     * Posts a refill, then rotates the list. For example, entries [A, B, C] return A, become [B,
     * C, A], and A's hit count goes up by 1. Returns null when the list is empty.
     */
    synchronized NativeAd dequeueAd() {
        tryLoadAd();
        NativeAd nativeAd = null;
        if (!entries.isEmpty()) {
            Entry entry = entries.remove(0);
            if (entry != null) {
                entry.hitCount += 1;
                entries.add(entry);
                nativeAd = entry.nativeAd;
            }
        }

        return nativeAd;
    }

    private void tryLoadAd() {
        // Posting defers the work, so performLoadAd runs later on the Handler's thread under this
        // object's lock instead of inside the caller's own callback.
        handler.post(loadAdRunnable);
    }

    /**
     * Does nothing without a live context or while any load is in flight. The batch size is
     * maxCount minus the number of entries, or, when the list is full, the number of shown or
     * expired entries. That number is then capped by the thread count. For example, maxCount 3
     * with three entries, one of them shown, and threadCount 2 loads 1 ad.
     */
    synchronized private void performLoadAd() {
        Context context = weakContext == null ? null : weakContext.get();

        if (context != null && loadingNativeAds.isEmpty()) {
            int quantityToLoad = settings.capacity.maxCount - entries.size();
            if (quantityToLoad <= 0) {
                int replaceableItems = 0;
                for (Entry entry : entries) {
                    if (entry.impressionRecorded || entry.isExpired()) {
                        replaceableItems++;
                    }
                }
                quantityToLoad = replaceableItems;
            }
            // Because the in-flight set was checked empty above, this equals threadCount.
            int availableThreads = threadCount - loadingNativeAds.size();
            if (quantityToLoad > availableThreads) {
                quantityToLoad = availableThreads;
            }
            if (quantityToLoad > 0) {
                for (int i = 0; i < quantityToLoad; i++) {
                    final NativeAd nativeAd = new NativeAd(
                            context.getApplicationContext(), adUnitId,
                            null, this, this, null
                    );
                    // requestAd is called only when the deque accepted the new ad.
                    if (loadingNativeAds.add(nativeAd)) {
                        nativeAd.requestAd();
                    }
                }
            }
        }
    }

    /**
     * Matches by ad id rather than by object identity.
     */
    synchronized boolean hasAd(NativeAd nativeAd) {
        for (Entry entry : entries) {
            if (nativeAd.id.equals(entry.nativeAd.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the instance held in the in-flight set whose id matches the one given, or null.
     * Callers use the returned instance, not the object passed in.
     */
    private NativeAd findLoadingAd(@NonNull NativeAd nativeAd) {
        for (NativeAd ad : loadingNativeAds) {
            if (nativeAd.id.equals(ad.id)) {
                return ad;
            }
        }
        return null;
    }

    private synchronized void notifyAdsAvailable() {
        for (WeakReference<AdsAvailableListener> listenerRef : listenerRefs) {
            AdsAvailableListener listener = listenerRef.get();
            if (listener != null) {
                listener.onAdsAvailable();
            }
        }
    }

    /**
     * Prints the in-flight ads and then the entries, each nested one level deeper.
     */
    void dump(Printer printer, String indent) {
        printer.println(
                indent + "StreamAdSource (adUnitId:" + adUnitId + ") {"
                        + Integer.toHexString(System.identityHashCode(this)) + "}"
        );

        printer.println(indent + "  loadingNativeAds:");
        for (NativeAd nativeAd : loadingNativeAds) {
            nativeAd.dumpState(printer, indent + "    ");
        }

        printer.println(indent + "  entries:");
        for (Entry entry : entries) {
            entry.nativeAd.dumpState(printer, indent + "    ");
        }
    }

    /**
     * When video is not allowed, the load finishes at once. Otherwise, if fewer other unshown
     * entries hold video than maxVideoCount, the video check runs and its answer comes to
     * onVideoChecked; if not, video is switched off and the load finishes.
     */
    @Override
    synchronized public void onResourcesLoaded(PhasedLoadable loadable) {
        if (!loadable.isVideoAllowed()) {
            loadable.completeLoading();
        } else if (getAvailableVideosCount(loadable) < settings.capacity.maxVideoCount) {
            loadable.checkVideoAvailable(this);
        } else {
            loadable.setVideoAvailable(false);
            loadable.completeLoading();
        }
    }

    @Override
    synchronized public void onVideoChecked(boolean available, PhasedLoadable loadable) {
        // Recounts when the answer arrives, so entries added while the check ran still count
        // toward the maxVideoCount limit.
        loadable.setVideoAvailable(available && getAvailableVideosCount(loadable) < settings.capacity.maxVideoCount);
        loadable.completeLoading();
    }

    /**
     * Counts unshown entries whose mediation adapter is a PhasedLoadable with video available,
     * leaving out the loadable that is asking.
     */
    synchronized private int getAvailableVideosCount(PhasedLoadable phasedLoadable) {
        int videosCounter = 0;
        for (Entry entry : entries) {
            if (!entry.impressionRecorded && entry.nativeAd.mediationAdapter instanceof PhasedLoadable) {
                PhasedLoadable loadable = (PhasedLoadable) entry.nativeAd.mediationAdapter;
                if (loadable != phasedLoadable && loadable.isVideoAvailable()) {
                    videosCounter++;
                }
            }
        }
        return videosCounter;
    }

    interface AdsAvailableListener {
        void onAdsAvailable();
    }

    /**
     * Immutable; setSettings replaces the whole object, never a field of it.
     */
    static final class Settings {
        final Capacity capacity;
        final long ttlMillis;

        private Settings(Capacity capacity, long ttlMillis) {
            this.capacity = capacity;
            this.ttlMillis = ttlMillis;
        }

        static final class Capacity {
            final int minCount;
            final int maxCount;
            final int maxVideoCount;

            private Capacity(int minCount, int maxCount, int maxVideoCount) {
                this.minCount = minCount;
                this.maxCount = maxCount;
                this.maxVideoCount = maxVideoCount;
            }

            static class CapacityBuilder {
                private Integer min;
                private Integer max;
                private Integer maxVideo;

                CapacityBuilder() {
                }

                CapacityBuilder(InFeedCapacity capacity) {
                    min = capacity.minCount;
                    max = capacity.maxCount;
                    maxVideo = capacity.maxVideoCount;
                }

                /**
                 * Any bound left unset defaults here: min 1, max 3, maxVideo 2.
                 */
                public Capacity build() {
                    if (min == null) {
                        min = 1;
                    }
                    if (max == null) {
                        max = 3;
                    }
                    if (maxVideo == null) {
                        maxVideo = 2;
                    }
                    return new Capacity(min, max, maxVideo);
                }
            }
        }

        static class SettingsBuilder {
            private Capacity.CapacityBuilder capacityBuilder;
            private Long ttlMillis;

            SettingsBuilder setCapacity(InFeedCapacity capacity) {
                // Passing null resets the capacity to the defaults instead of leaving the previous
                // value.
                capacityBuilder = capacity == null ? null : new Capacity.CapacityBuilder(capacity);
                return this;
            }

            SettingsBuilder setTtlMillis(Long ttlMillis) {
                this.ttlMillis = ttlMillis;
                return this;
            }

            public Settings build() {
                if (capacityBuilder == null) {
                    capacityBuilder = new Capacity.CapacityBuilder();
                }
                if (ttlMillis == null) {
                    ttlMillis = TimeUnit.MINUTES.toMillis(30L);
                }
                return new Settings(capacityBuilder.build(), ttlMillis);
            }
        }
    }

    // Shown entries compare greatest, then expired ones, then those with the most hits.
    static class EntryComparator implements Comparator<Entry> {
        @Override
        public int compare(Entry lhs, Entry rhs) {
            return compareEntries(lhs, rhs);
        }

        /**
         * For example, two entries that are both unshown and unexpired, with hit counts 2 and 5,
         * compare as -1, so Collections.max in onAdLoaded picks the one with 5 hits. Equal hit
         * counts return 0.
         */
        public int compareEntries(Entry lhs, Entry rhs) {
            if (lhs.impressionRecorded && !rhs.impressionRecorded) {
                return 1;
            } else if (!lhs.impressionRecorded && rhs.impressionRecorded) {
                return -1;
            } else if (lhs.isExpired() && !rhs.isExpired()) {
                return 1;
            } else if (!lhs.isExpired() && rhs.isExpired()) {
                return -1;
            }
            if (lhs.hitCount < rhs.hitCount) {
                return -1;
            } else if (lhs.hitCount > rhs.hitCount) {
                return 1;
            }
            return 0;
        }
    }

    static class Entry {
        final NativeAd nativeAd;
        boolean impressionRecorded;
        int hitCount;
        long expiresAt;

        Entry(NativeAd nativeAd, long ttlMillis) {
            this(nativeAd, false, 0, ttlMillis);
        }

        Entry(NativeAd nativeAd, boolean impressionRecorded, int hitCount, long ttlMillis) {
            this.nativeAd = nativeAd;
            this.impressionRecorded = impressionRecorded;
            this.hitCount = hitCount;
            // Expiry is measured on SystemClock.uptimeMillis, which does not advance while the
            // device is in deep sleep.
            this.expiresAt = SystemClock.uptimeMillis() + ttlMillis;
        }

        boolean isExpired() {
            return expiresAt <= SystemClock.uptimeMillis();
        }
    }

    /**
     * Forwards each event to every registered callback still reachable, skipping references that
     * have been cleared. Each method holds the list's lock while it calls the callbacks.
     */
    private static class EventCallbackList implements AdEventCallback {
        private final LinkedList<WeakReference<AdEventCallback>> listeners;

        private EventCallbackList() {
            listeners = new LinkedList<>();
        }

        private synchronized void addListener(AdEventCallback listener) {
            listeners.add(new WeakReference<>(listener));
        }

        @Override
        public synchronized void onAdLoaded() {
            for (WeakReference<AdEventCallback> listenerRef : listeners) {
                AdEventCallback listener = listenerRef.get();
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        }

        @Override
        public synchronized void onAdFailed(ResponseStatus responseStatus) {
            for (WeakReference<AdEventCallback> listenerRef : listeners) {
                AdEventCallback listener = listenerRef.get();
                if (listener != null) {
                    listener.onAdFailed(responseStatus);
                }
            }
        }

        @Override
        public synchronized void onAdOpened() {
            for (WeakReference<AdEventCallback> listenerRef : listeners) {
                AdEventCallback listener = listenerRef.get();
                if (listener != null) {
                    listener.onAdOpened();
                }
            }
        }

        @Override
        public synchronized void onAdClicked() {
            for (WeakReference<AdEventCallback> listenerRef : listeners) {
                AdEventCallback listener = listenerRef.get();
                if (listener != null) {
                    listener.onAdClicked();
                }
            }
        }

        @Override
        public synchronized void onAdClosed() {
            for (WeakReference<AdEventCallback> listenerRef : listeners) {
                AdEventCallback listener = listenerRef.get();
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        }

        @Override
        public synchronized void onAdCompleted() {
            for (WeakReference<AdEventCallback> listenerRef : listeners) {
                AdEventCallback listener = listenerRef.get();
                if (listener != null) {
                    listener.onAdCompleted();
                }
            }
        }
    }
}
