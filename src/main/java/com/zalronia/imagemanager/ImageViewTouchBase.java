/*
 * Keeps a rotation, a zoom scale and a pivot, and rebuilds the whole image matrix from them
 * whenever one changes or the view is resized. setRotatedBitmap and zoomTo are the entry points,
 * and both end in updateMatrix. updateMatrix does nothing until the view has a drawable and a
 * non-zero size, so onSizeChanged applies any state set before layout.
 */
package com.zalronia.imagemanager;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * An ImageView that fits its (rotated) bitmap in the view, then rotates it by a multiple of 90
 * degrees and zooms it around a pivot (the view centre unless a subclass moves it). Scale 1 is
 * the fitted size.
 */
public class ImageViewTouchBase extends ImageView {

    private int rotation;
    private float scale = 1f;
    /**
     * View coordinates of the zoom pivot; a negative value means the view centre.
     */
    protected float pivotX = -1, pivotY = -1;
    private ValueAnimator animator;

    public ImageViewTouchBase(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Shows bm unrotated; reset also brings the zoom back to 1.
     */
    public void setImageBitmapReset(Bitmap bm, boolean reset) {
        setRotatedBitmap(bm, 0, reset);
    }

    /**
     * Shows bm rotated by degrees (absolute, any multiple of 90); updateZoom brings the zoom back
     * to 1.
     */
    public void setRotatedBitmap(Bitmap bm, int degrees, boolean updateZoom) {
        rotation = degrees;
        if (updateZoom) {
            scale = 1f;
            pivotX = pivotY = -1;
        }
        setImageDrawable(bm == null ? null : new BitmapDrawable(getResources(), bm));
        updateMatrix();
    }

    /** The shown bitmap's drawable, or null when none is set. */
    public BitmapDrawable getDisplayBitmap() {
        Drawable d = getDrawable();
        return d instanceof BitmapDrawable ? (BitmapDrawable) d : null;
    }

    public float getScale() {
        return scale;
    }

    /** Zooms to scale, animated over durationMs. */
    public void zoomTo(float target, float durationMs) {
        // Cancels a running zoom so its updates stop overwriting scale; the new one starts where
        // the old stopped, e.g. halfway through 1 to 2, a zoom to 1 animates from 1.5.
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(scale, target);
        animator.setDuration((long) durationMs);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                scale = (Float) a.getAnimatedValue();
                updateMatrix();
            }
        });
        animator.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private void updateMatrix() {
        Drawable d = getDrawable();
        int vw = getWidth(), vh = getHeight();
        if (d == null || vw == 0 || vh == 0) return;
        float bw = d.getIntrinsicWidth(), bh = d.getIntrinsicHeight();
        // A quarter turn swaps the sides that must fit.
        boolean turned = (rotation / 90) % 2 != 0;
        // e.g. a 400x200 bitmap turned 90 degrees in a 300x600 view gives min(300/200, 600/400) =
        // 1.5.
        float fit = turned ? Math.min(vw / bh, vh / bw) : Math.min(vw / bw, vh / bh);
        Matrix m = new Matrix();
        // The bitmap is centred on the origin, rotated and fitted about it, then moved to the view
        // centre. The zoom comes last, around the pivot, so scale 1 leaves the fitted image as it
        // is.
        m.postTranslate(-bw / 2f, -bh / 2f);
        m.postRotate(rotation);
        m.postScale(fit, fit);
        m.postTranslate(vw / 2f, vh / 2f);
        m.postScale(scale, scale, pivotX < 0 ? vw / 2f : pivotX, pivotY < 0 ? vh / 2f : pivotY);
        setImageMatrix(m);
    }
}
