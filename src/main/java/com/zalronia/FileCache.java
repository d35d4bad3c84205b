/*
 * Maps URLs to files in the app's cache directory and deletes cached files by age. If the cache
 * directory is unavailable, fileFor returns null and clearing does nothing.
 */
package com.zalronia;

import android.content.Context;

import java.io.File;

public class FileCache {
    private File cacheDir;
    private Context context;

    public FileCache(Context context){
        this.context = context;

        cacheDir = context.getCacheDir();
        if (cacheDir !=null && !cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    public File fileFor(String url) {
        File imgFile = null;

        if (cacheDir != null) {
            // The file name is the URL's hash code in decimal, so different URLs with equal hashes
            // share one file. The returned file need not exist yet.
            String filename = String.valueOf(url.hashCode());
            imgFile = new File(cacheDir, filename);
        }

        return imgFile;
    }

    public void clearOlderThan(int minutes) {
        try {
            if (cacheDir != null) {
                File[] files = cacheDir.listFiles();

                // The cutoff is now minus the age in milliseconds. For example, 30 minutes gives
                // 1,800,000 ms, and files last modified before that moment are deleted.
                long millis = System.currentTimeMillis() - (minutes * 60 * 1000);

                if (files != null && files.length > 0) {
                    for (File entry : files) {
                        if (entry.lastModified() < millis) {
                            entry.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures are reported rather than rethrown to the caller.
            CrashReporter.getInstance(context).report(e, AppUtils.appTag + ".FileCacheClear");
        }
    }
}
