/*
 * Watches one view and, after pre-draw passes, reports to a listener whether a VisibilityChecker
 * considers the view visible. Pre-draw events coalesce into at most one pending check, run 100 ms
 * later on a main-looper handler. A check with no listener set reports nothing. The view and the
 * tree observer are held weakly, and a check that finds the view gone destroys the tracker. stop()
 * detaches and drops any pending check, resume() reattaches and schedules a check, and destroy()
 * stops and then clears both references.
 */
package com.privito.sdk.mediation;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Printer;
import android.view.View;
import android.view.ViewTreeObserver;

import com.privito.sdk.banner.NativeAdView;
import com.privito.sdk.utils.ViewTreeUtils;

import java.lang.ref.WeakReference;

@MainThread
public class ViewVisibilityTracker implements ViewTreeObserver.OnPreDrawListener {

    public interface Listener {
        void onViewVisible(@NonNull View view);

        void onViewInvisible(@NonNull View view);
    }

    private final Handler handler;
    private final WeakReference<ViewTreeObserver> treeObserverRef;
    private final WeakReference<View> viewRef;
    /**
     * A single runnable instance, so removeCallbacks in stop() can find and remove the pending
     * check.
     */
    private final Runnable checkRunnable;

    /**
     * True while a check is posted; it keeps a burst of pre-draws down to one check.
     */
    private boolean scheduled;
    private Listener listener;

    private ViewVisibilityTracker(@NonNull final View view, @NonNull final VisibilityChecker checker,
                                  @NonNull final VisibilityOptions options, @NonNull final ViewTreeObserver viewTreeObserver) {
        this(view, checker, options, viewTreeObserver, new Handler(Looper.getMainLooper()));
    }

    private ViewVisibilityTracker(@NonNull final View view, @NonNull final VisibilityChecker checker,
                                  @NonNull final VisibilityOptions options, @NonNull final ViewTreeObserver viewTreeObserver,
                                  @NonNull final Handler handler) {
        this.handler = handler;
        this.treeObserverRef = new WeakReference<>(viewTreeObserver);
        this.viewRef = new WeakReference<>(view);
        this.checkRunnable = new Runnable() {
            @Override
            public void run() {
                // Cleared first, so a pre-draw triggered from inside the listener can schedule the
                // next check.
                scheduled = false;
                View view = viewRef.get();
                if (view == null) {
                    destroy();
                    return;
                }
                if (listener != null) {
                    if (checker.isVisible(view, options)) {
                        listener.onViewVisible(view);
                    } else {
                        listener.onViewInvisible(view);
                    }
                }
            }
        };
        // Besides listening for draws, the constructor schedules one check right away, so state is
        // reported even if no draw follows.
        viewTreeObserver.addOnPreDrawListener(this);
        scheduleCheck();
    }

    @Nullable
    public static ViewVisibilityTracker from(@NonNull final View view, @NonNull final VisibilityOptions options, @NonNull final VisibilityChecker checker) {
        ViewVisibilityTracker result = null;
        View rootView = ViewTreeUtils.findRootView(view);
        if (rootView != null) {
            ViewTreeObserver treeObserver = rootView.getViewTreeObserver();
            if (treeObserver != null && treeObserver.isAlive()) {
                result = new ViewVisibilityTracker(view, checker, options, treeObserver);
            }
        }
        return result;
    }


    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    public void stop() {
        handler.removeCallbacks(checkRunnable);
        // The removed check can no longer clear the flag, so it is cleared here.
        scheduled = false;
        // A collected or dead observer is left alone; listeners cannot be removed from a dead
        // observer.
        final ViewTreeObserver viewTreeObserver = treeObserverRef.get();
        if (viewTreeObserver != null) {
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.removeOnPreDrawListener(this);
            }
        }
    }

    public void resume() {
        final ViewTreeObserver viewTreeObserver = treeObserverRef.get();
        if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
            // Reattaches only to a live observer; otherwise resume() does nothing and no check is
            // scheduled.
            viewTreeObserver.addOnPreDrawListener(this);
            scheduleCheck();
        }
    }

    public void destroy() {
        stop();
        // After these clears, resume() can no longer reattach, and getView() returns null.
        treeObserverRef.clear();
        viewRef.clear();
    }

    @Nullable
    public View getView() {
        return viewRef.get();
    }

    @Override
    public boolean onPreDraw() {
        scheduleCheck();
        // Returning true lets the draw go ahead; the tracker only observes it.
        return true;
    }

    private void scheduleCheck() {
        // For example, five pre-draws within 100 ms produce a single check.
        if (scheduled) {
            return;
        }
        scheduled = true;
        handler.postDelayed(checkRunnable, 100);
    }

    public void dump(@NonNull Printer pw, @NonNull String prefix) {
        pw.println(prefix + "ViewVisibilityTracker(scheduled:" + scheduled + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");

        pw.println(prefix + "  trackedView:");
        // May be null once the view has been collected, and prints as "null" then.
        View view = viewRef.get();
        if (view instanceof NativeAdView) {
            ((NativeAdView) view).dump(pw, prefix + "    ");
        } else {
            pw.println(prefix + "    " + view);
        }
    }
}
