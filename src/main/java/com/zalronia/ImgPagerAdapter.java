/*
 * Gives a ViewPager one PhotoView per file, decoded through ImgMgrLoader within MAX_W by MAX_H.
 * getItemPosition returns POSITION_NONE, so notifyDataSetChanged rebuilds every page. Pages are
 * added to and removed from the pager view directly.
 */
package com.zalronia;

import android.graphics.Bitmap;
import android.os.Parcelable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.View;

import com.zalronia.imagemanager.PhotoView;
import com.zalronia.imagemanager.ImgMgrLoader;

import java.io.File;
import java.util.List;

public class ImgPagerAdapter extends PagerAdapter {
    /**
     * 1704*4/3 is 2272 and 1278*4/3 is 1704. Both fields are static and not final, and they are
     * halved on out-of-memory, so smaller limits stay in force for every later page in the
     * process.
     */
    public static int MAX_W = 1704 * 4 / 3; // 1704x1278
    public static int MAX_H = 1278 * 4 / 3;
    private MediaActivity context;

    private List<File> gfiles;

    public ImgPagerAdapter(MediaActivity context, List<File> gfiles) {
        this.context = context;
        this.gfiles = gfiles;
    }

    @Override
    public int getCount() {
        return gfiles.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and recreate each page whenever the data set
        // changes.
        return POSITION_NONE;
    }

    @Override
    public void startUpdate(View container) {
    }

    @Override
    public Object instantiateItem(View collection, int position) {
        PhotoView t = new PhotoView(context);
        final File gfile = gfiles.get(position);

        Bitmap bm;
        try {
            bm = ImgMgrLoader.loadFromFileOrResource(context, gfile, 0, MAX_W, MAX_H);
        } catch (OutOfMemoryError e) {
            // Retries once at half size. A null result, or running out of memory again, falls back
            // to the nofoto drawable.
            MAX_W = MAX_W / 2;
            MAX_H = MAX_H / 2;
            try {
                bm = ImgMgrLoader.loadFromFileOrResource(context, gfile, 0, MAX_W, MAX_H);
            } catch (OutOfMemoryError again) {
                bm = null;
            }
        }
        if (bm == null)
            bm = ImgMgrLoader.loadFromFileOrResource(context, null, R.drawable.nofoto, MAX_W, MAX_H);
        t.setImageBitmapReset(bm, true);
        // The page is tagged with its position so it can be found by index later.
        t.setTag(position);

        ((ViewPager) collection).addView(t, 0);
        return t;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public void finishUpdate(View container) {
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((view == (View) object));
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }
}
