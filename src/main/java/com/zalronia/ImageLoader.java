/*
 * Puts images from URLs into ImageViews, looking in three places: an in-memory map of soft
 * references, a file cache, and the network. DisplayImage starts AsyncPhotoTask, which tags the
 * view with the URL and checks memory. On a miss it shows a placeholder and starts AsyncPhotoLoad,
 * which reads the cached file or downloads the image, writes it to disk as PNG and stores it in
 * memory. Comparing tags drops results for views since rebound to another URL. The caches and
 * decode options are static, so the last constructor's sample size applies to every instance.
 */
package com.zalronia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class ImageLoader {

    /**
     * Keyed by URL; an entry only matches when it was stored with the current sample size.
     */
    private static MemoryCacheNew memoryCache = new MemoryCacheNew();
    private static FileCache fileCache;
    static final int PLACEHOLDER_IMAGE = R.drawable.trans512;
    private static int mInSampleSize;
    private static BitmapFactory.Options bitmapOptions;

    public ImageLoader(Context context, int inSampleSize) {
        fileCache = new FileCache(context);
        // Prunes the file cache with an age threshold of 12000 every time a loader is built.
        fileCache.clearOlderThan(12000);
        // Shared BitmapFactory options used for every decode
        bitmapOptions = new BitmapFactory.Options();
        // These options apply only to files read back from disk; getBitmapFromURL decodes at full
        // size. A sample size of 2 halves the width and height.
        bitmapOptions.inSampleSize = mInSampleSize = inSampleSize;
        // RGB_565 uses two bytes per pixel and has no alpha channel.
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        bitmapOptions.inInputShareable = true;
        bitmapOptions.inDither = false;
    }

    public boolean DisplayImage(String url, ImageView imageView, boolean placeholder, boolean tag) {
        try {
            // An exception while starting the task is printed and not rethrown.
            new AsyncPhotoTask(imageView, url, tag).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public boolean DisplayImage(String url, ImageView imageView, boolean placeholder) {
        return DisplayImage(url, imageView, placeholder, true);
    }

    /**
     * Disk first, then network. A downloaded bitmap is saved as PNG, which is lossless, so the
     * quality value of 80 has no effect.
     */
    private Bitmap getBitmap(String url) {
        File f = fileCache.fileFor(url);

        //from SD cache
        Bitmap b = null;
        if (f != null) {
            b = decodeFile(f);
            if (b != null) {
                return b;
            }
        }
        //from web
        b = null;
        try {
            b = getBitmapFromURL(url);
            if (b != null) {
                OutputStream os = new FileOutputStream(f);
                b.compress(Bitmap.CompressFormat.PNG, 80, os);
                os.close();
            }
        } catch (OutOfMemoryError e) {
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return b;
    }

    //for web
    private static Bitmap getBitmapFromURL(String src) {
        Bitmap bitmap;
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    //for SD cache
    private static Bitmap decodeFile(File f) {
        Bitmap b = null;
        try {
            FileInputStream fis = new FileInputStream(f);

            try {
                b = BitmapFactory.decodeStream(fis, null, bitmapOptions);
            } finally {
                fis.close();
            }
        } catch (IOException e) {
            //Wasnt able to find or close the file
        } catch (OutOfMemoryError e) {
            System.gc();
        }
        return b;
    }

    /**
     * Second stage, started only after a memory-cache miss; runs disk and network work off the UI
     * thread.
     */
    private class AsyncPhotoLoad extends AsyncTask<Void, Void, Bitmap> {

        private ImageView imageView;
        private String url;
        private Bitmap bmp;
        private boolean checkTags;

        public AsyncPhotoLoad(ImageView imageView, String url, boolean tag) {
            this.imageView = imageView;
            this.url = url;
            this.checkTags = tag;
        }

        protected Bitmap doInBackground(Void... params) {
            Bitmap bmp = null;
            try {
                // If the view has since been tagged with another URL, the load is skipped; a null
                // tag throws, which the catch turns into a null result.
                if (checkTags) {
                    String tag = (String) imageView.getTag();
                    if (!tag.equals(url)) {
                        return null;
                    }
                }
                bmp = getBitmap(url);
                if (bmp != null) {
                    // Stored with the current sample size so that a later AsyncPhotoTask lookup
                    // matches.
                    memoryCache.put(url, bmp, mInSampleSize);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bmp;
        }

        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                try {
                    // Checked again after the background work, because the view may have been
                    // rebound while it ran.
                    if (checkTags) {
                        String tag = (String) imageView.getTag();
                        if (!tag.equals(url)) {
                            return;
                        }
                    }
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // On failure nothing more is drawn, so the placeholder set earlier stays.
                try {
                    if (checkTags) {
                        String tag = (String) imageView.getTag();
                        if (!tag.equals(url)) {
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Soft references may be cleared by the garbage collector under memory pressure; get then
     * returns null, as it does for a missing key or a different sample size.
     */
    public static class MemoryCacheNew {
        private static class CachedBitmap {
            public SoftReference<Bitmap> softBitmap;
            public int sampleSize;

            public CachedBitmap(Bitmap b, int size) {
                softBitmap = new SoftReference<Bitmap>(b);
                sampleSize = size;
            }
        }

        private HashMap<String, CachedBitmap> cache = new HashMap<String, CachedBitmap>();

        public Bitmap get(final String id, final int inSampleSize) {
            Bitmap result = null;
            if (!cache.containsKey(id)) {
                result = null;
            } else if (cache.get(id) == null) {
                result = null;
            } else if (cache.get(id).sampleSize != inSampleSize) {
                result = null;
            } else {
                final SoftReference<Bitmap> reference = cache.get(id).softBitmap;
                result = reference.get();
            }

            return result;
        }

        public void put(final String id, final Bitmap bitmap, final int inSampleSize) {
            cache.put(id, new CachedBitmap(bitmap, inSampleSize));
        }

        public void clear() {
            cache.clear();
        }
    }


    /**
     * First stage: tags the view and checks only the memory cache, passing misses to
     * AsyncPhotoLoad.
     */
    private class AsyncPhotoTask extends AsyncTask<Void, Void, Bitmap> {

        private ImageView imageView;
        private String url;
        private boolean checkTags;

        public AsyncPhotoTask(ImageView imageView, String url, boolean tag) {
            this.imageView = imageView;
            this.url = url;
            this.checkTags = tag;
        }

        protected Bitmap doInBackground(Void... params) {
            try {
                if (checkTags) {
                    // The tag set here is what AsyncPhotoLoad compares against later.
                    imageView.setTag(url);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return memoryCache.get(url, mInSampleSize);
        }


        protected void onPostExecute(Bitmap result) {

            try {
                // A recycled bitmap is treated as a miss and loaded again.
                if (result != null && !result.isRecycled()) {
                    imageView.setImageBitmap(result);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setImageResource(PLACEHOLDER_IMAGE);
                    new AsyncPhotoLoad(imageView, url, checkTags).execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
