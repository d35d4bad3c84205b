/*
 * Decodes a bitmap in two passes with one options object: a bounds-only pass reads the size, then
 * a full decode uses the sample size from AppUtils.calculateInSampleSize. A given file wins over
 * the resource id.
 */
package com.zalronia.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalronia.AppUtils;

import java.io.File;

/**
 * Decodes photos subsampled to a maximum size.
 */
public class ImgMgrLoader {

    /**
     * Decodes file, or the drawable resId when file is null, subsampled to about maxW x maxH.
     * Returns null when it cannot be decoded; may throw OutOfMemoryError.
     */
    public static Bitmap loadFromFileOrResource(Context context, File file, int resId, int maxW, int maxH) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        decode(context, file, resId, opts);
        // A missing or unreadable source leaves the sizes unset, so null is returned before a full
        // decode is tried.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;
        opts.inSampleSize = AppUtils.calculateInSampleSize(opts, maxW, maxH);
        opts.inJustDecodeBounds = false;
        return decode(context, file, resId, opts);
    }

    private static Bitmap decode(Context context, File file, int resId, BitmapFactory.Options opts) {
        if (file != null)
            return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        return BitmapFactory.decodeResource(context.getResources(), resId, opts);
    }
}
