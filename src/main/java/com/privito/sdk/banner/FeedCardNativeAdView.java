/*
 * Native ad view for list cards, built from a layout resource by the static BUILDER, which tells
 * the base view which child views show each ad asset.
 */
package com.privito.sdk.banner;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.privito.sdk.R;

@Keep
public class FeedCardNativeAdView extends NativeAdView {
    /**
     * Shared builder that other code calls to create this view for a given parent.
     */
    public static final Builder BUILDER = new Builder() {

        @Override
        public NativeAdView createAdView(final Context context, final ViewGroup parent) {
            return inflate(context, parent);
        }

        public FeedCardNativeAdView inflate(final Context context, final ViewGroup parent) {
            // Passing the parent with attach set to false applies the parent's layout params
            // without adding the view; the cast requires the layout's root element to be this
            // class.
            final FeedCardNativeAdView result = (FeedCardNativeAdView) LayoutInflater.from(context)
                    .inflate(R.layout.amp_core_native_ad_list_card, parent, false);
            // Each setter gets a child id from the inflated layout; the base view uses them to
            // place the icon, text, title, call to action, rating, ad choices and attribution.
            result.setIconView(R.id.native_ad_icon);
            result.setTextView(R.id.native_ad_text);
            result.setTitleView(R.id.native_ad_title);
            result.setCallToActionView(R.id.native_ad_call_to_action);
            result.setStarRatingView(R.id.native_ad_star_rating);
            result.setAdChoiceContainerView(R.id.native_ad_choices_container);
            result.setAdChoiceIconView(R.id.native_ad_choices_icon);
            result.setAdAttributionView(R.id.native_ad_attribution);
            return result;
        }
    };

    public FeedCardNativeAdView(final Context context) {
        super(context);
    }

    public FeedCardNativeAdView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedCardNativeAdView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
