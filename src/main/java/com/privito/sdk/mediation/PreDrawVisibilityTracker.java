package com.privito.sdk.mediation;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Printer;
import android.view.View;
import android.view.ViewTreeObserver;

import com.privito.sdk.banner.NativeAdView;
import com.privito.sdk.utils.ViewTreeUtils;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Class listens to {@link android.view.ViewTreeObserver.OnPreDrawListener#onPreDraw()}
 * and schedules a visibility check of the tracked views.
 *
 * @see PreDrawVisibilityTracker#trackView(android.view.View)
 */
public class PreDrawVisibilityTracker extends VisibilityTracker implements ViewTreeObserver.OnPreDrawListener {

    /**
     * Held weakly so the tracker does not keep a window's view tree alive. Only one observer is
     * held at a time.
     */
    WeakReference<ViewTreeObserver> treeObserverRef;
    private boolean visibilityScheduled;
    private final Handler handler;
    private final PreDrawCheckRunnable visibilityRunnable;
    /**
     * Counts pre-draw passes; it is only shown by toString() and dump().
     */
    private int preDrawCounter;

    PreDrawVisibilityTracker() {
        this(new WeakHashMap<View, TrackedViewState>(10), new Handler(Looper.getMainLooper()));
    }

    PreDrawVisibilityTracker(@NonNull Map<View, TrackedViewState> trackedViews,
                             @NonNull Handler handler) {
        super(trackedViews);
        this.handler = handler;
        visibilityRunnable = new PreDrawCheckRunnable();
    }

    /**
     * Cancels any scheduled visibility check and clears the tracker.
     */
    @Override
    public void clear() {
        // Reset the flag, or scheduleVisibilityCheck() would assume a check is still pending and
        // never post again.
        visibilityScheduled = false;
        // Runnables posted through postDelayed are messages with what 0, so this drops the pending
        // check.
        handler.removeMessages(0);
        super.clear();
    }

    /**
     * Removes the pre-draw listener and cleans up resources that could leak.
     */
    @Override
    public void destroy() {
        if (treeObserverRef != null) {
            ViewTreeObserver treeObserver = treeObserverRef.get();
            if (treeObserver != null && treeObserver.isAlive()) {
                treeObserver.removeOnPreDrawListener(this);
            }
            treeObserverRef.clear();
        }
        super.destroy();
    }

    /**
     * Registers the pre-draw listener on the view's root tree observer
     * and schedules a check of the visibility of all the currently tracked views.
     *
     * @param view The view to start tracking
     */
    @Override
    protected void trackView(@NonNull View view) {
        View rootView = ViewTreeUtils.findRootView(view);
        if (rootView == null) {
            return;
        }
        ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        ViewTreeObserver currentTreeObserver = treeObserverRef == null ? null : treeObserverRef.get();
        // With a dead observer and none registered yet, there is nothing to listen on.
        if (!viewTreeObserver.isAlive() && currentTreeObserver == null) {
            return;
        }
        // Register only on a live observer that has changed, so the same listener is not added
        // twice to one observer, and move it off the observer held before.
        if (viewTreeObserver.isAlive() && !viewTreeObserver.equals(currentTreeObserver)) {
            if (currentTreeObserver != null && currentTreeObserver.isAlive()) {
                currentTreeObserver.removeOnPreDrawListener(this);
            }
            viewTreeObserver.addOnPreDrawListener(this);
            treeObserverRef = new WeakReference<>(viewTreeObserver);
        }
        scheduleVisibilityCheck();
    }

    /**
     * Every time onPreDraw() is called we'll schedule work (if not already scheduled) to check
     * the visibility of the tracked views in the future.
     */
    @Override
    public boolean onPreDraw() {
        preDrawCounter++;
        scheduleVisibilityCheck();
        // Returning true lets the frame draw; the tracker only observes.
        return true;
    }

    /**
     * Schedule a visibility check in the future.
     */
    private void scheduleVisibilityCheck() {
        // Coalesces bursts of pre-draws: at most one check is pending, and it runs 100 ms after
        // the first request.
        if (visibilityScheduled) {
            return;
        }
        visibilityScheduled = true;
        handler.postDelayed(visibilityRunnable, 100);
    }

    /**
     * Class wrapping the call to perform the visibility check.
     */
    private class PreDrawCheckRunnable extends VisibilityCheckRunnable {
        @Override
        public void run() {
            // Clear the flag before checking so a pre-draw during or after the check can schedule
            // the next one.
            visibilityScheduled = false;
            super.run();
        }
    }

    @Override
    public void dump(@NonNull Printer pw, @NonNull String prefix) {
        pw.println(prefix + "PreDrawVisibilityTracker (" + toString() + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");
        for (Map.Entry<View, TrackedViewState> entry : trackedViews.entrySet()) {
            if (entry.getKey() instanceof NativeAdView) {
                ((NativeAdView) entry.getKey()).dump(pw, prefix + "  ");
            } else {
                pw.println(prefix + "  " + entry.getKey().toString());
            }
        }
    }

    @NonNull
    @Override
    public String toString() {
        return super.toString() + "preDrawCounter:" + preDrawCounter + ", visibilityScheduled:" + visibilityScheduled;
    }

}
