/*
 * Downloads a VAST media file into the native-ad media cache and broadcasts the outcome. Each
 * load() call enqueues a MediaStorageLoadable on a static-thread dispatcher, passing the media URL
 * along with it. The callback reports either success, with the original URL and the URL it
 * resulted in, or failure, with a reason string. Both go through VastMediaLoadingEventSubscriber.
 * No listener is kept, so results leave only through those events.
 */
package com.privito.sdk.mediation;

import android.content.Context;
import android.support.annotation.Keep;

import com.privito.sdk.consts.BannerType;
import com.privito.sdk.network.Loader;
import com.privito.sdk.network.LoaderStaticThreadDispatcher;
import com.privito.sdk.network.MediaStorageLoadable;
import com.privito.sdk.utils.MediaCache;
import com.privito.sdk.vast.VastMediaLoadingEventSubscriber;
import com.privito.sdk.vast.domain.VastMediaModel;

import java.io.IOException;

/**
 * NativeAdVastCacheLoader can load VAST media into cache
 */
@Keep
public class NativeAdVastCacheLoader {

    private final Context context;
    private final LoaderStaticThreadDispatcher mediaLoader;
    private final MediaCache mediaStorage;


    public NativeAdVastCacheLoader(Context context) {
        this.context = context;
        mediaLoader = new LoaderStaticThreadDispatcher("Privito_Loader_NativeAdMediaCache");
        // Cache entries live for the native banner type's TTL.
        mediaStorage = new MediaCache(context, BannerType.NATIVE.ttlMillis());
    }

    public void load(final VastMediaModel mediaData) {
        final MediaStorageLoadable loadable = new MediaStorageLoadable(mediaStorage, mediaData.mediaUrl);
        final MediaStorageCallback callback = new MediaStorageCallback() {
            @Override
            protected void onMediaLoaded(String mediaUrl) {
                // Sends both the requested URL and the URL the cache load returned, so receivers
                // can match the result to its request.
                VastMediaLoadingEventSubscriber.sendLoaded(context, mediaData.mediaUrl, mediaUrl);
            }

            @Override
            public void onFailed(String reason) {
                VastMediaLoadingEventSubscriber.sendError(context, mediaData.mediaUrl, reason);
            }
        };
        // The media URL is passed as the first argument next to the loadable and its callback.
        mediaLoader.enqueue(mediaData.mediaUrl, loadable, callback);
    }

    @Keep
    abstract static class MediaStorageCallback implements Loader.Callback {

        @Override
        public final void onLoadCompleted(Loader.Loadable loadable) {
            String result = ((MediaStorageLoadable) loadable).getResult();
            if (result == null) {
                onFailed("Vast media url is null");
            } else {
                onMediaLoaded(result);
            }
        }

        @Override
        public final void onLoadCanceled(Loader.Loadable loadable) {
            onFailed("Load canceled");
        }

        @Override
        public final void onLoadError(Loader.Loadable loadable, IOException exception) {
            // The reason is the exception's message, which may be null.
            onFailed(exception.getMessage());
        }

        protected abstract void onMediaLoaded(String mediaUrl);

        protected abstract void onFailed(String reason);
    }

}
