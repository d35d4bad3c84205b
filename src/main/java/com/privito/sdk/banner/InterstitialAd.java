/*
 * Loads and shows a full-screen ad for an Activity. The three load entry points set two flags
 * (show on load, and show after the server's delay) that MediationListener reads when a mediation
 * command succeeds, to show now, show after a delay, or not show. createFullscreenAdapter builds
 * the adapter that matches the command type: a client-side mediation adapter, a show adapter, or a
 * server adapter. A Handler on the main looper is created on first use, and pausing the activity
 * removes any delayed show that has not yet run.
 */
package com.privito.sdk.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.privito.sdk.adapters.FullscreenServerAdapter;
import com.privito.sdk.adapters.FullscreenShowAdapter;
import com.privito.sdk.consts.BannerType;
import com.privito.sdk.device.DeviceLocation;
import com.privito.sdk.listeners.AdEventCallback;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.AdRequestData;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.FullscreenMediationAdapter;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationAdapterRegistry;
import com.privito.sdk.mediation.MediationConfig;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.network.response.AdResponse;
import com.privito.sdk.user.UserDataStorage;

import java.util.List;

/**
 * This view is designed to show banners in full screen mode. Use with {@link Activity}
 *
 * @see Activity
 */
public class InterstitialAd extends BaseAd {

    private final Activity activity;

    private boolean adLoaded;
    private boolean shouldShowOnLoad;
    private boolean showAfterDelay;
    private Handler handler;
    private int delaySeconds;
    /**
     * Checks adLoaded when it runs, not when it was posted, so a load that fails or is cancelled
     * before the delay ends prevents the show.
     */
    private final Runnable showAdRunnable = new Runnable() {
        @Override
        public void run() {
            if (adLoaded) {
                mainThreadHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                showAd();
                            }
                        }
                );
                // Removes any other queued copies of this runnable so the ad is shown once per
                // posting.
                if (handler != null) {
                    handler.removeCallbacks(this);
                }
            }
        }
    };

    @Override
    protected MediationAdapter createMediationAdapter(final MediationCommand mediationCommand) throws InvalidConfigurationException {
        return createFullscreenAdapter(mediationCommand);
    }

    /**
     * Constructor
     *
     * @param activity   {@link Activity}
     * @param unitId     PrivitoAds ID ad unit
     * @param adCallback Classes to monitor ad{@link AdEventCallback}
     */
    public InterstitialAd(final Activity activity, final String unitId, final AdEventCallback adCallback) {
        super(activity, new BannerConfig(unitId, BannerType.FULLSCREEN), adCallback);
        this.activity = activity;
    }

    /**
     * Constructor
     *
     * @param activity {@link Activity}
     * @param unitId   PrivitoAds ID ad unit
     */
    public InterstitialAd(final Activity activity, final String unitId) {
        this(activity, unitId, null);
    }

    ///////////////////////////////////////////////////////
    // LifeCycle
    ///////////////////////////////////////////////////////

    @Override
    public void onActivityPaused() {
        super.onActivityPaused();
        // Only the delayed show is cancelled; an ad waiting for its delay will not appear by
        // itself after a pause.
        if (handler != null) {
            handler.removeCallbacks(showAdRunnable);
        }
    }

    @Override
    public void onActivityDestroyed() {
        super.onActivityDestroyed();
        Logger.info("Destroy banner ID: " + bannerConfig.getAdUnitId());
    }

    ///////////////////////////////////////////////////////
    // Load ad
    ///////////////////////////////////////////////////////

    /**
     * Start sequence sending a request to receive ad (1)
     */
    @Override
    public void loadAd() {
        // Both flags are cleared so a plain load never shows, even after an earlier loadAndShow
        // call.
        shouldShowOnLoad = false;
        showAfterDelay = false;
        super.loadAd();
    }

    /**
     * Start sequence sending a request to receive ad (1) and after the successful completion shows ad
     */
    public void loadAndShow() {
        shouldShowOnLoad = true;
        showAfterDelay = false;
        super.loadAd();
    }

    /**
     * Start sequence sending a request to receive ad (1)
     * and after the delay received in AdResponse shows ad
     */
    public void loadAndShowWithDelay() {
        // With both flags set, the listener uses delaySeconds from the ad response to decide when
        // to show.
        shouldShowOnLoad = true;
        showAfterDelay = true;
        super.loadAd();
    }

    ///////////////////////////////////////////////////////
    // Show ad
    ///////////////////////////////////////////////////////

    /**
     * Method to display ad
     */
    @Override
    public void showAd() {
        super.showAd();
    }

    @Override
    public void loadMediationSuccess(final AdResponse adResponse) {
        // Recorded before delegating, so the value is already set when the success listener reads
        // it to schedule the show.
        delaySeconds = adResponse.getDelaySeconds();
        super.loadMediationSuccess(adResponse);
    }

    protected FullscreenMediationAdapter createFullscreenAdapter(final MediationCommand mediationCommand) throws InvalidConfigurationException {
        final MediationListener mediationListener = new MediationListener(mediationCommand);
        final FullscreenMediationAdapter adapter;
        // Each supported command type gets its own adapter; any other type throws, and the caller
        // must handle InvalidConfigurationException.
        if (mediationCommand.getType() == CommandType.GET_CLIENT_AD) {
            final GetClientAdCommand command = (GetClientAdCommand) mediationCommand;
            final AdRequestData requestData = new AdRequestData.Builder()
                    .setUserProfile(UserDataStorage.getInstance().getUserData())
                    .setBannerSize(bannerConfig.getSize())
                    .setLocation(DeviceLocation.getLocation(activity.getApplicationContext()))
                    .setServerParameters(command.getServerParameters())
                    .build();
            // The server names the mediation config by id, and that config builds the client
            // adapter from the user profile, banner size, device location and server parameters.
            final MediationConfig mediationConfig = MediationAdapterRegistry.getMediationConfig(command.getMediationConfigId());
            adapter = mediationConfig.buildFullscreenAdAdapter(activity, requestData, mediationListener, MediationLogger.LOGGER);
        } else if (mediationCommand.getType() == CommandType.SHOW_AD) {
            final ShowAdCommand command = (ShowAdCommand) mediationCommand;
            adapter = new FullscreenShowAdapter(activity, command.getShowData(), mediationListener);
        } else if (mediationCommand.getType() == CommandType.GET_SERVER_AD) {
            final GetServerAdCommand command = (GetServerAdCommand) mediationCommand;
            adapter = new FullscreenServerAdapter(activity, command, bannerConfig, mediationListener);
        } else {
            throw new InvalidConfigurationException(String.format("CommandType <%s> for [InterstitialAd] not supported", mediationCommand.getType()));
        }
        return adapter;
    }

    /**
     * Adds to the base listener the loaded state and the show-on-load behaviour of this ad.
     */
    class MediationListener extends BaseAd.MediationListener {

        MediationListener(final MediationCommand mediationCommand) {
            super(mediationCommand);
        }

        @Override
        public void onCommandSuccess(final MediationCommand mediationCommand) {
            super.onCommandSuccess(mediationCommand);
            // Set before the show logic below, because showAdRunnable checks this flag.
            adLoaded = true;
            if (shouldShowOnLoad) {
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
                if (showAfterDelay) {
                    // A delay of 0 shows at once on the calling thread; a positive delay such as 5
                    // waits 5 × 1000 = 5000 ms; a negative delay means the show time has passed,
                    // so it is logged and the ad is not shown.
                    if (delaySeconds == 0) {
                        showAd();
                    } else if (delaySeconds > 0) {
                        handler.postDelayed(showAdRunnable, delaySeconds * DateUtils.SECOND_IN_MILLIS);
                    } else {
                        Logger.debug("Banner isn't valid. Time for showing is out.");
                    }
                } else {
                    // Without a delay, the show is still posted to the main looper rather than run
                    // directly.
                    handler.post(showAdRunnable);
                }
            }
        }

        @Override
        public void onCommandFailed(final MediationCommand mediationCommand, final AdapterStatus adapterStatus) {
            // Cleared before the base handling so a pending showAdRunnable that runs later sees
            // the failure and does not show.
            adLoaded = false;
            super.onCommandFailed(mediationCommand, adapterStatus);
        }

        @Override
        public void onCommandCancelled(final MediationCommand mediationCommand, final List<String> callbackUrls) {
            adLoaded = false;
            super.onCommandCancelled(mediationCommand, callbackUrls);
        }
    }
}
