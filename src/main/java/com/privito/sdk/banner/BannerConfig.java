/*
 * Immutable holder of an ad unit id, a banner type and a banner size; the two-argument constructor
 * works out the size from the type.
 */
package com.privito.sdk.banner;

import com.privito.sdk.consts.BannerType;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.BannerSize;

/**
 * It is representation of Banner parameters.
 * Consists of bannerType, bannerSize and ID ad unit.
 *
 * @see BannerType
 * @see BannerSize
 */
public class BannerConfig {

    private final String adUnitId;
    private final BannerSize size;
    private final BannerType type;

    public BannerConfig(final String adUnitId, final BannerType type, final BannerSize size) {
        this.adUnitId = adUnitId;
        this.size = size;
        this.type = type;
    }

    public BannerConfig(final String adUnitId, final BannerType type) {
        this.adUnitId = adUnitId;
        // Full-screen, video and native types are given the interstitial size; every other type
        // gets a null size, and a debug message is logged.
        if (type == BannerType.FULLSCREEN || type == BannerType.VIDEO || type == BannerType.NATIVE) {
            this.size = BannerSize.BANNER_SIZE_INTERSTITIAL;
        } else {
            this.size = null;
            Logger.debug("Empty banner size");
        }
        this.type = type;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public BannerSize getSize() {
        return size;
    }

    public BannerType getType() {
        return type;
    }
}
