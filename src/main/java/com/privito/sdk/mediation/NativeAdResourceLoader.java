/*
 * Downloads the bitmaps that an ad's icon, main image and AdChoice icon point to, and merges each
 * one into a rebuilt ad. load() enqueues one image request on a shared dispatcher for each part
 * that has a non-empty URL. Each success callback rebuilds the shared ad field with the bitmap as
 * a drawable plus its pixel size. Once every part that is present has a drawable, the listener
 * receives the finished ad and the field is reset to null. A failure clears the field, cancels the
 * dispatcher and reports the error; a null field turns later callbacks into no-ops.
 */
package com.privito.sdk.mediation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.privito.sdk.network.ImageLoadable;
import com.privito.sdk.network.Loader;
import com.privito.sdk.network.LoaderSingleThreadDispatcher;

import java.io.IOException;

/**
 * NativeAdResourceLoader can load drawables from {@link com.privito.sdk.mediation.NativeAdData.AdData}
 * Loads an icon, an image and an AdChoice icon
 * Call {@link NativeAdResourceLoader#load(NativeAdData.AdData, Listener)} to start loading
 * Call {@link NativeAdResourceLoader#cancel()} to cancel loading
 */
@Keep
public class NativeAdResourceLoader {

    private final Context context;
    private final Resources resources;
    /**
     * One dispatcher carries every request for this loader, so a single cancel() call reaches the
     * icon, image and AdChoice requests alike.
     */
    protected final LoaderSingleThreadDispatcher loader;
    /**
     * The ad as merged so far; it is null when idle, finished, failed or cancelled, and every
     * callback checks it before merging.
     */
    protected NativeAdData.AdData ad;

    public NativeAdResourceLoader(Context context) {
        this.context = context;
        this.resources = context.getResources();
        loader = new LoaderSingleThreadDispatcher(context, "Privito_Loader_NativeAdResources");
    }

    /**
     * Expects a non-null ad and listener. For example, an ad with only an icon URL enqueues one
     * request, and its success callback is the one that completes the load.
     */
    public void load(final NativeAdData.AdData ad, final Listener listener) {
        // When nothing needs loading, for instance because all three parts are null or already
        // hold drawables, the listener is called synchronously and the ad field is left untouched.
        if (hasAllResources(ad)) {
            listener.onAllResourceLoaded(ad.newBuilder().build());
            return;
        }
        // Stored before any request is enqueued, so that callbacks find a non-null ad to merge
        // into.
        this.ad = ad;
        // A part that is null or has an empty URL gets no request.
        if (ad.icon != null && !TextUtils.isEmpty(ad.icon.url)) {
            // Each enqueue runs while holding the loader's monitor.
            synchronized (loader) {
                loader.enqueue(
                        new ImageLoadable(context, ad.icon.url),
                        new ImageCallback() {
                            @Override
                            protected void onBitmapLoaded(final Bitmap bitmap) {
                                // The load was cancelled, failed or already completed, so this
                                // bitmap is dropped.
                                if (NativeAdResourceLoader.this.ad == null) {
                                    return;
                                }
                                // The Setter receives the icon's Image builder and returns it with
                                // the bitmap applied; build() then replaces the shared ad.
                                NativeAdResourceLoader.this.ad = NativeAdResourceLoader.this.ad.newBuilder().setIcon(new NativeAdData.Setter() {
                                    @Override
                                    public Object set(Object builder) {
                                        return applyBitmap((NativeAdData.AdData.Image.Builder) builder);
                                    }

                                    private NativeAdData.AdData.Image.Builder applyBitmap(final NativeAdData.AdData.Image.Builder builder) {
                                        // The drawable wraps the bitmap with the app's Resources,
                                        // and the size comes from the bitmap itself; a 120x80
                                        // bitmap gives width 120 and height 80.
                                        return builder.setDrawable(new BitmapDrawable(resources, bitmap)).setSizePixels(new NativeAdData.AdData.Image.SizePixels.Builder().setWidth(bitmap.getWidth()).setHeight(bitmap.getHeight()));
                                    }
                                }).build();
                                // The check runs after every merge, so whichever request finishes
                                // last triggers completion. With an icon and an image, the first
                                // callback finds the other part still missing and the second one
                                // completes.
                                if (hasAllResources(NativeAdResourceLoader.this.ad)) {
                                    listener.onAllResourceLoaded(NativeAdResourceLoader.this.ad.newBuilder().build());
                                    // Clearing the field makes any callback that arrives later
                                    // return early.
                                    NativeAdResourceLoader.this.ad = null;
                                }
                            }

                            @Override
                            protected void onFailed(IOException e) {
                                // The field is cleared first so other callbacks drop their
                                // results, then the remaining requests are cancelled, and only
                                // then is the error reported.
                                NativeAdResourceLoader.this.ad = null;
                                loader.cancel();
                                listener.onFailedToLoad(e);
                            }
                        });
            }
        }
        // Same flow as the icon, applied to the main image.
        if (ad.image != null && !TextUtils.isEmpty(ad.image.url)) {
            synchronized (loader) {
                loader.enqueue(
                        new ImageLoadable(context, ad.image.url),
                        new ImageCallback() {
                            @Override
                            protected void onBitmapLoaded(final Bitmap bitmap) {
                                if (NativeAdResourceLoader.this.ad == null) {
                                    return;
                                }
                                NativeAdResourceLoader.this.ad = NativeAdResourceLoader.this.ad.newBuilder().setImage(new NativeAdData.Setter() {
                                    @Override
                                    public Object set(Object builder) {
                                        return applyBitmap((NativeAdData.AdData.Image.Builder) builder);
                                    }

                                    private NativeAdData.AdData.Image.Builder applyBitmap(final NativeAdData.AdData.Image.Builder builder) {
                                        return builder.setDrawable(new BitmapDrawable(resources, bitmap)).setSizePixels(new NativeAdData.AdData.Image.SizePixels.Builder().setWidth(bitmap.getWidth()).setHeight(bitmap.getHeight()));
                                    }
                                }).build();
                                if (hasAllResources(NativeAdResourceLoader.this.ad)) {
                                    listener.onAllResourceLoaded(NativeAdResourceLoader.this.ad.newBuilder().build());
                                    NativeAdResourceLoader.this.ad = null;
                                }
                            }

                            @Override
                            protected void onFailed(IOException e) {
                                NativeAdResourceLoader.this.ad = null;
                                loader.cancel();
                                listener.onFailedToLoad(e);
                            }
                        });
            }
        }

        // Same flow again; the URL read here is the one on the AdChoice icon.
        if (ad.adChoice != null && !TextUtils.isEmpty(ad.adChoice.icon.url)) {
            synchronized (loader) {
                loader.enqueue(new ImageLoadable(context, ad.adChoice.icon.url), new ImageCallback() {
                    @Override
                    protected void onBitmapLoaded(final Bitmap bitmap) {
                        if (NativeAdResourceLoader.this.ad == null) {
                            return;
                        }
                        // Two levels of Setter: the outer one edits the AdChoice builder, and the
                        // inner one edits that AdChoice's icon Image builder.
                        NativeAdResourceLoader.this.ad = NativeAdResourceLoader.this.ad.newBuilder().setAdChoice(new NativeAdData.Setter() {
                            @Override
                            public Object set(Object builder) {
                                return applyAdChoice((NativeAdData.AdData.AdChoice.Builder) builder);
                            }

                            private NativeAdData.AdData.AdChoice.Builder applyAdChoice(NativeAdData.AdData.AdChoice.Builder adChoice) {
                                return adChoice.setIcon(new NativeAdData.Setter() {
                                    @Override
                                    public Object set(Object builder) {
                                        return applyBitmap((NativeAdData.AdData.Image.Builder) builder);
                                    }

                                    private NativeAdData.AdData.Image.Builder applyBitmap(final NativeAdData.AdData.Image.Builder builder) {
                                        return builder.setDrawable(new BitmapDrawable(resources, bitmap)).setSizePixels(new NativeAdData.AdData.Image.SizePixels.Builder().setWidth(bitmap.getWidth()).setHeight(bitmap.getHeight()));
                                    }
                                });
                            }
                        }).build();
                        if (hasAllResources(NativeAdResourceLoader.this.ad)) {
                            listener.onAllResourceLoaded(NativeAdResourceLoader.this.ad.newBuilder().build());
                            NativeAdResourceLoader.this.ad = null;
                        }
                    }

                    @Override
                    protected void onFailed(IOException e) {
                        NativeAdResourceLoader.this.ad = null;
                        loader.cancel();
                        listener.onFailedToLoad(e);
                    }
                });
            }
        }
    }

    /**
     * A part counts as done when it is absent or already has a drawable, so an ad with all three
     * parts null returns true.
     */
    protected boolean hasAllResources(NativeAdData.AdData ad) {
        return (ad.icon == null || ad.icon.drawable != null)
                &&
                (ad.image == null || ad.image.drawable != null)
                &&
                (ad.adChoice == null || ad.adChoice.icon.drawable != null);
    }

    /**
     * Nulling the ad makes any callback already in flight return early.
     */
    public void cancel() {
        ad = null;
        loader.cancel();
    }

    @Keep
    public static abstract class ImageCallback implements Loader.Callback {
        @Override
        public final void onLoadCompleted(Loader.Loadable loadable) {
            // The cast assumes the dispatcher hands back the ImageLoadable that was enqueued with
            // this callback.
            Bitmap result = (((ImageLoadable) loadable).getResult());
            if (result == null) {
                onFailed(new IOException("Bitmap is null"));
            } else {
                onBitmapLoaded(result);
            }
        }

        @Override
        public final void onLoadCanceled(Loader.Loadable loadable) {
            onFailed(new IOException("Load canceled"));
        }

        @Override
        public final void onLoadError(Loader.Loadable loadable, IOException exception) {
            onFailed(exception);
        }

        protected abstract void onBitmapLoaded(Bitmap bitmap);

        protected abstract void onFailed(IOException exception);
    }

    public interface Listener {

        void onAllResourceLoaded(NativeAdData.AdData adData);

        void onFailedToLoad(IOException e);
    }
}
