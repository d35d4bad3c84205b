/*
 * Builds a Millennial Media banner sized to the widest standard slot the screen can hold, and
 * reports load failures back to the activity. doGetAdView chooses the size through canFit,
 * converts it from dp to pixels for the layout params and starts the ad request. The
 * RequestListener callbacks do nothing except requestFailed, which switches the activity's
 * AdLoader into backup mode.
 */
package com.zalronia;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.millennialmedia.android.RequestListener;

public class AdMMediaView extends AdCustomView implements RequestListener{

	private static final int BANNER_AD_HEIGHT = 50;
    private static final int BANNER_AD_WIDTH = 320;
    private static final int MED_BANNER_HEIGHT = 60;
    private static final int MED_BANNER_WIDTH = 480;
    private static final int IAB_LEADERBOARD_HEIGHT = 90;
    private static final int IAB_LEADERBOARD_WIDTH = 728;
    
	@Override
	public View doGetAdView(String adCode) {
		int placementWidth = BANNER_AD_WIDTH;
        int placementHeight = BANNER_AD_HEIGHT;
        // Sizes are tried from widest to narrowest: on a 1080-pixel screen at density 2, 728 dp
        // needs 1456 px and fails, while 480 dp needs 960 px and fits, giving 480x60.
        if (canFit(IAB_LEADERBOARD_WIDTH)) {
            placementWidth = IAB_LEADERBOARD_WIDTH;
            placementHeight = IAB_LEADERBOARD_HEIGHT;
        }
        else if (canFit(MED_BANNER_WIDTH)) {
            placementWidth = MED_BANNER_WIDTH;
            placementHeight = MED_BANNER_HEIGHT;
        }
        MMAdView adView = new MMAdView(ctx);
        adView.setApid(adCode);
        adView.setMMRequest(new MMRequest());

        adView.setId(MMSDK.getDefaultAdId());
        adView.setListener(this);
        // setWidth and setHeight receive the dp values, while the layout params below receive the
        // same sizes scaled to pixels.
        adView.setWidth(placementWidth);
        adView.setHeight(placementHeight);

        int widthScaledPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementWidth, ctx.getResources().getDisplayMetrics());
        int heightScaledPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementHeight, ctx.getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams adLayout = new RelativeLayout.LayoutParams(widthScaledPixels, heightScaledPixels);
        // These rules only take effect when the banner's parent is a RelativeLayout.
        adLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        adLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adView.setLayoutParams(adLayout);
        adView.getAd();        
        return adView;        
	}
	
	/**
	 * Compares the screen width in pixels with the given width in dp, converted using the display
	 * density.
	 */
	protected boolean canFit(int qualifyingWidth) {
        boolean canFit = false;

        int qualifyingWidthScaledPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, qualifyingWidth, ctx.getResources().getDisplayMetrics());
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        if (metrics.widthPixels >= qualifyingWidthScaledPixels) {
            canFit = true;
        }

        return canFit;
    }

	@Override
	public void MMAdOverlayClosed(MMAd ad) {
		
	}

	@Override
	public void MMAdOverlayLaunched(MMAd ad) {
		
	}

	@Override
	public void MMAdRequestIsCaching(MMAd ad) {
		
	}

	@Override
	public void onSingleTap(MMAd ad) {
		
	}

	@Override
	public void requestCompleted(MMAd ad) {
		
	}

	@Override
	public void requestFailed(MMAd ad, MMException exception) {
		// Sets the backup flag on the activity's loader, so the next getAdView call builds the
		// next backup network instead of a weighted pick.
		ctx.noAdFound();
	}



}
