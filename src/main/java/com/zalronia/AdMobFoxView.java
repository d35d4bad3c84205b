/*
 * Creates a MobFox banner that starts loading as soon as it is built and is its own listener,
 * turning an error or a no-fill into ctx.noAdFound; the other events are ignored.
 */
package com.zalronia;

import android.view.View;

import com.mobfox.sdk.banner.Banner;

/**
 * MobFox 320x50 banner, loaded at once; an error or no fill tells the activity to try another ad.
 */
public class AdMobFoxView extends AdCustomView implements Banner.Listener {

	@Override
	public View doGetAdView(String adCode) {
		// Passing this registers the listener methods below before load starts.
		Banner banner = new Banner(ctx, 320, 50, adCode, this);
		banner.load();
		return banner;
	}

	@Override
	public void onBannerLoaded(Banner banner) {
	}

	@Override
	public void onBannerError(Banner banner, Exception e) {
		ctx.noAdFound();
	}

	@Override
	public void onNoFill(Banner banner) {
		ctx.noAdFound();
	}

	@Override
	public void onBannerClicked(Banner banner) {
	}

	@Override
	public void onBannerClosed(Banner banner) {
	}

	@Override
	public void onBannerFinished() {
	}
}
