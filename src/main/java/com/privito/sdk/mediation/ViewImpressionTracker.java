/*
 * Records an impression once a view has stayed visible for a minimum time. A ViewVisibilityTracker
 * reports visible or invisible. A visible report starts a clock and polls every 250 ms, while an
 * invisible report stops polling and resets the clock. When the elapsed time reaches
 * minTimeViewedMillis, polling stops and the listener's recordImpression fires. If the tracked
 * view has been collected, the poll destroys the tracker. Instances come only from from(), which
 * returns null when no live tree observer can be found.
 */
package com.privito.sdk.mediation;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.util.Printer;
import android.view.View;

import com.privito.sdk.banner.NativeAdView;

public class ViewImpressionTracker implements ViewVisibilityTracker.Listener {
    /**
     * Listener of an event is calling, when impression was captured
     */
    public interface Listener {
        /**
         * Called, when impression of the view was captured
         *
         * @param view for which capturing impression
         */
        void recordImpression(@NonNull View view);
    }

    private final ViewVisibilityTracker visibilityTracker;
    private final Handler handler;
    private final Runnable pollingRunnable;
    /**
     * The view whose clock is running; null while not polling.
     */
    private View pollingView;
    /**
     * Uptime at which the view was last seen becoming visible; 0 means no clock is running.
     */
    private long startTimeMillis;

    private ViewImpressionTracker(@NonNull final Listener listener, @NonNull final ImpressionOptions impressionOptions, @NonNull ViewVisibilityTracker visibilityTracker, @NonNull Handler handler) {
        this.visibilityTracker = visibilityTracker;
        this.handler = handler;
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                // The visibility tracker holds the view weakly, so a null result means it has been
                // collected.
                final View view = visibilityTracker.getView();
                if (view == null) {
                    destroy();
                } else {
                    if (isMinTimeViewed()) {
                        stopPolling();
                        listener.recordImpression(view);
                    } else {
                        // Not there yet, so the runnable reposts itself and checks again in 250
                        // ms.
                        handler.postDelayed(pollingRunnable, 250);
                    }
                }
            }

            private boolean isMinTimeViewed() {
                // With a start of 1000 and a minimum of 1000, a poll at uptime 1750 reposts, and
                // the next one at 2000 records the impression.
                return (SystemClock.uptimeMillis() - startTimeMillis) >= impressionOptions.minTimeViewedMillis;
            }
        };
        // From here on, this tracker receives the visibility tracker's visible and invisible
        // reports.
        visibilityTracker.setListener(this);
    }

    /**
     * Create an instance of ViewImpressionTracker
     *
     * @param view               for which capturing impressions
     * @param listener           ViewImpressionTracker.Listener, will callback, when impression was captured
     * @param impressionOptions  impressionOptions
     * @param visibilityChecker  used by platform.
     */
    @Nullable
    public static ViewImpressionTracker from(@NonNull final View view, @NonNull final Listener listener, @NonNull final ImpressionOptions impressionOptions,
                                             @NonNull final VisibilityChecker visibilityChecker) {
        ViewVisibilityTracker visibilityTracker = ViewVisibilityTracker.from(view, impressionOptions, visibilityChecker);
        // Null propagates when the view has no root view or its tree observer is not alive.
        return visibilityTracker == null ? null : new ViewImpressionTracker(listener, impressionOptions, visibilityTracker, new Handler(Looper.getMainLooper()));
    }

    public void destroy() {
        visibilityTracker.destroy();
        stopPolling();
    }

    @Override
    public void onViewVisible(@NonNull View view) {
        // Repeated visible reports for the same view neither restart the clock nor post a second
        // poll.
        if (!view.equals(pollingView)) {
            pollingView = view;
            startTimeMillis = SystemClock.uptimeMillis();
            handler.postDelayed(pollingRunnable, 250);
        }
    }

    @Override
    public void onViewInvisible(@NonNull View view) {
        // Any invisible report resets progress, so the minimum time must then be met again in one
        // continuous stretch.
        stopPolling();
    }

    private void stopPolling() {
        handler.removeCallbacks(pollingRunnable);
        pollingView = null;
        // Resetting to 0 makes toString print "empty".
        startTimeMillis = 0;
    }

    public void dump(@NonNull Printer pw, @NonNull String prefix) {
        pw.println(prefix + "ViewImpressionTracker(" + toString() + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");

        pw.println(prefix + "  pollingView:");
        if (pollingView instanceof NativeAdView) {
            ((NativeAdView) pollingView).dump(pw, prefix + "    ");
        } else {
            pw.println(prefix + "    " + pollingView);
        }

        visibilityTracker.dump(pw, prefix + "  ");
    }

    @NonNull
    @Override
    public String toString() {
        // Formats the start uptime in whole seconds; for example, 65000 ms becomes 65 s and prints
        // as "01:05".
        return "startTimeMillis:" + (startTimeMillis == 0 ? "empty" : DateUtils.formatElapsedTime(startTimeMillis / DateUtils.SECOND_IN_MILLIS));
    }
}
