/*
 * Shows the photo files returned by AppUtils in a swipeable pager, with a banner ad. onCreate
 * finds the views, then initPager either builds the pager or closes the activity when there are no
 * files; the ad and the date/count caption load only if a pager was built. currentIndex and
 * rotation are shared state: a page change resets rotation, and the rotate, zoom and delete
 * buttons act on the page view tagged with currentIndex. Ads arrive through bindAdProvider and are
 * reloaded on the UI thread by refreshAds.
 */
package com.zalronia;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zalronia.ads.AdLoader;
import com.zalronia.ads.AdMobBanner;
import com.zalronia.ads.BannerAdapter;
import com.zalronia.imagemanager.ImageViewTouchBase;
import com.zalronia.imagemanager.PhotoView;

import java.io.File;
import java.util.Date;
import java.util.List;

public class ImageZoomActivity extends MediaActivity {
	Activity mainActivity;

	private CustomViewPager viewPager;

	private List<File> imageFiles;
	private ImgPagerAdapter adapter;
	TextView nameView;
	TextView countView;

	private int currentIndex = 0;
	private int rotation = 0;

	public ImageZoomActivity() {
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					showAdView();
				} catch (Exception e) {
					CrashReporter.getInstance(ImageZoomActivity.this).report(e,
							AppUtils.appTag + ".ShowAd");
				}
			}
		};
	}

	/**
	 * Keeps currentIndex in step with the pager and resets rotation, so each newly shown page
	 * starts unrotated, then refreshes the caption.
	 */
	private class PageSelectListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			currentIndex = position;
			rotation = 0;
			showFileInfo();
		}
	}

	/**
	 * Reloads the file list on every call, so it also rebuilds the pager after a delete. When the
	 * list is null or empty it finishes and returns false, and callers then skip showFileInfo,
	 * which would otherwise index an empty list.
	 */
	private boolean initPager() {
		imageFiles = AppUtils.getPhotoFiles(this);
		if (imageFiles != null && imageFiles.size() > 0) {
			adapter = new ImgPagerAdapter(this, imageFiles);

			viewPager = (CustomViewPager) findViewById(R.id.imagepager);
			viewPager.setOnPageChangeListener(new PageSelectListener());
			viewPager.setAdapter(adapter);

			viewPager.setCurrentItem(0);

			return true;
		}
		// no images to show
		finish();
		return false;
	}

	private void showFileInfo() {
		// The caption is the file's last-modified date and time in the device's formats; the
		// counter is one-based, so index 2 of 5 files shows 3/5.
		Date date = new Date(imageFiles.get(currentIndex).lastModified());

		String dateTime = DateFormat.getDateFormat(this).format(date)
				+ " " + DateFormat.getTimeFormat(this).format(date);
		nameView.setText(dateTime);
		countView.setText((currentIndex + 1) + "/" + imageFiles.size());
	}
	
	protected void showAdView() {
		View adView = adProvider.getView();
		// The ad is attached only when both the provider's view and the container exist; old
		// children are removed first so only one banner shows, then an ad is requested.
		if (adView != null && adLayout != null) {
			adLayout.removeAllViews();
			adLayout.addView(adView);
			adProvider.requestAd();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the current rotation after a configuration change and resets the zoom to scale
		// 1.
		applyRotation(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.imageviewer);
		// Looked up before initPager, because loadAd and showAdView use this container.
		adLayout = (RelativeLayout) findViewById(R.id.layAd_img);
		nameView = (TextView) findViewById(R.id.txtName);
		countView = (TextView) findViewById(R.id.txtNro);

		if (initPager()) {
			loadAd();
			showFileInfo();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any pause closes the viewer, so it never resumes from the background.
		finish();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// When the user leaves, the recorded main activity is finished as well; any exception,
		// such as a missing activity, is ignored.
		try {
			mainActivity = MainActivity.currentActivity;
			mainActivity.finish();
		} catch (Exception e) {
		}
	}

	public void rotateLeft(View view) {
		// Rotation accumulates in 90-degree steps without wrapping, so three left taps give -270.
		// It is reset only on a page change.
		rotation -= 90;
		applyRotation(false);
	}

	public void rotateRight(View view) {
		rotation += 90;
		applyRotation(false);
	}

	public void zoomIn(View view) {
		setZoomLevel(1);
	}

	public void zoomOut(View view) {
		setZoomLevel(-1);
	}

	public void deleteImage(View view) {
		if (imageFiles != null && imageFiles.size() > currentIndex) {
			File curFile = imageFiles.get(currentIndex);
			if (curFile != null) {
				curFile.delete();
				// After a delete the list is reloaded from the first image and its info shown; if
				// none remain, initPager closes the viewer.
				currentIndex = 0;
				if (initPager()) showFileInfo();
			}
		}
	}

	protected void loadAd() {
		try {
			// A new AdLoader is created on each call and kept in adRefresher, which refreshAds
			// reuses.
			adRefresher = new AdLoader(this);
			adRefresher.loadAdView();
		} catch (Exception e) {
			CrashReporter.getInstance(this).report(e, AppUtils.appTag + ".ImageLoadAd");
		}
	}
	
	@Override
	public void bindAdProvider(BannerAdapter adProvider) {
		// A null provider is ignored, and any earlier provider stays bound.
		if(adProvider == null)
			return;
		try{
			this.adProvider = adProvider;
	
			
			// For AdMob banners the container height becomes wrap content; other providers keep
			// the height set in the layout.
			if(adProvider instanceof AdMobBanner){
				ViewGroup.LayoutParams lp = adLayout.getLayoutParams();
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				adLayout.setLayoutParams(lp);
			}
			showAdView();
		}catch (Exception e) {
			crashReporter.report(e, AppUtils.appTag + ".loadedAdCallback");
		}
	}

	
	private void applyRotation(boolean updateZoom) {
		// Page views are found by an Integer tag equal to the current index; when none matches,
		// nothing is rotated.
		View curView = viewPager.findViewWithTag(Integer.valueOf(currentIndex));
		if (curView != null) {
			ImageViewTouchBase img = (PhotoView) curView;
			// The rotation is applied to the bitmap currently displayed in that page.
			img.setRotatedBitmap(img.getDisplayBitmap().getBitmap(), rotation, updateZoom);
			if (updateZoom) {
				img.zoomTo(1f, 200f);
			}
		}
	}

	@Override
	public void setPagingEnabled(boolean enabled) {
		viewPager.setPagingEnabled(enabled);
	}

	private void setZoomLevel(int dir) {
		Display display = getWindowManager().getDefaultDisplay();
		// Zoom centres on the middle of the display; a 1080x1920 screen gives 540, 960. Each half
		// uses integer division before becoming a float.
		float x = display.getWidth() / 2;
		float y = display.getHeight() / 2;

		View curView = viewPager.findViewWithTag(Integer.valueOf(currentIndex));
		PhotoView img = (PhotoView) curView;
		// The direction is 1 to zoom in or -1 to zoom out, set on the view before zoomAtPoint is
		// called.
		img.zoomDirection = dir;
		img.zoomAtPoint(x, y);
	}

	@Override
	public boolean refreshAds() {
		// Returns false without touching the ad when the superclass declines the refresh.
		if (!super.refreshAds())
			return false;

		try{
			// Posted to the UI thread so the view changes run there, whatever thread calls this
			// method.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					adLayout.removeAllViews();
					adRefresher.loadAdView();
				}
			});
		}catch(Exception e){
			CrashReporter.getInstance(this).report(e, AppUtils.appTag + ".noAdFound");
		}
		return true;	
	}

}
