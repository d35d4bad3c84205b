/*
 * Provides a NativeAdView subclass whose shared BUILDER inflates the story-card layout and
 * registers the icon, cover image, text, title, call-to-action, star rating, ad-choices and
 * attribution child views by resource ID. The constructors pass straight through to NativeAdView.
 */
package com.privito.sdk.banner;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.privito.sdk.R;

/**
 * Kept through code shrinking. The BUILDER's cast requires the inflated layout root to be this
 * class.
 */
@Keep
public class StoryCardNativeAdView extends NativeAdView {

    public static final NativeAdView.Builder BUILDER = new NativeAdView.Builder() {
        @Override
        public NativeAdView createAdView(Context context, ViewGroup parentView) {
            return inflateAdView(context, parentView);
        }

        public StoryCardNativeAdView inflateAdView(Context context, ViewGroup parentView) {
            // Inflates with attachToRoot false, so the parent, which may be null, is used only for
            // layout parameters. The cast throws ClassCastException if the layout root is not this
            // class.
            StoryCardNativeAdView nativeAdView = (StoryCardNativeAdView) LayoutInflater.from(context)
                .inflate(R.layout.amp_core_native_ad_story_card, parentView, false);
            nativeAdView.setIconView(R.id.native_ad_icon);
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

    public StoryCardNativeAdView(Context context) {
        super(context);
    }

    public StoryCardNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoryCardNativeAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
