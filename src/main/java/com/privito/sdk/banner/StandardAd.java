/*
 * Runs a standard banner inside a given ViewGroup of an Activity. It builds a standard mediation
 * adapter for each command, shows the ad when a command starts and the container is visible, and
 * reloads on a timer through AutoRefresher. Each successful response sets the refresh interval,
 * converted from seconds to milliseconds; an interval that is not positive falls back to 30
 * seconds. Lifecycle calls pause and resume the timer, and a resume after a click reloads at once.
 * Shows, response statuses and adapter statuses mark the banner as shown, which the timer requires
 * before it schedules a refresh.
 */
package com.privito.sdk.banner;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;

import com.privito.sdk.adapter.StandardServerAdapter;
import com.privito.sdk.adapter.StandardShowAdapter;
import com.privito.sdk.consts.BannerType;
import com.privito.sdk.device.DeviceLocation;
import com.privito.sdk.listeners.AdEventCallback;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.AdRequestData;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationAdapterRegistry;
import com.privito.sdk.mediation.MediationConfig;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NetworkTimeout;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.mediation.StandardMediationAdapter;
import com.privito.sdk.network.response.AdResponse;
import com.privito.sdk.user.UserDataStorage;
import com.privito.sdk.utils.ViewTreeUtils;

import java.util.List;

public class StandardAd extends BaseAd {
    /**
     * Serves as the context for adapters and for the location lookup.
     */
    private final Activity activity;
    /**
     * Container that adapters render into; its visibility gates showAd.
     */
    private final ViewGroup viewGroup;
    private final AutoRefresher autoRefresher;

    @Override
    protected MediationAdapter createAdapter(MediationCommand mediationCommand) throws InvalidConfigurationException {
        return createStandardAdapter(mediationCommand);
    }

    public StandardAd(Activity activity, ViewGroup viewGroup, String adUnitId) {
        // Uses the default 320x50 size and no event callback.
        this(activity, viewGroup, adUnitId, BannerSize.BANNER_SIZE_320x50, null);
    }

    public StandardAd(Activity activity, ViewGroup viewGroup, String adUnitId, AdEventCallback adEventCallback) {
        this(activity, viewGroup, adUnitId, BannerSize.BANNER_SIZE_320x50, adEventCallback);
    }

    public StandardAd(Activity activity, ViewGroup viewGroup, String adUnitId, BannerSize bannerSize, AdEventCallback adEventCallback) {
        super(activity, new BannerConfig(adUnitId, BannerType.STANDARD, bannerSize), adEventCallback);
        this.activity = activity;
        this.viewGroup = viewGroup;
        autoRefresher = new AutoRefresher(new AutoRefresher.RefreshCallback() {
            @Override
            public void onRefresh() {
                // Each refresh simply reloads this ad.
                loadAd();
            }
        });
    }

    @Override
    public void onActivityResumed() {
        super.onActivityResumed();
        if (state == AdState.CLICK) {
            // After a click, resuming clears the interval, so the 30-second default applies until
            // the next response sets one, and then reloads immediately.
            autoRefresher.setRefreshInterval(0);
            loadAd();
        }
        autoRefresher.onResumed();
    }

    @Override
    public void onActivityPaused() {
        super.onActivityPaused();
        autoRefresher.onPaused();
    }

    @Override
    public void onActivityDestroyed() {
        super.onActivityDestroyed();
        // Destruction is treated as a pause, which removes any posted refresh.
        autoRefresher.onPaused();
    }

    @Override
    public void showAd() {
        // When the container is not visible, nothing happens: the banner is not marked shown and
        // the base show is skipped.
        if (ViewTreeUtils.isVisible(viewGroup)) {
            autoRefresher.markShown();
            super.showAd();
        }
    }

    public void setAutorefreshEnabled(boolean enable) {
        autoRefresher.setEnabled(enable);
        Logger.debug("Auto refresh for standard banner set to " + enable);
    }

    public boolean isAutoRefreshEnable() {
        return autoRefresher.isEnabled();
    }

    @Override
    public void loadMediationSuccess(AdResponse response) {
        // For example, 60 seconds becomes 60000 ms. A refresh that is already posted keeps its old
        // delay, because the new value is read only at the next scheduling.
        autoRefresher.setRefreshInterval(response.getRefreshSeconds() * 1000);
        super.loadMediationSuccess(response);
    }

    @Override
    protected void onResponseStatus(ResponseStatus status) {
        super.onResponseStatus(status);
        // Runs after the base handling.
        autoRefresher.markShown();
    }

    protected StandardMediationAdapter createStandardAdapter(MediationCommand mediationCommand) throws InvalidConfigurationException {
        StandardMediationAdapter adapter;
        // A fresh listener is created for each command and tied to it.
        MediationListener standard_listener = new StandardAdListener(mediationCommand);
        if (mediationCommand.getCommandType() == CommandType.GET_CLIENT_AD) {
            GetClientAdCommand getClientAdCommand = (GetClientAdCommand) mediationCommand;
            String adNetwork = getClientAdCommand.getNetworkId();
            AdRequestData adRequestData = new AdRequestData.Builder()
                .setUserProfile(UserDataStorage.getInstance().getUserData())
                .setBannerSize(bannerConfig.getSize())
                .setLocation(DeviceLocation.getLocation(activity.getApplicationContext()))
                .setServerParameters(getClientAdCommand.getServerParameters())
                .build();
            MediationConfig mediationConfig = MediationAdapterRegistry.getMediationConfig(adNetwork);
            // The network's config receives the activity and the container directly.
            adapter = mediationConfig.buildStandardAdAdapter(activity, viewGroup, adRequestData, standard_listener, MediationLogger.LOGGER);
        } else if (mediationCommand.getCommandType() == CommandType.SHOW_AD) {
            ShowAdCommand showAdCommand = (ShowAdCommand) mediationCommand;
            adapter = new StandardShowAdapter(activity, viewGroup, showAdCommand.getAdData(), standard_listener);
        } else if (mediationCommand.getCommandType() == CommandType.GET_SERVER_AD) {
            GetServerAdCommand serverCommand = (GetServerAdCommand) mediationCommand;
            adapter = new StandardServerAdapter(activity, viewGroup, serverCommand, bannerConfig, standard_listener);
        } else {
            throw new InvalidConfigurationException(String.format("CommandType <%s> for [StandardAd] not supported", mediationCommand.getCommandType()));
        }
        return adapter;
    }

    private class StandardAdListener extends MediationListener {
        StandardAdListener(MediationCommand mediationCommand) {
            super(mediationCommand);
        }

        @Override
        public void onTimeout(MediationCommand mediationCommand, NetworkTimeout timeout) {
            super.onTimeout(mediationCommand, timeout);
        }

        @Override
        public void onCommandStarted(MediationCommand command) {
            super.onCommandStarted(command);
            // Posted to the main-thread handler, so showAd runs later on the main thread rather
            // than inside this callback.
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    showAd();
                }
            });
        }

        @Override
        public void onAdapterStatus(MediationCommand command, AdapterStatus status) {
            super.onAdapterStatus(command, status);
            autoRefresher.markShown();
        }

        @Override
        public void onCallbackUrls(MediationCommand mediationCommand, List<String> callbackUrls) {
            super.onCallbackUrls(mediationCommand, callbackUrls);
            // Callback URLs trigger a fresh check of whether a refresh should be posted.
            autoRefresher.updateSchedule();
        }
    }

    // Reloads the banner periodically while enabled, shown and not paused.
    private static final class AutoRefresher {
        private final Runnable refreshTask;
        /**
         * Created with the no-argument constructor, so it posts to the Looper of the thread that
         * constructs the StandardAd.
         */
        private final Handler handler;
        /**
         * -1 means no server value; getRefreshInterval then supplies the default.
         */
        private int refreshInterval;
        /**
         * True while refreshTask is posted and has neither run nor been removed.
         */
        private boolean refreshScheduled;
        private boolean enabled;
        /**
         * Starts false and is never reset here, so the first refresh waits for the first show or
         * status report.
         */
        private boolean shown;
        private boolean paused;

        private interface RefreshCallback {
            void onRefresh();
        }

        private AutoRefresher(final RefreshCallback listener) {
            this.refreshInterval = -1;
            this.enabled = true;
            this.handler = new Handler();
            this.refreshTask = new Runnable() {
                @Override
                public void run() {
                    // Removes any other pending posts of itself. It refreshes only if still
                    // scheduled and then clears the flag, so the next cycle needs another
                    // updateSchedule call, such as a show, a status or callback URLs.
                    handler.removeCallbacks(this);
                    if (refreshScheduled) {
                        listener.onRefresh();
                        refreshScheduled = false;
                    }
                }
            };
        }

        private int getRefreshInterval() {
            // For example, an interval of 45000 is used as is, while -1 or 0 gives 30000.
            return refreshInterval > 0 ? refreshInterval : 30 * 1000;
        }

        private void setRefreshInterval(int refreshInterval) {
            this.refreshInterval = refreshInterval;
        }

        private void setEnabled(boolean enabled) {
            this.enabled = enabled;
            updateSchedule();
        }

        private boolean isEnabled() {
            return enabled;
        }

        private void markShown() {
            shown = true;
            updateSchedule();
        }

        private void onResumed() {
            paused = false;
            updateSchedule();
        }

        private void onPaused() {
            paused = true;
            updateSchedule();
        }

        private void updateSchedule() {
            boolean enable = (this.enabled && shown && !paused) && getRefreshInterval() > 0;
            // Acts only on a change. When a refresh is already posted, further calls do not
            // restart its timer. For example, with the ad enabled, shown and not paused and a
            // 60000 ms interval, the task is posted for 60000 ms, and a later onPaused flips the
            // result to false and removes it.
            if (enable != this.refreshScheduled) {
                if ((this.refreshScheduled = enable)) {
                    handler.removeCallbacks(refreshTask);
                    handler.postDelayed(refreshTask, getRefreshInterval());
                    Logger.debug("Auto refresh standard banner is enabled: " + getRefreshInterval() + "ms");
                } else {
                    handler.removeCallbacks(refreshTask);
                    Logger.warn("Auto refresh standard banners disabled");
                }
            }
        }
    }
}
