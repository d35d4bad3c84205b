/*
 * Wraps an existing list adapter and mixes native ad views into it at positions chosen by a
 * PlacementController, which also answers every count, position and item question about the
 * combined list. Ads come from a StreamAdSource shared by all adapters with the same ad unit id,
 * and per-unit settings (TTL and capacity) are fetched through a Loader in loadAd and then pushed
 * into the controller. Bound ad views are registered with a VisibilityTracker, whose reports are
 * turned into a visible position range for the controller. When the controller's placements
 * change, observers registered here are notified. The host must forward activity pause, resume and
 * destroy calls.
 */
package com.privito.sdk.banner;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.privito.sdk.consts.BannerType;
import com.privito.sdk.listeners.AdEventCallback;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.mediation.StandaloneVisibilityChecker;
import com.privito.sdk.mediation.VisibilityOptions;
import com.privito.sdk.mediation.VisibilityTracker;
import com.privito.sdk.network.Loader;
import com.privito.sdk.network.ServerException;
import com.privito.sdk.network.SettingsLoadable;

import java.io.IOException;
import java.util.List;
import java.util.WeakHashMap;

public class StreamAdAdapter extends PlacedAdapter implements Loader.Callback {
    /**
     * These options and the checker are static, so every adapter instance registers every bound
     * view with the same pair.
     */
    private static final VisibilityOptions visibilityOptions = new VisibilityOptions(1);
    private static final StandaloneVisibilityChecker visibilityChecker = new StandaloneVisibilityChecker();

    private final Context context;
    private final PlacementController placementController;
    private final VisibilityTracker visibilityTracker;
    private final NativeAdView.Builder adViewBuilder;
    private final NativeAdView.Attributes adViewAttributes;
    /**
     * Each bound view is mapped to the position it was last bound at, and onVisibleViewsChanged
     * reads this map. Weak keys let views the list drops fall out of the map without explicit
     * removal.
     */
    private final WeakHashMap<View, Integer> viewPositions;
    private final BannerConfig bannerConfig;
    private final Loader.Loadable loadable;
    private final AdEventCallback eventCallback;
    /**
     * Holds the observers added through registerPlacedDataSetObserver, and is fired whenever the
     * controller reports changed placements.
     */
    private final DataSetObservable dataSetObservable = new DataSetObservable();
    /**
     * Created lazily by getLoader and released and set to null in onActivityDestroyed, so a later
     * loadAd builds a new Loader.
     */
    private Loader loader;

    /**
     * Takes the tracker and controller as parameters; the other constructor builds real ones. Both
     * listeners are attached before initialize() runs.
     */
    @SuppressWarnings("WeakerAccess")
    StreamAdAdapter(
            Context context, BaseAdapter originalAdapter, String adUnitId,
            @NonNull NativeAdView.Builder adViewBuilder, NativeAdView.Attributes adViewAttributes,
            VisibilityTracker visibilityTracker, PlacementController placementController, AdEventCallback eventCallback
    ) {
        super(originalAdapter);
        this.context = context;
        this.adViewBuilder = adViewBuilder;
        this.adViewAttributes = adViewAttributes;
        this.eventCallback = eventCallback;
        this.visibilityTracker = visibilityTracker;
        this.placementController = placementController;

        viewPositions = new WeakHashMap<>();
        bannerConfig = new BannerConfig(adUnitId, BannerType.NATIVE);
        // This one loadable is reused for every loadAd call, so onLoadCompleted always gets back
        // this SettingsLoadable.
        loadable = new SettingsLoadable(context, bannerConfig);

        // Only the visible list is used; views reported as invisible are ignored.
        visibilityTracker.setListener(new VisibilityTracker.Listener() {
            @Override
            public void onVisibilityChanged(@NonNull List<View> visibleViews, @NonNull List<View> invisibleViews) {
                StreamAdAdapter.this.onVisibleViewsChanged(visibleViews);
            }
        });

        placementController.setPlacementListener(new PlacementController.PlacementListener() {
            @Override
            public void onPlacementsChanged() {
                StreamAdAdapter.this.dataSetObservable.notifyChanged();
            }
        });

        initialize();
        Logger.info("Created " + bannerConfig.getType() + " adapter: \n" +
                "with id: " + placementController.id + "\n" +
                "with adUnit id: " + bannerConfig.getAdUnitId() + "\n" +
                "with size: " + bannerConfig.getSize()
        );
    }

    /**
     * The controller is fed by StreamAdSource.getInstance, so two adapters with the same ad unit
     * id draw from one shared ad pool.
     */
    @SuppressWarnings("WeakerAccess")
    protected StreamAdAdapter(
            Context context, BaseAdapter originalAdapter, String adUnitId,
            @NonNull NativeAdView.Builder adViewBuilder, NativeAdView.Attributes adViewAttributes, AdEventCallback eventCallback
    ) {
        this(
                context, originalAdapter, adUnitId, adViewBuilder, adViewAttributes,
                VisibilityTracker.build(context),
                new PlacementController(
                        StreamAdSource.getInstance(context, adUnitId),
                        eventCallback
                ), eventCallback
        );
    }

    /**
     * Works depth first over the container and all of its descendants, clearing each view's click
     * listener and clickable flag. Children are visited from the last index down.
     */
    private static void disableClicks(@NonNull ViewGroup container) {
        disableClick(container);

        for (int i = container.getChildCount() - 1; i >= 0; --i) {
            View view = container.getChildAt(i);
            if (view instanceof ViewGroup) {
                disableClicks((ViewGroup) view);
            } else if (view != null) {
                disableClick(view);
            }
        }
    }

    private static void disableClick(@NonNull View view) {
        view.setOnClickListener(null);
        view.setClickable(false);
    }

    /**
     * Forwards the pause to the controller; nothing else pauses here.
     */
    public void onActivityPaused() {
        placementController.pause();
    }

    public void onActivityResumed() {
        placementController.resume();
    }

    /**
     * Releases the loader if one exists, then destroys the tracker and the controller.
     */
    @SuppressWarnings("unused")
    public void onActivityDestroyed() {
        if (loader != null) {
            loader.release();
            loader = null;
        }
        visibilityTracker.destroy();
        placementController.destroy();
    }

    /**
     * Starts the settings request. The result arrives at onLoadCompleted or onLoadError on this
     * object.
     */
    public void loadAd() {
        getLoader().startLoading(loadable, this);
    }

    @Override
    public void onLoadCompleted(Loader.Loadable loadable) {
        // This cast holds because loadAd only ever passes the SettingsLoadable field.
        SettingsLoadable streamAdSettingsLoadable = (SettingsLoadable) loadable;
        placementController.setTtlMillis(streamAdSettingsLoadable.getTtlMillis());
        placementController.setCapacity(streamAdSettingsLoadable.getCapacity());
        // Both setters run before applySettings, so the controller applies the TTL and the
        // capacity together.
        placementController.applySettings();
    }

    /**
     * A canceled load is ignored: nothing is applied and no callback fires.
     */
    @Override
    public void onLoadCanceled(Loader.Loadable loadable) {
    }

    @Override
    public void onLoadError(Loader.Loadable loadable, IOException exception) {
        // ServerException is logged by message alone; any other IOException is logged with its
        // stack trace. The failure is passed on only if a callback was given.
        if (exception instanceof ServerException) {
            Logger.error(exception.getMessage());
        } else {
            Logger.error(exception.getMessage(), exception);
        }
        if (eventCallback != null) {
            eventCallback.onAdFailed(ResponseStatus.ERROR);
        }
    }

    @NonNull
    private Loader getLoader() {
        if (loader == null) {
            loader = new Loader("Privito_StreamAdAdapter_Loader");
        }
        return loader;
    }

    @Override
    public void registerPlacedDataSetObserver(DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
    }

    @Override
    public void setOriginalCount(int count) {
        placementController.setOriginalCount(count);
    }

    @Override
    public int getAdjustedCount() {
        return placementController.getAdjustedCount();
    }

    @Override
    public int getOriginalPosition(int position) {
        return placementController.getOriginalPosition(position);
    }

    @Override
    public boolean isPlacedPosition(int position) {
        return placementController.isPlacedPosition(position);
    }

    @Override
    public Object getPlacedItem(int position) {
        return placementController.getAd(position);
    }

    @Override
    public long getPlacedItemId(int position) {
        Object obj = getPlacedItem(position);
        // Returns the negated identity hash of the ad object, which stays the same for as long as
        // that object is the placed item, and 0 when no ad is at the position.
        return obj == null ? 0L : (-System.identityHashCode(obj));
    }

    /**
     * Returns null when no ad is placed at the position. If the recycled view is a NativeAdView
     * already showing this ad's id, it is returned untouched. Otherwise a recycled NativeAdView
     * has its click state cleared and is reused, or a new view is built with the optional
     * attributes. The ad is then rendered into the view and its id is stamped on it.
     */
    @Override
    public View getPlacedView(int position, View view, ViewGroup adViewParent) {
        NativeAd nativeAd = placementController.getAd(position);
        if (nativeAd == null) {
            return null;
        }

        NativeAdView nativeAdView = null;

        if (view instanceof NativeAdView) {
            nativeAdView = (NativeAdView) view;
            if (nativeAd.id.equals(nativeAdView.adId)) {
                return nativeAdView;
            }
        }

        if (nativeAdView == null) {
            nativeAdView = adViewBuilder.createAdView(context, adViewParent);
            if (adViewAttributes != null) {
                // Attributes are set only on newly built views; a reused view keeps the ones it
                // was built with.
                nativeAdView.setAttributes(adViewAttributes);
            }
        } else {
            // Clears the click handlers left by the ad last rendered into this view before the new
            // ad renders into it.
            disableClicks(nativeAdView);
        }

        nativeAd.renderAdView(nativeAdView);
        // Stamping the id lets the next call for the same ad return early without rendering again.
        nativeAdView.adId = nativeAd.id;

        return nativeAdView;
    }

    @Override
    public void onBindView(@NonNull View view, int position) {
        // Every bind overwrites the view's stored position and registers the view with the tracker
        // again.
        viewPositions.put(view, position);
        visibilityTracker.addView(view, visibilityChecker, visibilityOptions);
    }

    @Override
    public boolean isViewInstantiated(View view) {
        return view instanceof NativeAdView;
    }

    @Override
    public int getPlacedItemViewType(int position) {
        NativeAd nativeAd = placementController.getAd(position);
        // The type is adapterUniqueId - 1, or -1 when no ad is placed. BaseAdapter needs view
        // types in the range from 0 to the type count minus 1, and that count is 8 here.
        return nativeAd == null ? -1 : (nativeAd.adapterUniqueId - 1);
    }

    @Override
    public int getPlacedViewTypeCount() {
        return 8;
    }

    /**
     * Finds the smallest and largest stored position among the visible views and passes an
     * end-exclusive range. For example, visible views at positions 4, 5 and 7 give
     * setVisibleRange(4, 8). Views with no stored position are skipped, so if none are known the
     * call is setVisibleRange(Integer.MAX_VALUE, 1).
     */
    private void onVisibleViewsChanged(@NonNull List<View> visibleViews) {
        int firstVisiblePosition = Integer.MAX_VALUE;
        int lastVisiblePosition = 0;

        for (View view : visibleViews) {
            Integer position = viewPositions.get(view);
            if (position != null) {
                firstVisiblePosition = Math.min(position, firstVisiblePosition);
                lastVisiblePosition = Math.max(position, lastVisiblePosition);
            }
        }

        placementController.setVisibleRange(firstVisiblePosition, lastVisiblePosition + 1);
    }

    @SuppressWarnings("unused")
    public void dump() {
        dumpInternal(new LogPrinter(), "  ");
    }

    @SuppressWarnings({"SameParameterValue", "WeakerAccess"})
    private void dumpInternal(@NonNull android.util.Printer printer, @NonNull String indent) {
        printer.println(indent + this + " @ " + SystemClock.uptimeMillis());
        visibilityTracker.dump(printer, indent + "  ");
        placementController.dump(printer, indent + "  ");
    }

    private static class LogPrinter implements android.util.Printer {
        @Override
        public void println(String x) {
            Log.d("Dump", x);
        }
    }

    /**
     * Collects the constructor arguments. The attributes and the event callback are optional; the
     * adapter, the ad unit id and the view builder are required.
     */
    public static class Builder {
        private BaseAdapter adapter;
        private String adUnitId;
        private NativeAdView.Builder adViewBuilder;
        private NativeAdView.Attributes adViewAttributes;
        private AdEventCallback eventCallback;

        public Builder setAdapter(@NonNull BaseAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        public Builder setAdUnitId(@NonNull String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public Builder setViewBuilder(@NonNull NativeAdView.Builder adViewBuilder) {
            this.adViewBuilder = adViewBuilder;
            return this;
        }

        /**
         * Sets the builder and the attributes together, overwriting any earlier attributes even
         * when passed null.
         */
        public Builder setAdViewBuilder(@NonNull NativeAdView.Builder adViewBuilder, NativeAdView.Attributes adViewAttributes) {
            this.adViewBuilder = adViewBuilder;
            this.adViewAttributes = adViewAttributes;
            return this;
        }

        public Builder setAdViewAttributes(NativeAdView.Attributes adViewAttributes) {
            this.adViewAttributes = adViewAttributes;
            return this;
        }

        public Builder setEventCallback(AdEventCallback eventCallback) {
            this.eventCallback = eventCallback;
            return this;
        }

        @NonNull
        public StreamAdAdapter build(Context context) {
            // The checks run in order, and the first missing value throws IllegalArgumentException
            // naming it. An empty ad unit id counts as missing.
            if (adapter == null) {
                throw new IllegalArgumentException("adapter");
            } else if (TextUtils.isEmpty(adUnitId)) {
                throw new IllegalArgumentException("adUnitId");
            } else if (adViewBuilder == null) {
                throw new IllegalArgumentException("adViewBuilder");
            } else {
                return new StreamAdAdapter(context, adapter, adUnitId, adViewBuilder, adViewAttributes, eventCallback);
            }
        }
    }
}
