/*
 * Records one impression per view once that view has stayed visible for the minimum time in its
 * ImpressionOptions. addView puts the view into trackedViews and hands it to the
 * VisibilityTracker, whose listener moves views into pollingViews when they are reported visible,
 * takes them out when they are reported invisible, and then asks for a poll. The PollingTask runs
 * on the Handler 250 ms after it is posted. It records the impression for each polling view whose
 * time has elapsed, removes that view from all tracking, and posts itself again while any view is
 * still polling. The pollingScheduled flag keeps schedulePoll from posting a second task while one
 * is already pending.
 */
package com.privito.sdk.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Printer;
import android.view.View;

import com.privito.sdk.banner.NativeAdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ImpressionTracker {
    /**
     * Views whose impression has not been recorded yet, with the data the poll needs; a view must
     * be here before a visibility report can start its timer.
     */
    private final Map<View, ImpressionInfo> trackedViews;
    /**
     * The tracked views that were last reported visible; only these are timed by the PollingTask.
     */
    private final Map<View, ImpressionInfo> pollingViews;
    private final Handler handler;
    private final ImpressionTracker.PollingTask pollingTask;
    private final VisibilityTracker visibilityTracker;
    /**
     * Package-private so the same listener object can be reached from outside the class; destroy
     * sets it to null.
     */
    VisibilityTracker.Listener visibilityListener;
    /**
     * Set when a poll is posted and cleared at the start of PollingTask.run, or by clear.
     */
    private boolean pollingScheduled;
    
    public ImpressionTracker(Context context) {
        // Weak-keyed maps mean the tracker does not keep a view reachable on its own, and the
        // main-looper Handler runs every poll on the main thread.
        this(new WeakHashMap<>(), new WeakHashMap<>(), VisibilityTracker.build(context), new Handler(Looper.getMainLooper()));
    }
    
    /**
     * Takes its maps, visibility tracker and handler as arguments, so any of them can be supplied
     * from outside instead of being created here.
     */
    ImpressionTracker(Map<View, ImpressionInfo> trackedViews, Map<View, ImpressionInfo> pollingViews, VisibilityTracker visibilityTracker, Handler handler) {
        this.trackedViews = trackedViews;
        this.pollingViews = pollingViews;
        this.visibilityTracker = visibilityTracker;
        // Visible views start timing, invisible views stop, and a poll is requested after every
        // report, even one whose lists are both empty.
        this.visibilityListener = new VisibilityTracker.Listener() {
            @Override
            public void onVisibilityChanged(List<View> visibleViews, List<View> invisibleViews) {
                for (View view : visibleViews) {
                    ImpressionTracker.this.addPollingView(view);
                }
                
                for (View view : invisibleViews) {
                    ImpressionTracker.this.removePollingView(view);
                }
                
                ImpressionTracker.this.schedulePoll();
            }
        };
        this.visibilityTracker.setListener(this.visibilityListener);
        this.handler = handler;
        this.pollingTask = new PollingTask();
    }
    
    public void addView(View view, final ImpressionTracker.ImpressionInterface impressionInterface, final VisibilityChecker visibilityChecker, ImpressionOptions impressionOptions) {
        this.trackView(view, new ImpressionTracker.ImpressionInfo(impressionInterface, visibilityChecker, impressionOptions));
    }
    
    /**
     * The comparison is by identity, so passing the same ImpressionInfo object again for the same
     * view does nothing and keeps its timer. A different object replaces the old registration
     * through removeView. If the impression is already recorded, the view ends up untracked.
     */
    void trackView(View view, ImpressionTracker.ImpressionInfo impressionInfo) {
        if (this.trackedViews.get(view) != impressionInfo) {
            this.removeView(view);
            if (!impressionInfo.impressionInterface.isImpressionRecorded()) {
                this.trackedViews.put(view, impressionInfo);
                this.visibilityTracker.addView(view, impressionInfo.visibilityChecker, impressionInfo.impressionOptions);
            }
        }
    }
    
    /**
     * Also called by the PollingTask once a view's time has elapsed, so the view leaves both maps
     * and the visibility tracker together.
     */
    public void removeView(View view) {
        this.trackedViews.remove(view);
        this.pollingViews.remove(view);
        this.visibilityTracker.removeView(view);
    }
    
    /**
     * Resetting pollingScheduled lets the next visibility report post a fresh poll.
     */
    public void clear() {
        this.trackedViews.clear();
        this.pollingViews.clear();
        this.visibilityTracker.clear();
        this.handler.removeMessages(0);
        this.pollingScheduled = false;
    }
    
    /**
     * Unlike clear, this also destroys the visibility tracker and drops the listener reference.
     */
    public void destroy() {
        this.clear();
        this.visibilityTracker.destroy();
        this.visibilityListener = null;
    }
    
    /**
     * Example: two visibility reports arriving 100 ms apart post one task, which runs 250 ms after
     * the first report.
     */
    void schedulePoll() {
        if (!this.pollingScheduled) {
            this.pollingScheduled = true;
            this.handler.postDelayed(this.pollingTask, 250L);
        }
    }
    
    /**
     * A view reported visible that is no longer in trackedViews is removed everywhere through
     * removeView instead of being timed.
     */
    private void addPollingView(View view) {
        ImpressionTracker.ImpressionInfo impressionInfo = this.trackedViews.get(view);
        if (impressionInfo == null) {
            this.removeView(view);
        } else {
            ImpressionTracker.ImpressionInfo existsImpressionInfo = this.pollingViews.get(view);
            // The timer starts when the view starts polling, that is when it becomes visible, so
            // a report for a view already polling does not reset the elapsed time.
            if (existsImpressionInfo == null || !impressionInfo.equals(existsImpressionInfo)) {
                impressionInfo.startTimeMillis = SystemClock.uptimeMillis();
                this.pollingViews.put(view, impressionInfo);
            }
        }
        
    }
    
    /**
     * The view stays tracked. If it becomes visible again it polls with a new start time.
     */
    private void removePollingView(View view) {
        pollingViews.remove(view);
    }
    
    /**
     * Supplied by the caller for each view. isImpressionRecorded is checked both before tracking
     * starts and again before recordImpression is called.
     */
    public interface ImpressionInterface {
        void recordImpression(final View view);
        
        boolean isImpressionRecorded();
    }
    
    /**
     * Per-view registration that bundles the callback, the visibility checker and the options with
     * the time the visible period began.
     */
    static class ImpressionInfo {
        final ImpressionTracker.ImpressionInterface impressionInterface;
        final ImpressionOptions impressionOptions;
        final VisibilityChecker visibilityChecker;
        /**
         * Set when this info is created in addView, and again each time the view becomes visible.
         */
        long startTimeMillis;
        
        ImpressionInfo(ImpressionInterface impressionInterface, VisibilityChecker visibilityChecker, ImpressionOptions impressionOptions) {
            this.impressionInterface = impressionInterface;
            this.visibilityChecker = visibilityChecker;
            this.impressionOptions = impressionOptions;
            this.startTimeMillis = SystemClock.uptimeMillis();
        }
        
        /**
         * Uses uptime, which does not advance while the device sleeps. Example: startTimeMillis
         * 10000 with minTimeViewedMillis 1000 gives false at 10999 and true at 11000.
         */
        boolean hasBeenViewedLongEnough() {
            return SystemClock.uptimeMillis() - this.startTimeMillis >= this.impressionOptions.minTimeViewedMillis;
        }
    }
    
    class PollingTask implements Runnable {
        /**
         * Finished views are collected here and removed after the loop. removeView changes
         * pollingViews, and changing it while iterating its entry set would make the iteration
         * fail.
         */
        private final ArrayList<View> pendingRemovals = new ArrayList<>();
        
        @Override
        public void run() {
            // Cleared first so that the schedulePoll call at the end of this run can post the next
            // poll.
            ImpressionTracker.this.pollingScheduled = false;
            for (Map.Entry<View, ImpressionTracker.ImpressionInfo> entry : ImpressionTracker.this.pollingViews.entrySet()) {
                ImpressionTracker.ImpressionInfo impressionInfo = entry.getValue();
                if (impressionInfo.hasBeenViewedLongEnough()) {
                    View view = entry.getKey();
                    if (!impressionInfo.impressionInterface.isImpressionRecorded()) {
                        impressionInfo.impressionInterface.recordImpression(view);
                    }
                    // The view is dropped even when the callback already reported an impression,
                    // so it is not polled again.
                    pendingRemovals.add(view);
                }
            }
            
            for (View view : pendingRemovals) {
                ImpressionTracker.this.removeView(view);
            }
            
            pendingRemovals.clear();
            
            // reschedule if needed
            if (!ImpressionTracker.this.pollingViews.isEmpty()) {
                ImpressionTracker.this.schedulePoll();
            }
        }
    }
    
    /**
     * Writes the tracker state, then each tracked and polling view, then the visibility tracker.
     * NativeAdView entries describe themselves with a deeper indent.
     */
    public void dump(Printer pw, String prefix) {
        pw.println(prefix + "ImpressionTracker(pollingScheduled:" + this.pollingScheduled + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");
        pw.println(prefix + "  trackedViews:");
        for (Map.Entry<View, ImpressionInfo> entry : trackedViews.entrySet()) {
            if (entry.getKey() instanceof NativeAdView) {
                ((NativeAdView) entry.getKey()).dump(pw, prefix + "    ");
            } else {
                pw.println(prefix + "    " + entry.getKey().toString());
            }
        }
        pw.println(prefix + "  pollingViews:");
        for (Map.Entry<View, ImpressionInfo> entry : pollingViews.entrySet()) {
            if (entry.getKey() instanceof NativeAdView) {
                ((NativeAdView) entry.getKey()).dump(pw, prefix + "    ");
            } else {
                pw.println(prefix + "    " + entry.getKey().toString());
            }
        }
        this.visibilityTracker.dump(pw, prefix + "  ");
    }
}
