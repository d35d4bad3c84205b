package com.privito.sdk.mediation;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Visibility checker based on view.getGlobalVisibleRect and view.getVisibility.
 */
public class StandaloneVisibilityChecker implements VisibilityChecker {
    /**
     * One Rect is shared by all calls and instances, so checks must not run concurrently.
     */
    private static final Rect visibleRect = new Rect();

    @Override
    public boolean isVisible(@Nullable final View view, @NonNull final VisibilityOptions options) {
        if (view == null || view.getVisibility() != View.VISIBLE || view.getParent() == null) {
            return false;
        }

        // A zero-sized view, or one with no visible rect on screen, is never visible.
        long viewArea = ((long) view.getHeight() * view.getWidth());
        if (viewArea > 0L && view.getGlobalVisibleRect(visibleRect)) {

            // Ensure sizes are in longs to avoid integer overflow.
            // The visible area is scaled by 100 to be compared with percentages.
            final long visibleArea = 100L * visibleRect.height() * visibleRect.width();
            final long adViewArea = ((long) view.getHeight() * view.getWidth());

            // Example: a 200x100 view with 200x50 on screen gives visibleArea 1,000,000 and
            // adViewArea 20,000. At minViewablePercent 50 the threshold is 1,000,000, so the check
            // passes.
            final boolean minPercentViewed = (visibleArea >= adViewArea * options.minViewablePercent);
            final boolean minHiddenPercentViewed = ((100L * adViewArea - visibleArea) < adViewArea * options.maxInvisiblePercent);
            return minPercentViewed && minHiddenPercentViewed;
        }
        return false;
    }

}
