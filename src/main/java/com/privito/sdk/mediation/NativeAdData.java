/*
 * Immutable model of a native ad made of three parts: display content (AdData), tracking URL lists
 * (Callbacks) and a click destination with a fallback (ClickUrl). Every type has a nested Builder
 * that starts empty, from an existing instance through newBuilder, or from parsed JSON. A change
 * is made by copying the instance into a builder, editing it and building again; updateCacheStatus
 * does this down to the VAST media model. Many builders return null instead of an object when a
 * required value is absent, so image, icon, vastTag, starRating, adChoice and clickUrl can each be
 * null. The top-level Builder reads the keys native, callbacks, url and adChoice.
 */
package com.privito.sdk.mediation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.privito.sdk.logger.Logger;
import com.privito.sdk.vast.domain.CacheStatus;
import com.privito.sdk.vast.domain.VastMediaModel;
import com.privito.sdk.vast.domain.VastModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * When built through Builder, adData and callbacks are never null, because Builder.build returns
 * null without them; only clickUrl is optional.
 */
public class NativeAdData {
    public final AdData adData;
    public final Callbacks callbacks;
    /**
     * Null when the url JSON had neither a direct nor a fallback URL.
     */
    public final ClickUrl clickUrl;
    
    /**
     * Private, so instances come only from Builder.build.
     */
    private NativeAdData(AdData adData, Callbacks callbacks, ClickUrl clickUrl) {
        this.adData = adData;
        this.callbacks = callbacks;
        this.clickUrl = clickUrl;
    }
    
    /**
     * Starting point for a modified copy: edit the returned builder and build it.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }
    
    /**
     * Does nothing when the ad has no click URL.
     */
    public void openDestinationUrl(Context context) {
        if (this.clickUrl != null) {
            this.clickUrl.openDestinationUrl(context);
        }
    }
    
    /**
     * Edits one nested builder. The caller receives the current builder, which is created empty
     * when the parent had none, and returns the builder to keep. That can be the same builder
     * after its setters ran, or a replacement. Example: setStarRating(b -> b.setValue(4.0)) on a
     * builder with no rating creates an empty Rating.Builder, sets its value, and stores it.
     */
    public interface Setter<T> {
        T set(T item);
    }
    
    /**
     * Lists of tracking URLs to call on click and on impression. Neither list can be changed
     * through these fields, and both are empty rather than null when built through Builder.
     */
    public static class Callbacks {
        public final List<String> clickUrls, impressionUrls;
        
        private Callbacks(List<String> clickUrls, List<String> impressionUrls) {
            // unmodifiableList rejects null, which is why Builder.build always supplies a list,
            // empty when none was parsed.
            this.clickUrls = Collections.unmodifiableList(clickUrls);
            this.impressionUrls = Collections.unmodifiableList(impressionUrls);
        }
        
        public Builder newBuilder() {
            return new Builder(this);
        }
        
        /**
         * Collects URL strings for one Callbacks list; with no source it builds an empty list.
         */
        public static class ListBuilder {
            private List<String> urls;
            
            public ListBuilder() {
            }
            
            /**
             * Copies the source list, so later changes to the source do not reach this builder.
             */
            public ListBuilder(List<String> urls) {
                this.urls = new ArrayList<>(urls);
            }
            
            /**
             * Keeps only non-empty entries. Example: ["u1", "", "u2"] yields [u1, u2], and an
             * empty array yields an empty list.
             */
            public ListBuilder(JSONArray urls) {
                int len = urls.length();
                this.urls = new ArrayList<>(len);
                for (int i = 0; i < len; i++) {
                    String url = urls.optString(i, null);
                    if (!TextUtils.isEmpty(url)) {
                        this.urls.add(url);
                    }
                }
            }
            
            /**
             * Never returns null: a builder made with the no-argument constructor yields an
             * immutable empty list.
             */
            public List<String> build() {
                return this.urls == null ? Collections.<String>emptyList() : this.urls;
            }
        }
        
        public static class Builder {
            private ListBuilder clickUrlsBuilder, impressionUrlsBuilder;
            
            /**
             * Copies both lists from an existing Callbacks into fresh ListBuilders.
             */
            public Builder(Callbacks callbacks) {
                this.clickUrlsBuilder = new ListBuilder(callbacks.clickUrls);
                this.impressionUrlsBuilder = new ListBuilder(callbacks.impressionUrls);
            }
            
            /**
             * A missing key, or one that is not an array, leaves that ListBuilder null; build then
             * substitutes an empty list.
             */
            public Builder(JSONObject callbacks) {
                if (callbacks.optJSONArray("click") != null) {
                    this.clickUrlsBuilder = new ListBuilder(callbacks.optJSONArray("click"));
                }
                if (callbacks.optJSONArray("impression") != null) {
                    this.impressionUrlsBuilder = new ListBuilder(callbacks.optJSONArray("impression"));
                }
            }
            
            /**
             * Fills in any list that was not parsed, so Callbacks always receives two non-null
             * lists.
             */
            public Callbacks build() {
                if (this.clickUrlsBuilder == null) {
                    this.clickUrlsBuilder = new ListBuilder();
                }
                if (this.impressionUrlsBuilder == null) {
                    this.impressionUrlsBuilder = new ListBuilder();
                }
                return new Callbacks(this.clickUrlsBuilder.build(), this.impressionUrlsBuilder.build());
            }
        }
    }
    
    /**
     * Where a click should lead: the direct URL is tried first and the fallback only when the
     * direct one cannot be opened.
     */
    public static class ClickUrl {
        private final String directUrl;
        private final String fallbackUrl;
        
        ClickUrl(String directUrl, String fallbackUrl) {
            this.directUrl = directUrl;
            this.fallbackUrl = fallbackUrl;
        }
        
        /**
         * ACTION_VIEW on the parsed URL. FLAG_ACTIVITY_NEW_TASK lets startActivity work from a
         * Context that is not an Activity.
         */
        private static Intent createViewIntent(String url) {
            return new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse(url))
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        
        /**
         * Example: if the direct URL is empty or no installed app handles it, the fallback is
         * tried. If both fail, nothing opens and only the error log shows it.
         */
        public void openDestinationUrl(Context context) {
            if (!this.tryOpenUrl(context, this.directUrl)) {
                this.tryOpenUrl(context, this.fallbackUrl);
            }
        }
        
        /**
         * Returns true only when startActivity did not throw ActivityNotFoundException. A null or
         * empty URL returns false without building an intent, and other exceptions are not caught
         * here.
         */
        boolean tryOpenUrl(Context context, String url) {
            if (!TextUtils.isEmpty(url)) {
                Intent intent = ClickUrl.createViewIntent(url);
                try {
                    context.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    Logger.error("Cannot open " + intent.toUri(0));
                }
            }
            return false;
        }
        
        public Builder newBuilder() {
            return new Builder(this);
        }
        
        public static class Builder {
            private final String directUrl, fallbackUrl;
            
            public Builder(ClickUrl clickUrl) {
                this.directUrl = clickUrl.directUrl;
                this.fallbackUrl = clickUrl.fallbackUrl;
            }
            
            /**
             * Absent keys become null through the null fallback of optString.
             */
            public Builder(JSONObject url) {
                this.directUrl = url.optString("direct", null);
                this.fallbackUrl = url.optString("fallback", null);
            }
            
            /**
             * Returns null when both URLs are empty, so a present but empty url object gives the
             * ad no ClickUrl.
             */
            public ClickUrl build() {
                return TextUtils.isEmpty(this.directUrl) && TextUtils.isEmpty(this.fallbackUrl) ? null : new ClickUrl(this.directUrl, this.fallbackUrl);
            }
        }
    }
    
    /**
     * Display content of the ad. Any of its fields may be null, including the nested parts whose
     * builders refuse to build without their required values.
     */
    public static class AdData {
        public final Image image, icon;
        public final VastTag vastTag;
        public final String text, title, callToAction;
        public final Rating starRating;
        public final AdChoice adChoice;
        
        private AdData(
                Image image,
                Image icon,
                VastTag vastTag,
                String body,
                String title,
                String callToAction,
                Rating starRating,
                AdChoice adChoice
        ) {
            this.image = image;
            this.icon = icon;
            this.vastTag = vastTag;
            // The constructor's body argument is stored as text, which is read from the JSON key
            // text.
            this.text = body;
            this.title = title;
            this.callToAction = callToAction;
            this.starRating = starRating;
            this.adChoice = adChoice;
        }
        
        /**
         * Returns the same instance when there is no media model to update. Otherwise it rebuilds
         * along the path AdData, VastTag, VastModel and media model, changing only the cache
         * status, and every other value comes through the copying builders.
         */
        public static AdData updateCacheStatus(final AdData adData, final CacheStatus cacheStatus) {
            if (adData.vastTag == null || adData.vastTag.vast == null || adData.vastTag.vast.mediaModel == null) {
                return adData;
            }
            
            return adData.newBuilder().setVastTag(new Setter<VastTag.Builder>() {
                @Override
                public VastTag.Builder set(VastTag.Builder builder) {
                    // Starts from the original VAST model, which is the same model the VastTag
                    // builder copied in through newBuilder.
                    VastModel.Builder vastBuilder = adData.vastTag.vast.newBuilder();
                    
                    return builder.setVast(vastBuilder.setVastMediaModel(new VastModel.Setter<VastMediaModel.Builder>() {
                        @Override
                        public VastMediaModel.Builder set(VastMediaModel.Builder builder) {
                            return builder.setCacheStatus(cacheStatus);
                        }
                    }).build());
                }
            }).build();
        }
        
        public Builder newBuilder() {
            return new Builder(this);
        }
        
        /**
         * The ad's choice badge: an icon image, an optional caption and a click URL.
         */
        public static class AdChoice {
            public final Image icon;
            public final String iconCaption, clickUrl;
            
            private AdChoice(Image icon, String iconCaption, String clickUrl) {
                this.icon = icon;
                this.iconCaption = iconCaption;
                this.clickUrl = clickUrl;
            }
            
            public Builder newBuilder() {
                return new Builder(this);
            }
            
            public static class Builder {
                private Image.Builder icon;
                private String iconCaption, clickUrl;
                
                public Builder() {
                }
                
                /**
                 * Calls adChoice.icon without a null check, which holds for any AdChoice from
                 * build, because build requires an icon.
                 */
                public Builder(AdChoice adChoice) {
                    this.icon = adChoice.icon.newBuilder();
                    this.iconCaption = adChoice.iconCaption;
                    this.clickUrl = adChoice.clickUrl;
                }
                
                /**
                 * Reads the icon only as a URL; caption and click URL stay null when their keys
                 * are absent.
                 */
                public Builder(JSONObject adChoice) {
                    if (adChoice.optString("icon", null) != null) {
                        this.icon = new Image.Builder().setUrl(adChoice.optString("icon", null));
                    }
                    this.iconCaption = adChoice.optString("iconCaption", null);
                    this.clickUrl = adChoice.optString("clickUrl", null);
                }
                
                /**
                 * Same Setter pattern as AdData.Builder: an empty Image.Builder is created when
                 * none exists, then replaced by what the setter returns.
                 */
                public Builder setIcon(Setter<Image.Builder> icon) {
                    if (this.icon == null) {
                        this.icon = new Image.Builder();
                    }
                    this.icon = icon.set(this.icon);
                    return this;
                }
                
                public Builder setIconCaption(String iconCaption) {
                    this.iconCaption = iconCaption;
                    return this;
                }
                
                public Builder setClickUrl(String clickUrl) {
                    this.clickUrl = clickUrl;
                    return this;
                }
                
                /**
                 * Needs both a built icon and a non-empty click URL. Example: an icon URL with
                 * clickUrl "" gives null, and the AdData's adChoice is then null.
                 */
                public AdChoice build() {
                    Image icon = this.icon == null ? null : this.icon.build();
                    return icon != null && !TextUtils.isEmpty(this.clickUrl) ? new AdChoice(icon, this.iconCaption, this.clickUrl) : null;
                }
            }
        }
        
        /**
         * VAST data as raw XML, as a parsed VastModel, or both.
         */
        public static class VastTag {
            public final String xml;
            public final VastModel vast;
            
            private VastTag(String xml, VastModel vast) {
                this.xml = xml;
                this.vast = vast;
            }
            
            public Builder newBuilder() {
                return new Builder(this);
            }
            
            public static class Builder {
                private String xml;
                private VastModel vast;
                
                public Builder() {
                }
                
                public Builder(VastTag vastTag) {
                    this.xml = vastTag.xml;
                    this.vast = vastTag.vast;
                }
                
                public Builder setXml(String xml) {
                    this.xml = xml;
                    return this;
                }
                
                public Builder setVast(VastModel vast) {
                    this.vast = vast;
                    return this;
                }
                
                public VastTag build() {
                    // Returns null only when there is no model and the XML is null or empty; XML
                    // alone is enough to build.
                    return this.vast == null && TextUtils.isEmpty(this.xml) ? null : new VastTag(this.xml, this.vast);
                }
            }
        }
        
        /**
         * An image known by URL, by an already loaded Drawable, or by both, with an optional pixel
         * size.
         */
        public static class Image {
            public final String url;
            public final Drawable drawable;
            public final SizePixels sizePixels;
            
            private Image(String url, Drawable drawable, SizePixels sizePixels) {
                this.url = url;
                this.drawable = drawable;
                this.sizePixels = sizePixels;
            }
            
            public Builder newBuilder() {
                return new Builder(this);
            }
            
            public static class Builder {
                private String url;
                private Drawable drawable;
                private SizePixels.Builder sizePixels;
                
                public Builder() {
                }
                
                /**
                 * The size is turned back into a builder, so it can be edited before the next
                 * build.
                 */
                public Builder(Image origin) {
                    this.url = origin.url;
                    this.drawable = origin.drawable;
                    this.sizePixels = origin.sizePixels == null ? null : origin.sizePixels.newBuilder();
                }
                
                public Builder setUrl(String url) {
                    this.url = url;
                    return this;
                }
                
                public Builder setDrawable(Drawable drawable) {
                    this.drawable = drawable;
                    return this;
                }
                
                public Builder setSizePixels(SizePixels.Builder sizePixels) {
                    this.sizePixels = sizePixels;
                    return this;
                }
                
                /**
                 * Returns null when there is neither a drawable nor a non-empty URL. The size is
                 * dropped when its builder lacks width or height.
                 */
                public Image build() {
                    return drawable == null && TextUtils.isEmpty(url) ? null : new Image(url, drawable, sizePixels != null ? sizePixels.build() : null);
                }
            }
            
            /**
             * Width and height in pixels, with no range check.
             */
            public static final class SizePixels {
                public final int width, height;
                
                public SizePixels(int width, int height) {
                    this.width = width;
                    this.height = height;
                }
                
                /**
                 * Width over height. Example: 300x250 gives 1.2; a height of 0 gives 1 instead of
                 * dividing by zero.
                 */
                public float getAspectRatio() {
                    return height != 0 ? ((float) width) / height : 1;
                }
                
                public Builder newBuilder() {
                    return new Builder(this);
                }
                
                public static class Builder {
                    private Integer width, height;
                    
                    public Builder() {
                    }
                    
                    /**
                     * Private, so it is reached only through SizePixels.newBuilder.
                     */
                    private Builder(SizePixels sizePixels) {
                        this.width = sizePixels.width;
                        this.height = sizePixels.height;
                    }
                    
                    public Builder setWidth(Integer width) {
                        this.width = width;
                        return this;
                    }
                    
                    public Builder setHeight(Integer height) {
                        this.height = height;
                        return this;
                    }
                    
                    public SizePixels build() {
                        // Both width and height must be set, or the size is null.
                        return width == null || height == null ? null : new SizePixels(width, height);
                    }
                }
            }
        }
        
        /**
         * A rating value on a scale; the scale defaults to 5 when it is not set.
         */
        public static class Rating {
            public final double value, scale;
            
            private Rating(double value, double scale) {
                this.value = value;
                this.scale = scale;
            }
            
            public Builder newBuilder() {
                return new Builder(this);
            }
            
            public static class Builder {
                private Double value, scale;
                
                private Builder(Rating rating) {
                    this.value = rating.value;
                    this.scale = rating.scale;
                }
                
                public Builder() {
                }
                
                public Builder setValue(Double value) {
                    this.value = value;
                    return this;
                }
                
                public Builder setScale(Double scale) {
                    this.scale = scale;
                    return this;
                }
                
                /**
                 * No value means no rating. Example: value 4.5 without a scale builds 4.5 out of
                 * 5, and this also stores 5 in the builder's scale.
                 */
                public Rating build() {
                    if (this.value == null) {
                        return null;
                    }
                    if (this.scale == null) {
                        this.scale = 5d;
                    }
                    return new Rating(this.value, this.scale);
                }
            }
        }
        
        /**
         * Mutable counterpart of AdData. Nested parts are held as builders, so Setter callbacks
         * can edit them before build.
         */
        public static class Builder {
            private Image.Builder image, icon;
            private VastTag.Builder vastTag;
            private String text, title, callToAction;
            private Rating.Builder starRating;
            private AdChoice.Builder adChoice;
            
            public Builder() {
            }
            
            /**
             * Each non-null nested part is turned into its own builder; null parts stay null.
             */
            public Builder(AdData adData) {
                this.image = adData.image == null ? null : adData.image.newBuilder();
                this.icon = adData.icon == null ? null : adData.icon.newBuilder();
                this.vastTag = adData.vastTag == null ? null : adData.vastTag.newBuilder();
                this.text = adData.text;
                this.title = adData.title;
                this.callToAction = adData.callToAction;
                this.starRating = adData.starRating == null ? null : adData.starRating.newBuilder();
                this.adChoice = adData.adChoice == null ? null : adData.adChoice.newBuilder();
            }
            
            /**
             * Reads image, icon, vasttag (raw XML), text, title, callToActionTitle and starRating.
             * -1 is the marker for an absent rating, so a rating of exactly -1 is treated as
             * missing. The scale and the ad choice are not read here.
             */
            public Builder(JSONObject nativeAd) {
                if (nativeAd.optString("image", null) != null) {
                    this.image = new Image.Builder().setUrl(nativeAd.optString("image", null));
                }
                if (nativeAd.optString("icon", null) != null) {
                    this.icon = new Image.Builder().setUrl(nativeAd.optString("icon", null));
                }
                if (nativeAd.optString("vasttag", null) != null) {
                    this.vastTag = new VastTag.Builder().setXml(nativeAd.optString("vasttag", null));
                }
                this.text = nativeAd.optString("text", null);
                this.title = nativeAd.optString("title", null);
                this.callToAction = nativeAd.optString("callToActionTitle", null);
                if (nativeAd.optDouble("starRating", -1) != -1) {
                    this.starRating = new Rating.Builder().setValue(nativeAd.optDouble("starRating"));
                }
            }
            
            /**
             * Same Setter pattern for every nested part: create an empty builder when none exists,
             * then keep whatever the setter returns.
             */
            public Builder setImage(Setter<Image.Builder> image) {
                if (this.image == null) {
                    this.image = new Image.Builder();
                }
                this.image = image.set(this.image);
                return this;
            }
            
            public Builder setIcon(Setter<Image.Builder> icon) {
                if (this.icon == null) {
                    this.icon = new Image.Builder();
                }
                this.icon = icon.set(this.icon);
                return this;
            }
            
            public Builder setVastTag(Setter<VastTag.Builder> vastTag) {
                if (this.vastTag == null) {
                    this.vastTag = new VastTag.Builder();
                }
                this.vastTag = vastTag.set(this.vastTag);
                return this;
            }
            
            public Builder setText(String text) {
                this.text = text;
                return this;
            }
            
            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }
            
            public Builder setCallToAction(String callToAction) {
                this.callToAction = callToAction;
                return this;
            }
            
            public Builder setStarRating(Setter<Rating.Builder> starRating) {
                if (this.starRating == null) {
                    this.starRating = new Rating.Builder();
                }
                this.starRating = starRating.set(this.starRating);
                return this;
            }
            
            /**
             * Replaces the whole ad choice builder; the Setter overload below edits the current
             * one instead.
             */
            public Builder setAdChoice(AdChoice.Builder adChoice) {
                this.adChoice = adChoice;
                return this;
            }
            
            public Builder setAdChoice(Setter<AdChoice.Builder> adChoiceSetter) {
                if (this.adChoice == null) {
                    this.adChoice = new AdChoice.Builder();
                }
                this.adChoice = adChoiceSetter.set(this.adChoice);
                return this;
            }
            
            /**
             * Always returns an AdData. Each nested part builds separately and may come out null
             * when its required values are missing.
             */
            public AdData build() {
                return new AdData(
                        this.image == null ? null : this.image.build(),
                        this.icon == null ? null : this.icon.build(),
                        this.vastTag == null ? null : this.vastTag.build(),
                        this.text,
                        this.title,
                        this.callToAction,
                        this.starRating == null ? null : this.starRating.build(),
                        this.adChoice == null ? null : this.adChoice.build()
                );
            }
        }
    }
    
    /**
     * Entry point for building a NativeAdData from JSON, or for changing a copy of an existing
     * one.
     */
    public static class Builder {
        private AdData.Builder adData;
        private Callbacks.Builder callbacks;
        private ClickUrl.Builder clickUrl;
        
        /**
         * Private, reached through NativeAdData.newBuilder. The adData and callbacks of a built
         * instance are non-null, so only clickUrl needs a check.
         */
        private Builder(NativeAdData nativeAdData) {
            this.adData = nativeAdData.adData.newBuilder();
            this.callbacks = nativeAdData.callbacks.newBuilder();
            this.clickUrl = nativeAdData.clickUrl == null ? null : nativeAdData.clickUrl.newBuilder();
        }
        
        /**
         * Each part is read only when its key holds a JSON object. Without native or callbacks,
         * build returns null.
         */
        public Builder(JSONObject nativeAdData) {
            if (nativeAdData.optJSONObject("native") != null) {
                this.adData = new AdData.Builder(nativeAdData.optJSONObject("native"));
            }
            if (nativeAdData.optJSONObject("callbacks") != null) {
                this.callbacks = new Callbacks.Builder(nativeAdData.optJSONObject("callbacks"));
            }
            if (nativeAdData.optJSONObject("url") != null) {
                this.clickUrl = new ClickUrl.Builder(nativeAdData.optJSONObject("url"));
            }
            // The AdChoice is attached to the native data, so it depends on the "native" object
            // parsed above; without it, build() gives null.
            if (nativeAdData.optJSONObject("adChoice") != null && this.adData != null) {
                this.adData.setAdChoice(new AdData.AdChoice.Builder(nativeAdData.optJSONObject("adChoice")));
            }
        }
        
        /**
         * Each map value is a JSON string that is parsed here. If one fails to parse, the keys
         * after it are not read, and build returns null if native or callbacks were not reached.
         */
        public Builder(Map<String, String> adm) {
            try {
                if (adm.get("native") != null) {
                    this.adData = new AdData.Builder(new JSONObject(adm.get("native")));
                }
                if (adm.get("callbacks") != null) {
                    this.callbacks = new Callbacks.Builder(new JSONObject(adm.get("callbacks")));
                }
                if (adm.get("url") != null) {
                    this.clickUrl = new ClickUrl.Builder(new JSONObject(adm.get("url")));
                }
                if (adm.get("adChoice") != null && this.adData != null) {
                    this.adData.setAdChoice(new AdData.AdChoice.Builder(new JSONObject(adm.get("adChoice"))));
                }
            } catch (JSONException ex) {
            }
        }
        
        /**
         * Replaces all ad content with a builder copy of the given AdData.
         */
        public Builder setAdData(AdData adData) {
            this.adData = adData.newBuilder();
            return this;
        }
        
        /**
         * Creates an empty AdData.Builder when none was parsed, so content can be added to a
         * builder that came from JSON without native.
         */
        public Builder setAdData(Setter<AdData.Builder> adData) {
            if (this.adData == null) {
                this.adData = new AdData.Builder();
            }
            this.adData = adData.set(this.adData);
            return this;
        }
        
        /**
         * Needs both adData and callbacks. Example: JSON with native and url but no callbacks
         * builds null. When both are present the result is never null, because neither AdData nor
         * Callbacks builders return null.
         */
        public NativeAdData build() {
            return this.adData == null || this.callbacks == null ? null : new NativeAdData(this.adData.build(), this.callbacks.build(), this.clickUrl == null ? null : this.clickUrl.build());
        }
    }
}
