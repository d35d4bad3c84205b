/*
 * Wraps one native ad unit: it follows the host activity's resume state, keeps the NativeAdView to
 * render into, builds a native mediation adapter for each mediation command the base class hands
 * it, and renders a ready ad through that adapter. The adapter depends on the command type.
 * Client-ad commands go through the network's MediationConfig from the registry, show commands use
 * NativeShowAdapter, and server commands use NativeServerAdapter. Each adapter receives the
 * videoAllowed flag recorded from the last successful response. The nested Builder assembles an ad
 * from an ad unit ID, a view or view builder, view attributes and an event callback.
 */
package com.privito.sdk.banner;

import android.content.Context;
import android.text.TextUtils;
import android.util.Printer;
import android.view.View;
import android.view.ViewGroup;

import com.privito.sdk.adapter.NativeServerAdapter;
import com.privito.sdk.adapter.NativeShowAdapter;
import com.privito.sdk.consts.BannerType;
import com.privito.sdk.device.DeviceLocation;
import com.privito.sdk.listeners.AdCallback;
import com.privito.sdk.listeners.AdEventCallback;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.AdRequestData;
import com.privito.sdk.mediation.Dumpable;
import com.privito.sdk.mediation.ImpressionOptions;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationAdapterRegistry;
import com.privito.sdk.mediation.MediationConfig;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NativeMediationAdapter;
import com.privito.sdk.mediation.PhasedLoadable;
import com.privito.sdk.mediation.StandaloneVisibilityChecker;
import com.privito.sdk.mediation.VisibilityChecker;
import com.privito.sdk.network.response.AdResponse;
import com.privito.sdk.user.UserDataStorage;

public class NativeAd extends BaseAd {
    /**
     * Copied from the last successful ad response and passed into every adapter this class builds;
     * it keeps its default of false until a response arrives.
     */
    public boolean videoAllowed;

    /**
     * Stays null when the four-argument constructor is used. Only show and server adapters receive
     * it.
     */
    private final PhasedLoadable.Listener phasedListener;
    /**
     * Used by showAd and by the single-argument renderAdView when the caller supplies no checker
     * of its own.
     */
    private final StandaloneVisibilityChecker visibilityChecker;
    private final Context context;
    /**
     * Starts false and is true only between onActivityResumed and onActivityPaused, so the host
     * must report a resume before showAd or the no-argument renderAdView will render anything.
     */
    private boolean resumed;
    /**
     * Set to null on destroy or clear, after which showAd and the no-argument renderAdView only
     * log.
     */
    private NativeAdView adView;
    /**
     * Unique ID of the current native adapter, copied by NativeAdListener when a command starts.
     */
    int adapterUniqueId;

    public NativeAd(Context context, String adUnitId, NativeAdView adView, AdEventCallback adEventCallback) {
        // Builds the ad with no AdCallback and no phased listener.
        this(context, adUnitId, adView, null, null, adEventCallback);
    }

    public NativeAd(Context context, String adUnitId, NativeAdView adView, AdCallback adCallback, PhasedLoadable.Listener phasedListener, AdEventCallback adEventCallback) {
        super(context, new BannerConfig(adUnitId, BannerType.NATIVE), adCallback, adEventCallback);
        this.context = context;
        this.adView = adView;
        this.visibilityChecker = new StandaloneVisibilityChecker();
        this.phasedListener = phasedListener;
    }

    @Override
    public void onActivityResumed() {
        // The flag is raised before the base class handles the resume and lowered only after it
        // handles the pause, so it reads true during both base calls.
        resumed = true;
        super.onActivityResumed();
    }

    @Override
    public void onActivityPaused() {
        super.onActivityPaused();
        resumed = false;
    }

    @Override
    public void onActivityDestroyed() {
        super.onActivityDestroyed();
        adView = null;
    }

    @Override
    public void clear() {
        super.clear();
        adView = null;
    }

    @Override
    public void showAd() {
        // All three checks must pass. A view whose visibility is INVISIBLE or GONE counts as not
        // visible.
        if (resumed && adView != null && adView.getVisibility() == View.VISIBLE) {
            renderAdView(adView, visibilityChecker);
        } else {
            Logger.info("Can't show ad ID: " + bannerConfig.getAdUnitId() + ". Cause it's not visible.");
            if (!resumed) {
                Logger.info("Please check that onActivityResumed() is called before showAd()");
            }
        }
    }

    public void renderAdView(NativeAdView nativeAdView, VisibilityChecker visibilityChecker) {
        // Needs both base-class readiness and a non-null adapter. Otherwise it logs the current
        // state and renders nothing.
        if (isReady() && mediationAdapter != null) {
            mediationAdapter.renderAdView(nativeAdView, visibilityChecker, ImpressionOptions.getImpressionOptions());
        } else {
            Logger.info("Can't show ad ID: " + bannerConfig.getAdUnitId() + ". Cause it's not ready. State is " + state);
        }
    }

    public void renderAdView(NativeAdView nativeAdView) {
        renderAdView(nativeAdView, visibilityChecker);
    }

    /**
     * Unlike showAd, this skips the view's own visibility check. It returns the stored view even
     * when the ad was not ready and renderAdView only logged, and returns null when paused or when
     * no view is held.
     */
    public NativeAdView renderAdView() {
        NativeAdView adView;
        if (resumed && this.adView != null) {
            renderAdView(this.adView);
            adView = this.adView;
        } else {
            Logger.info("Can't show ad ID: " + bannerConfig.getAdUnitId() + ". Cause it's not visible.");
            if (!resumed) {
                Logger.info("Please check that onActivityResumed() is called before showAd()");
            }
            adView = null;
        }
        return adView;
    }

    @Override
    public void loadMediationSuccess(AdResponse response) {
        // Stored before delegating, so the flag already reflects this response while the base
        // class handles it.
        videoAllowed = response.isVideoAllowed();
        super.loadMediationSuccess(response);
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    protected MediationAdapter createAdapter(MediationCommand mediationCommand) throws InvalidConfigurationException {
        return createNativeAdapter(mediationCommand);
    }

    protected NativeMediationAdapter createNativeAdapter(MediationCommand mediationCommand) throws InvalidConfigurationException {
        NativeMediationAdapter adapter;
        // A fresh listener is created for each command and tied to it.
        MediationListener native_listener = new NativeAdListener(mediationCommand);
        if (mediationCommand.getCommandType() == CommandType.GET_CLIENT_AD) {
            GetClientAdCommand clientCommand = (GetClientAdCommand) mediationCommand;
            String adNetwork = clientCommand.getNetworkId();
            // Request data combines the stored user profile, this banner's size, the device
            // location looked up with the application context, and the server parameters carried
            // by the command.
            AdRequestData adRequestData = new AdRequestData.Builder()
                .setUserProfile(UserDataStorage.getInstance().getUserData())
                .setBannerSize(bannerConfig.getSize())
                .setLocation(DeviceLocation.getLocation(context.getApplicationContext()))
                .setServerParameters(clientCommand.getServerParameters())
                .build();
            MediationConfig mediationConfig = MediationAdapterRegistry.getMediationConfig(adNetwork);
            // The network ID from the command selects the MediationConfig, and that config builds
            // the adapter.
            adapter = mediationConfig.buildNativeAdAdapter(context, adNetwork, adRequestData, videoAllowed, native_listener, MediationLogger.LOGGER);
        } else if (mediationCommand.getCommandType() == CommandType.SHOW_AD) {
            ShowAdCommand showAdCommand = (ShowAdCommand) mediationCommand;
            adapter = new NativeShowAdapter(context, showAdCommand.getNativeAdData(), videoAllowed, phasedListener, native_listener, MediationLogger.LOGGER);
        } else if (mediationCommand.getCommandType() == CommandType.GET_SERVER_AD) {
            GetServerAdCommand serverCommand = (GetServerAdCommand) mediationCommand;
            adapter = new NativeServerAdapter(context, serverCommand, bannerConfig, videoAllowed, phasedListener, native_listener, MediationLogger.LOGGER);
        } else {
            // Any other command type is rejected, with the type named in the message.
            throw new InvalidConfigurationException(String.format("CommandType <%s> for [NativeAd] not supported", mediationCommand.getCommandType()));
        }

        return adapter;
    }

    /**
     * Prints one line made of the prefix, toString() and the identity hash in hex; for example, a
     * hash of 255 appears as {ff}. If the adapter is Dumpable, its dump follows, indented two
     * spaces further.
     */
    void dumpState(Printer p, String prefix) {
        p.println(
            prefix + "NativeAd " +
            "(" + toString() + ")" +
            " {" + Integer.toHexString(System.identityHashCode(this)) + "}"
        );

        if (mediationAdapter instanceof Dumpable) {
            ((Dumpable) mediationAdapter).dump(p, prefix + "  ");
        }
    }

    @Override
    public String toString() {
        // Produces the form "id:<id>, state:<state>".
        return "id" +
            ":" + id +
            ", " +
            "state" +
            ":" + state;
    }

    /**
     * Adds one step to the base listener: it records the adapter's unique ID when a command
     * starts.
     */
    class NativeAdListener extends MediationListener {
        NativeAdListener(MediationCommand mediationCommand) {
            super(mediationCommand);
        }

        @Override
        public void onCommandStarted(MediationCommand command) {
            super.onCommandStarted(command);
            // The instanceof test also skips the copy when no adapter is set.
            if (mediationAdapter instanceof NativeMediationAdapter) {
                adapterUniqueId = ((NativeMediationAdapter) mediationAdapter).getUniqueId();
            }
        }
    }

    public static class Builder {
        private String adUnitId;
        private NativeAdView adView;
        private AdEventCallback callback;
        private NativeAdView.Builder adViewBuilder;
        NativeAdView.Attributes attributes;

        public Builder() {
        }

        /**
         * Copies the ad unit ID, view and event callback from an existing ad, but not its
         * AdCallback or phased listener.
         */
        public Builder(NativeAd nativeAd) {
            adUnitId = nativeAd.bannerConfig.getAdUnitId();
            adView = nativeAd.adView;
            callback = nativeAd.adEventCallback;
        }

        public Builder setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public Builder setAdView(NativeAdView adView) {
            // Wraps the view in a builder that always returns it. This replaces any view builder
            // set earlier, and in build it overrides the view copied from an existing ad.
            this.adViewBuilder = new FixedNativeAdViewBuilder(adView);
            return this;
        }

        public Builder setAdViewBuilder(NativeAdView.Builder builder) {
            this.adViewBuilder = builder;
            return this;
        }

        public Builder setAdViewBuilder(NativeAdView.Builder builder, NativeAdView.Attributes attributes) {
            this.adViewBuilder = builder;
            this.attributes = attributes;
            return this;
        }

        public Builder setAdViewAttributes(NativeAdView.Attributes attributes) {
            if (attributes != null) {
                // A null argument is ignored and the earlier attributes are kept, whereas the
                // two-argument setAdViewBuilder overwrites them even with null.
                this.attributes = attributes;
            }
            return this;
        }

        public Builder setCallback(AdEventCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Throws IllegalArgumentException for a null or empty ad unit ID. Attributes are applied
         * only when a view exists. The result uses the four-argument constructor, so it carries no
         * AdCallback or phased listener.
         */
        public NativeAd build(Context context) {
            if (TextUtils.isEmpty(adUnitId)) {
                throw new IllegalArgumentException("adUnitId");
            }
            if (adViewBuilder != null) {
                // The view builder is called with a null parent.
                adView = adViewBuilder.createAdView(context, null);
            }
            if (adView != null && attributes != null) {
                adView.setAttributes(attributes);
            }
            return new NativeAd(context, adUnitId, adView, callback);
        }
    }

    /**
     * Returns the same fixed view on every call and ignores the context and parent it is given.
     */
    private static class FixedNativeAdViewBuilder implements NativeAdView.Builder {
        private final NativeAdView adView;

        FixedNativeAdViewBuilder(NativeAdView adView) {
            this.adView = adView;
        }

        @Override
        public NativeAdView createAdView(Context context, ViewGroup parentView) {
            return adView;
        }
    }
}
