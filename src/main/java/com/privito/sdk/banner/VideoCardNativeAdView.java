/*
 * Native ad view for a video card layout, created through the static BUILDER. The builder inflates
 * the layout without attaching it to the parent. It then registers the ids of the icon, media,
 * image, text, title, call-to-action, rating, ad choices and attribution views on the new view.
 */
package com.privito.sdk.banner;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.privito.sdk.R;

/**
 * Keep stops code shrinking from removing or renaming this class, which layout inflation creates
 * by reflection from XML.
 */
@Keep
public class VideoCardNativeAdView extends NativeAdView {
    public static final NativeAdView.Builder BUILDER = new NativeAdView.Builder() {
        @Override
        public NativeAdView createAdView(Context context, ViewGroup parent) {
            return buildVideoCardView(context, parent);
        }

        // Inflates the video card layout and binds its child views.
        public VideoCardNativeAdView buildVideoCardView(Context context, ViewGroup parent) {
            // The cast requires the layout's root element to be this class, or it throws
            // ClassCastException. Passing parent with attachToRoot false lets the parent supply
            // layout params but leaves adding the view to the caller.
            VideoCardNativeAdView nativeAdView = (VideoCardNativeAdView) LayoutInflater.from(context)
                    .inflate(R.layout.amp_core_native_ad_video_card, parent, false);
            nativeAdView.setIconView(R.id.native_ad_icon);
            nativeAdView.setMediaContainerView(R.id.native_ad_media_container);
            nativeAdView.setCoverImageView(R.id.native_ad_image);
            nativeAdView.setTextView(R.id.native_ad_text);
            nativeAdView.setTitleView(R.id.native_ad_title);
            nativeAdView.setCallToActionView(R.id.native_ad_call_to_action);
            nativeAdView.setStarRatingView(R.id.native_ad_star_rating);
            nativeAdView.setAdChoiceContainerView(R.id.native_ad_choices_container);
            nativeAdView.setAdChoiceIconView(R.id.native_ad_choices_icon);
            nativeAdView.setAdAttributionView(R.id.native_ad_attribution);
            return nativeAdView;
        }
    };

    public VideoCardNativeAdView(Context context) {
        super(context);
    }

    /**
     * This is the constructor LayoutInflater calls when it builds the view from XML.
     */
    public VideoCardNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoCardNativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
