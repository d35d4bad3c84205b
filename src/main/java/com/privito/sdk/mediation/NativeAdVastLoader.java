/*
 * Parses the VAST XML held in an ad's vast tag and hands back an ad with the parsed model
 * attached. load() fails synchronously when the tag is missing or its XML is empty. Otherwise it
 * enqueues a VastLoadable, which is given the media cache, on a single-thread dispatcher. On
 * success it rebuilds the ad with setVast and passes the result to the listener. Null results,
 * cancellation and errors all reach onVastFailedToLoad. No per-ad state is kept, and cancel()
 * simply delegates to the dispatcher.
 */
package com.privito.sdk.mediation;

import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.privito.sdk.consts.BannerType;
import com.privito.sdk.network.Loader;
import com.privito.sdk.network.LoaderSingleThreadDispatcher;
import com.privito.sdk.network.VastLoadable;
import com.privito.sdk.utils.MediaCache;
import com.privito.sdk.vast.domain.VastModel;

import java.io.IOException;

/**
 * NativeAdVastLoader can load vast assets from {@link com.privito.sdk.mediation.NativeAdData.AdData}
 * AdData contains a vast tag, it can be loaded with this class
 * Call {@link NativeAdVastLoader#load(NativeAdData.AdData, Listener)} to start loading
 * Call {@link NativeAdVastLoader#cancel()} to cancel loading
 */
@Keep
public class NativeAdVastLoader {

    private final Context context;
    protected final LoaderSingleThreadDispatcher loader;
    private final MediaCache mediaStorage;


    public NativeAdVastLoader(Context context) {
        this.context = context;
        loader = new LoaderSingleThreadDispatcher(context, "Privito_Loader_NativeAdMedia");
        // Uses the same native TTL as the media cache loader.
        mediaStorage = new MediaCache(context, BannerType.NATIVE.ttlMillis());
    }

    public void load(final NativeAdData.AdData adData, final Listener listener) {
        // Both a null tag and blank XML end here, before anything is enqueued.
        if (adData.vastTag == null || TextUtils.isEmpty(adData.vastTag.xml)) {
            listener.onVastFailedToLoad(new IOException("adData doesn't contains VAST xml"));
        } else {
            loader.enqueue(new VastLoadable(context, mediaStorage, adData.vastTag.xml), new VastCallback() {
                @Override
                void onVastLoaded(final VastModel vast) {
                    // The rebuilt ad reaches the listener, and adData itself is not changed here.
                    final NativeAdData.AdData newAdData = adData.newBuilder().setVastTag(new NativeAdData.Setter() {
                        @Override
                        public Object set(Object builder) {
                            return applyVast((NativeAdData.AdData.VastTag.Builder) builder);
                        }

                        private NativeAdData.AdData.VastTag.Builder applyVast(NativeAdData.AdData.VastTag.Builder vastTag) {
                            // The Setter receives the VastTag builder and attaches the parsed
                            // model.
                            return vastTag.setVast(vast);
                        }
                    }).build();
                    listener.onVastLoaded(newAdData);
                }

                @Override
                void onFailed(IOException e) {
                    // Load errors arrive with their own exception; a null result and a
                    // cancellation arrive as new IOExceptions.
                    listener.onVastFailedToLoad(e);
                }
            });
        }
    }

    public void cancel() {
        loader.cancel();
    }

    @Keep
    private static abstract class VastCallback implements Loader.Callback {
        @Override
        public final void onLoadCompleted(Loader.Loadable loadable) {
            VastModel vast = ((VastLoadable) loadable).getResult();
            if (vast == null) {
                onFailed(new IOException("Vast is null"));
            } else {
                onVastLoaded(vast);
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

        abstract void onVastLoaded(VastModel vast);

        abstract void onFailed(IOException exception);
    }

    public interface Listener {

        void onVastLoaded(NativeAdData.AdData newAdData);

        void onVastFailedToLoad(IOException exception);
    }

}
