/*
 * Loads and shows a video ad through whichever adapter a mediation command calls for, and can show
 * it as soon as it loads. loadAd and loadAndShow set the show flag, and then the base class drives
 * loading and calls createAdapter for each command. Every adapter reports back through a
 * VideoAdListener. That listener keeps adLoaded current and, when show is set, posts showRunnable,
 * which hands showAd to mainThreadHandler. Pausing the activity removes a showRunnable that is
 * still waiting.
 */
package com.privito.sdk.banner;

import android.app.Activity;
import android.os.Handler;

import com.privito.sdk.adapters.ServerVideoAdapter;
import com.privito.sdk.adapters.ShowVideoAdapter;
import com.privito.sdk.consts.BannerType;
import com.privito.sdk.device.DeviceLocation;
import com.privito.sdk.listeners.AdEventCallback;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.AdRequestData;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationAdapterRegistry;
import com.privito.sdk.mediation.MediationConfig;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.VideoMediationAdapter;
import com.privito.sdk.user.UserDataStorage;

import java.util.List;

public class VideoAd extends BaseAd {
    private final Activity activity;
    private final boolean closeButtonEnabled;

    /**
     * Set by VideoAdListener when an adapter reports a load, and cleared on failure or rejection;
     * showRunnable does nothing while it is false.
     */
    private boolean adLoaded;


    /**
     * Acts once per post. If an ad is loaded, it queues showAd on mainThreadHandler and removes
     * any other queued copies of itself from handler. If no ad is loaded, it neither shows the ad
     * nor posts itself again.
     */
    private final Runnable showRunnable = new Runnable() {

        @Override
        public void run() {
            if (adLoaded) {
                mainThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        showAd();
                    }
                });
                if (handler != null) {
                    handler.removeCallbacks(showRunnable);
                }
            }
        }
    };
    /**
     * Created lazily in onAdLoaded with the no-argument Handler constructor, so it is bound to the
     * Looper of the thread that first reports a load.
     */
    private Handler handler;
    /**
     * Read in onAdLoaded: true makes a finished load post showRunnable at once, and false leaves
     * showing to an explicit showAd call.
     */
    public boolean show;


    public VideoAd(Activity activity, String bannerId) {
        this(activity, bannerId, null);
    }

    public VideoAd(Activity activity, String bannerId, AdEventCallback adEventCallback) {
        this(activity, bannerId, false, adEventCallback);
    }

    public VideoAd(Activity activity, String bannerId, boolean closeButtonEnabled) {
        this(activity, bannerId, closeButtonEnabled, null);
    }

    /**
     * The shorter constructors all end here, with the close button off and the callback null
     * unless given.
     */
    public VideoAd(Activity activity, String bannerId, boolean closeButtonEnabled, AdEventCallback adEventCallback) {
        super(activity, new BannerConfig(bannerId, BannerType.VIDEO), adEventCallback);
        this.activity = activity;
        this.closeButtonEnabled = closeButtonEnabled;
    }

    @Override
    protected MediationAdapter createAdapter(MediationCommand command) throws InvalidConfigurationException {
        return createMediationAdapter(command);
    }

    @Override
    public void onActivityResumed() {
        if (adState == AdState.CLICK) {
            setState(AdState.INITIAL);
        }
        super.onActivityResumed();
    }

    @Override
    public void onActivityPaused() {
        super.onActivityPaused();
        // Drops a showRunnable that is posted but has not yet run, so a load that finishes just
        // before the pause does not show the ad while the activity is paused.
        if (handler != null) {
            handler.removeCallbacks(showRunnable);
        }
    }

    @Override
    public void onActivityDestroyed() {
        super.onActivityDestroyed();
        Logger.info("Destroy banner ID: " + bannerConfig.getAdUnitId());
    }

    @Override
    public void loadAd() {
        // A plain load keeps the ad ready and shows it only when showAd is called.
        show = false;
        super.loadAd();
    }

    public void loadAndShow() {
        show = true;
        super.loadAd();
    }



    @Override
    public void showAd() {
        super.showAd();
    }

    /**
     * Picks the adapter by command type, and each adapter gets a new VideoAdListener bound to that
     * command. GET_CLIENT_AD goes to a mediated network adapter, SHOW_AD wraps the ad the command
     * already carries, and GET_SERVER_AD uses the server adapter. Any other type throws
     * InvalidConfigurationException naming the type.
     */
    protected VideoMediationAdapter createMediationAdapter(MediationCommand command) throws InvalidConfigurationException {
        final VideoAdListener mediationListener = new VideoAdListener(command);
        VideoMediationAdapter adapter;
        if (command.getCommandType() == CommandType.GET_CLIENT_AD) {
            final GetClientAdCommand getAdCommand = (GetClientAdCommand) command;
            final String networkId = getAdCommand.getAdNetworkId();
            // The request combines the stored user profile, this banner's size, the device
            // location read through the application context, and the server parameters carried by
            // the command.
            final AdRequestData adRequestData = new AdRequestData.Builder()
                    .setUserProfile(UserDataStorage.getInstance().getUserData())
                    .setBannerSize(bannerConfig.getSize())
                    .setLocation(DeviceLocation.getLocation(activity.getApplicationContext()))
                    .setServerParameters(getAdCommand.getServerParameters())
                    .build();
            // The command's network id selects the mediation config that builds the adapter.
            final MediationConfig mediationConfig = MediationAdapterRegistry.getMediationConfig(networkId);
            adapter = mediationConfig.buildVideoAdAdapter(activity, adRequestData, closeButtonEnabled, mediationListener, MediationLogger.LOGGER);
        } else if (command.getCommandType() == CommandType.SHOW_AD) {
            final ShowAdCommand showAdCommand = (ShowAdCommand) command;
            adapter = new ShowVideoAdapter(activity, showAdCommand.getAd(), closeButtonEnabled, mediationListener);
        } else if (command.getCommandType() == CommandType.GET_SERVER_AD) {
            final GetServerAdCommand getAdCommand = (GetServerAdCommand) command;
            adapter = new ServerVideoAdapter(activity, getAdCommand, bannerConfig, closeButtonEnabled, mediationListener);
        } else {
            throw new InvalidConfigurationException(String.format("CommandType <%s> for [VideoAd] not supported", command.getCommandType()));
        }
        return adapter;
    }

    private class VideoAdListener extends MediationListener {

        VideoAdListener(MediationCommand mediationCommand) {
            super(mediationCommand);
        }

        @Override
        public void onAdLoaded(MediationCommand command) {
            // Base handling runs first, and only then is adLoaded set and the show flag checked.
            super.onAdLoaded(command);
            adLoaded = true;
            if (show) {
                if (handler == null) {
                    handler = new Handler();
                }
                handler.post(showRunnable);
            }
        }

        @Override
        public void onAdFailed(MediationCommand command, AdapterStatus error) {
            // Cleared before the base handler runs, so a showRunnable that runs afterwards finds
            // no loaded ad and does nothing.
            adLoaded = false;
            super.onAdFailed(command, error);
        }

        @Override
        public void onAdRejected(MediationCommand command, List<String> headers) {
            adLoaded = false;
            super.onAdRejected(command, headers);
        }
    }
}
