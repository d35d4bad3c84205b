/*
 * Reports ad events (impression, click, video completed and external network adapter result) to
 * the server on an IntentService worker thread. The static post methods build explicit intents
 * that carry shared extras set by buildActionIntent plus per-action extras, then call
 * startService. onHandleIntent reads those extras back, drops the intent unless all five shared
 * values are present, sends the request that matches the action, and for impressions and clicks
 * then requests each callback URL. Server errors, ServerException and IOException are logged
 * rather than rethrown. checkIfServiceAvailable confirms the manifest declares the service before
 * any of this is used.
 */
package com.privito.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.privito.sdk.consts.BannerType;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.Latency;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.network.ClickRequest;
import com.privito.sdk.network.ExternalNetworkRequest;
import com.privito.sdk.network.ImpressionRequest;
import com.privito.sdk.network.ServerException;
import com.privito.sdk.network.VideoCompletedRequest;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.http.HttpRequest;
import com.privito.sdk.network.response.ServerResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes service for callback events - impression, click, video completed and external network
 */
public class CallbackService extends IntentService {

    /**
     * Intent actions that onHandleIntent matches to pick a request type; an intent with any other
     * action passes validation but sends nothing.
     */
    private static final String ACTION_IMPRESSION = "com.privito.sdk.action.IMPRESSION";
    private static final String ACTION_CLICK = "com.privito.sdk.action.CLICK";
    private static final String ACTION_VIDEO_COMPLETED = "com.privito.sdk.action.VIDEO_COMPLETED";
    private static final String ACTION_EXTERNAL_NETWORK = "com.privito.sdk.action.EXTERNAL_NETWORK";

    /**
     * Extra keys shared by the intent builders and onHandleIntent; a key changed on one side alone
     * makes that value read back as null.
     */
    private static final String EXTRA_URLS = "com.privito.sdk.extra.URLS";
    private static final String EXTRA_UNIT_ID = "com.privito.sdk.extra.UNIT_ID";
    private static final String EXTRA_HANDSHAKE_KEY = "com.privito.sdk.extra.HANDSHAKE_KEY";
    private static final String EXTRA_NETWORK_ID = "com.privito.sdk.extra.NETWORK_ID";
    private static final String EXTRA_STATUS = "com.privito.sdk.extra.STATUS";
    private static final String EXTRA_BANNER_TYPE = "com.privito.sdk.extra.BANNER_TYPE";
    private static final String EXTRA_MEDIATION_TOKEN = "com.privito.sdk.extra.MEDIATION_TOKEN";
    private static final String EXTRA_LATENCY = "com.privito.sdk.extra.LATENCY";

    /**
     * Creates an IntentService.
     */
    public CallbackService() {
        // The name is used for the IntentService worker thread, which handles queued intents one
        // at a time, in arrival order.
        super("CallbackService");
    }

    /**
     * Starts this service to perform action Impression with the given parameters. If
     * the service is already performing a task this action will be queued.
     */
    public static void postImpression(final Context context, final String adUnitId, final BannerType bannerType,
                                      final String handshakeKey, final String adNetworkId,
                                      final String mediationToken, final List<String> urls, final Latency latency) {
        context.startService(
                buildImpressionIntent(
                        context, adUnitId, bannerType, handshakeKey, adNetworkId, mediationToken, urls, latency
                )
        );
    }

    /**
     * Package-private so the impression intent can be built without starting the service; urls
     * must not be null because it is copied into an ArrayList.
     */
    static Intent buildImpressionIntent(final Context context, final String adUnitId, final BannerType bannerType,
                                        final String handshakeKey, final String adNetworkId,
                                        final String mediationToken, final List<String> urls, final Latency latency) {
        // The copy gives an ArrayList, which is the type sendCallbackUrls later reads with
        // getStringArrayListExtra; latency is read back as a Parcelable.
        return buildActionIntent(context, ACTION_IMPRESSION, adUnitId, bannerType, handshakeKey, adNetworkId, mediationToken)
                .putExtra(EXTRA_URLS, new ArrayList<>(urls)).putExtra(EXTRA_LATENCY, latency);
    }

    /**
     * Starts this service to perform action Click with the given parameters. If
     * the service is already performing a task this action will be queued.
     */
    public static void postClick(final Context context, final String adUnitId, final BannerType bannerType,
                                 final String handshakeKey, final String adNetworkId,
                                 final String mediationToken, final List<String> urls) {
        // Clicks carry callback URLs but no latency, unlike impressions.
        context.startService(
                buildActionIntent(context, ACTION_CLICK, adUnitId, bannerType, handshakeKey, adNetworkId, mediationToken)
                        .putExtra(EXTRA_URLS, new ArrayList<>(urls))
        );
    }

    /**
     * Starts this service to perform action for video completed event with the given parameters. If
     * the service is already performing a task this action will be queued.
     */
    public static void postVideoCompleted(final Context context, final String adUnitId, final BannerType bannerType,
                                          final String handshakeKey, final String adNetworkId, final String mediationToken) {
        // Video completion has no callback URLs, so onHandleIntent sends only the server request
        // for it.
        context.startService(
                buildActionIntent(context, ACTION_VIDEO_COMPLETED, adUnitId, bannerType, handshakeKey, adNetworkId, mediationToken)
        );
    }

    /**
     * Starts this service to perform action for External network with the given parameters. If
     * the service is already performing a task this action will be queued.
     */
    public static void postExternalNetwork(final Context context, final String adUnitId, final BannerType bannerType,
                                           final String handshakeKey, final String adNetworkId,
                                           final String mediationToken, final AdapterStatus adapterStatus, final Latency latency) {
        context.startService(
                buildExternalNetworkIntent(context, adUnitId, bannerType, handshakeKey, adNetworkId, mediationToken, adapterStatus, latency)
        );
    }

    /**
     * adapterStatus must not be null, since its enum name is what is stored.
     */
    static Intent buildExternalNetworkIntent(final Context context, final String adUnitId, final BannerType bannerType,
                                             final String handshakeKey, final String adNetworkId,
                                             final String mediationToken, final AdapterStatus adapterStatus,
                                             final Latency latency) {
        // The status travels as its enum name and is turned back into a value by
        // AdapterStatus.parse in onHandleIntent.
        return buildActionIntent(context, ACTION_EXTERNAL_NETWORK, adUnitId, bannerType, handshakeKey, adNetworkId, mediationToken)
                .putExtra(EXTRA_STATUS, adapterStatus.name()).putExtra(EXTRA_LATENCY, latency);
    }

    /**
     * Puts the five values that onHandleIntent requires for every action; bannerType must not be
     * null because name() is called on it here.
     */
    private static Intent buildActionIntent(final Context context, final String action, final String adUnitId,
                                            final BannerType bannerType, final String handshakeKey,
                                            final String adNetworkId, final String mediationToken) {
        return buildIntent(context, action).putExtra(EXTRA_UNIT_ID, adUnitId)
                .putExtra(EXTRA_BANNER_TYPE, bannerType.name())
                .putExtra(EXTRA_HANDSHAKE_KEY, handshakeKey)
                .putExtra(EXTRA_NETWORK_ID, adNetworkId)
                .putExtra(EXTRA_MEDIATION_TOKEN, mediationToken);
    }

    private static Intent buildIntent(final Context context, final String action) {
        // An explicit component intent, so the system delivers it only to this service.
        return new Intent(context, CallbackService.class).setAction(action);
    }

    /**
     * Requests each non-empty URL in list order with one HttpClient; an IOException from any URL
     * stops the loop and skips the URLs after it.
     */
    private static void sendCallbackUrls(final Intent intent) throws IOException {
        final ArrayList<String> callbackUrls = intent.getStringArrayListExtra(CallbackService.EXTRA_URLS);
        // A missing or empty list means no callback URLs, for example when the event carried none.
        if (callbackUrls != null && !callbackUrls.isEmpty()) {
            final HttpClient httpClient = new HttpClient();
            for (final String url : callbackUrls) {
                if (!TextUtils.isEmpty(url)) {
                    httpClient.execute(new HttpRequest.HttpRequestBuilder().setUrl(url).build());
                }
            }
        }
    }

    /**
     * Check if this service exist in AndroidManifest.xml.
     * Throws exception with recommended adding if not found
     *
     * @return {@code true} if exists
     */
    public static boolean checkIfServiceAvailable(final Context context) throws InvalidConfigurationException {
        // Resolves the explicit intent against the installed package, which finds the service only
        // if the manifest declares it.
        final PackageManager manager = context.getPackageManager();
        final Intent intent = new Intent(context, CallbackService.class);
        final ResolveInfo info = manager.resolveService(intent, 0);
        // A declared but disabled service is treated the same as a missing one, so this returns
        // true or throws and never returns false.
        if (info != null && (info.serviceInfo != null && info.serviceInfo.enabled)) {
            return true;
        } else {
            throw new InvalidConfigurationException("You must add CallbackService in your manifest.");
        }
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Processing happens on a worker thread that is separate from the application's main thread.
     * When this method returns, the service is stopped.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // The system can redeliver a null intent, in which case there is nothing to send.
        if (intent != null) {
            final String action = intent.getAction();
            try {
                final String adUnitId = intent.getStringExtra(EXTRA_UNIT_ID);
                // The banner type arrives as an enum name and is parsed back; a null result fails
                // the check below.
                final BannerType bannerType = BannerType.parse(intent.getStringExtra(EXTRA_BANNER_TYPE));
                final String handshakeKey = intent.getStringExtra(EXTRA_HANDSHAKE_KEY);
                final String networkId = intent.getStringExtra(EXTRA_NETWORK_ID);
                final String mediationToken = intent.getStringExtra(EXTRA_MEDIATION_TOKEN);
                // All five shared values must be present; if any is missing or empty, the intent
                // is dropped with no request and no log.
                if (!TextUtils.isEmpty(adUnitId) && bannerType != null && !TextUtils.isEmpty(handshakeKey)
                        && !TextUtils.isEmpty(networkId) && !TextUtils.isEmpty(mediationToken)) {
                    // Stays null when the action is unknown or the external status fails to parse,
                    // so the error check below is skipped.
                    ServerResponse response = null;
                    if (ACTION_IMPRESSION.equals(action)) {
                        final Latency latency = intent.getParcelableExtra(EXTRA_LATENCY);
                        response = new ImpressionRequest(adUnitId, bannerType, handshakeKey, networkId, mediationToken, latency).send(this);
                        // Callback URLs are requested only after the server request returns; if
                        // send throws, the catch blocks below are reached and no callback URL is
                        // requested.
                        sendCallbackUrls(intent);
                    } else if (ACTION_CLICK.equals(action)) {
                        response = new ClickRequest(adUnitId, bannerType, handshakeKey, mediationToken, networkId).send(this);
                        sendCallbackUrls(intent);
                    } else if (ACTION_VIDEO_COMPLETED.equals(action)) {
                        response = new VideoCompletedRequest(adUnitId, bannerType, handshakeKey, mediationToken, networkId).send(this);
                    } else if (ACTION_EXTERNAL_NETWORK.equals(action)) {
                        final Latency latency = intent.getParcelableExtra(EXTRA_LATENCY);
                        // An unparseable status skips the request entirely rather than sending a
                        // partial report.
                        final AdapterStatus adapterStatus = AdapterStatus.parse(intent.getStringExtra(EXTRA_STATUS));
                        if (adapterStatus != null) {
                            response = new ExternalNetworkRequest(adUnitId, bannerType, handshakeKey, mediationToken, networkId, adapterStatus, latency).send(this);
                        }
                    }
                    // A response with ERROR status is only logged; nothing is retried.
                    if (response != null && response.getStatus() == ResponseStatus.ERROR) {
                        Logger.error("Error response received from server with message: " + response.getMessage());
                    }
                }
            } catch (final ServerException error) {
                // Both failure kinds end handling of this intent; the worker then moves on to the
                // next queued intent.
                Logger.error(error.getMessage());
            } catch (final IOException error) {
                Logger.error("Failed to send network request", error);
            }
        }
    }
}
