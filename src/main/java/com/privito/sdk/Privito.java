package com.privito.sdk;

import android.app.Activity;
import android.app.Application;

import com.privito.sdk.insights.Insights;
import com.privito.sdk.insights.InsightsConfig;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.Gender;
import com.privito.sdk.mediation.MediationAdapterRegistry;
import com.privito.sdk.mediation.MediationConfig;
import com.privito.sdk.mraid.internal.MRAIDLog;
import com.privito.sdk.user.UserDataStorage;
import com.privito.sdk.vast.util.VASTLog;

import java.io.File;
import java.util.Collection;
import java.util.Date;

/**
 * Provides functionality for manage advertising and Insights functionality.
 * Initializes the Insights Service.
 */
@SuppressWarnings("unused")
public final class Privito {

    /**
     * Only static entry points are offered; the private constructor and the final class keep
     * anyone from creating an instance.
     */
    private Privito() {
        // no instance
    }

    public static final String THREAD_PREFIX = "Privito";

    /**
     * Returns sdk version
     *
     * @return sdk version
     */
    public static String sdkVersion() {
        return "3.7.0";
    }

    /**
     * Turn on / off logging data in the console
     *
     * @param enable - {@code true} to turn on the logging mode, {@code false} to turn off
     */
    public static void setDebugMode(final boolean enable) {
        // The SDK, MRAID and VAST loggers each keep their own flag, so all three are switched
        // together to keep their console output in step.
        Logger.setDebugMode(enable);
        MRAIDLog.setDebugMode(enable);
        VASTLog.setDebugMode(enable);
    }

    ///////////////////////////////////////////////////////
    // User targeting
    ///////////////////////////////////////////////////////

    /**
     * Stores user birthday.
     *
     * @param birthday - birthday date
     */
    public static void setUserBirthday(final Date birthday) {
        // The value is stored in the process-wide UserDataStorage singleton, and ad requests built
        // after this call read their user profile from it.
        UserDataStorage.getInstance().setUserBirthday(birthday);
    }

    /**
     * Stores user gender.
     *
     * @param gender - gender
     */
    public static void setUserGender(final Gender gender) {
        UserDataStorage.getInstance().setUserGender(gender);
    }

    /**
     * Stores user interests.
     *
     * @param interests - user interests
     */
    public static void setUserInterests(final Collection<String> interests) {
        UserDataStorage.getInstance().setUserInterests(interests);
    }

    ///////////////////////////////////////////////////////
    // Mediation
    ///////////////////////////////////////////////////////

    /**
     * Adds mediation adapter to Privito SDK
     *
     * @param mediationConfig - mediation config
     */
    public static void addMediationAdapter(final MediationConfig mediationConfig) {
        // Registered configs are later looked up by their mediation config id when a client-side
        // ad command is executed.
        MediationAdapterRegistry.add(mediationConfig);
    }

    ///////////////////////////////////////////////////////
    // Insights
    ///////////////////////////////////////////////////////

    /**
     * Initializes the Insights Service.
     *
     * @param application - links to the {@link Application} object.
     */
    public static void onApplicationCreated(final Application application) {
        // Call once from Application.onCreate, before the activity callbacks below.
        Insights.getInstance().init(application);
    }

    /**
     * Should be called on every Activity.onResume event
     *
     * @param activity - target Activity.
     */
    public static void onActivityResumed(final Activity activity) {
        // Pair each call with onActivityPaused for the same activity.
        Insights.getInstance().onResumed(activity);
    }

    /**
     * Should be called on every Activity.onPause event
     *
     * @param activity - target Activity.
     */
    public static void onActivityPaused(final Activity activity) {
        Insights.getInstance().onPaused(activity);
    }

    /**
     * Sets the thread name used by the Insights Service
     *
     * @param threadName - thread name.
     */
    public static void setThreadName(final String threadName) {
        // Each Insights setter passes a Modifier that changes one field on the config builder. The
        // builder returned by modify is what carries the change, so it must be returned.
        Insights.getInstance().configure(
                new Insights.Modifier<InsightsConfig.InsightsConfigBuilder>() {
                    @Override
                    public InsightsConfig.InsightsConfigBuilder modify(final InsightsConfig.InsightsConfigBuilder builder) {
                        return builder.setThreadName(threadName);
                    }
                }
        );
    }

    /**
     * Sets the Insights endpoint
     *
     * @param endpoint - endpoint url.
     */
    public static void setInsightsEndpoint(final String endpoint) {
        Insights.getInstance().configure(
                new Insights.Modifier<InsightsConfig.InsightsConfigBuilder>() {
                    @Override
                    public InsightsConfig.InsightsConfigBuilder modify(final InsightsConfig.InsightsConfigBuilder builder) {
                        return builder.setEndpoint(endpoint);
                    }
                }
        );
    }

    /**
     * Sets the connection timeout for sending requests
     *
     * @param connectionTimeout - timeout.
     */
    public static void setConnectionTimeout(final Integer connectionTimeout) {
        // The value is boxed, so null can be passed through to the builder unchanged.
        Insights.getInstance().configure(
                new Insights.Modifier<InsightsConfig.InsightsConfigBuilder>() {
                    @Override
                    public InsightsConfig.InsightsConfigBuilder modify(final InsightsConfig.InsightsConfigBuilder builder) {
                        return builder.setConnectionTimeout(connectionTimeout);
                    }
                }
        );
    }

    /**
     * Sets the source file
     *
     * @param source - source file.
     */
    public static void setSource(final File source) {
        Insights.getInstance().configure(
                new Insights.Modifier<InsightsConfig.InsightsConfigBuilder>() {
                    @Override
                    public InsightsConfig.InsightsConfigBuilder modify(final InsightsConfig.InsightsConfigBuilder builder) {
                        return builder.setSource(source);
                    }
                }
        );
    }

}
