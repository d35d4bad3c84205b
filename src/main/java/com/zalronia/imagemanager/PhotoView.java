/*
 * Adds step zoom to ImageViewTouchBase: zoomAtPoint moves the pivot to the touched point and zooms
 * by 1.5 in or out, and every zoom tells a hosting MediaActivity whether paging may go on.
 */
package com.zalronia.imagemanager;

import android.content.Context;

import com.zalronia.MediaActivity;

/**
 * A photo page that zooms in steps. While zoomed in, the hosting MediaActivity stops paging.
 */
public class PhotoView extends ImageViewTouchBase {

    private static final float STEP = 1.5f;
    private static final float MAX_SCALE = 8f;

    /** +1 zooms in, -1 zooms out on the next zoomAtPoint. */
    public int zoomDirection;

    public PhotoView(Context context) {
        super(context);
    }

    /**
     * Zooms one step around the screen point (x, y), never below 1 nor above MAX_SCALE.
     */
    public void zoomAtPoint(float x, float y) {
        // e.g. zooming in from 6 gives 9, clamped to 8; zooming out from 1.2 gives 0.8, clamped to
        // 1.
        float target = zoomDirection > 0 ? getScale() * STEP : getScale() / STEP;
        target = Math.max(1f, Math.min(MAX_SCALE, target));
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        // Turns screen coordinates into view-relative ones for the pivot.
        pivotX = x - loc[0];
        pivotY = y - loc[1];
        zoomTo(target, 200f);
    }

    @Override
    public void zoomTo(float target, float durationMs) {
        super.zoomTo(target, durationMs);
        // Paging stays off while the target is above 1; it comes back as a zoom-out to 1 starts,
        // not when the animation ends.
        if (getContext() instanceof MediaActivity) {
            ((MediaActivity) getContext()).setPagingEnabled(target <= 1f);
        }
    }
}
