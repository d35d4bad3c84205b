/*
 * Saves each picture the camera delivers as a downscaled, rotated and mirrored JPEG in a folder
 * under the app's external files directory. onPictureTaken builds the folder and a time-stamped
 * name, decodes the bytes twice to pick a sample size, transforms the bitmap through rotate and
 * writes it, sending failures to CrashReporter.
 */
package com.zalronia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoHandler implements Camera.PictureCallback {

    /**
     * Used for CrashReporter and for locating the external files directory.
     */
    Context context;

    public PhotoHandler(Context context) {
        this.context = context;
    }

    private Bitmap rotate(Bitmap sourceBitmap, int degree) {
        try {
            Matrix matrixOne = new Matrix();
            matrixOne.preRotate(90);

            // mirror along the Y axis
            float[] mirrorY = {-1, 0, 0, 0, 1, 0, 0, 0, 1};
            Matrix matrixMirrorY = new Matrix();
            matrixMirrorY.setValues(mirrorY);

            // preRotate multiplies the rotation in on the right, so each point is first rotated by
            // 270 degrees and then has its x negated; createBitmap shifts the result back into
            // positive coordinates and filters it.
            Matrix matrix = new Matrix();
            matrix.postConcat(matrixMirrorY);
            matrix.preRotate(270);

            return Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
        } catch (Exception ex) {
            CrashReporter crashReporter = CrashReporter.getInstance(context);
            crashReporter.report(ex, AppUtils.appTag + "PhotoHandler.rotate");
            // On failure the caller still gets a bitmap to save, just untransformed.
            return sourceBitmap;
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        if (data == null) {
            return;
        }
        File photoDir = getPhotoDirectory();
        CrashReporter crashReporter = CrashReporter.getInstance(context);
        if (!photoDir.exists()) {
            if (!photoDir.mkdirs()) {
                return;
            }
        }
        AppUtils.createNoMediaFile(photoDir);
        // Names resolve to the second, so a second picture taken within the same second overwrites
        // the first file.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String name = "Picture_" + timeStamp + ".jpg";
        String filename = photoDir.getPath() + File.separator + name;

        File currentFile = new File(filename);

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode only fills outWidth and outHeight and returns null; the second
            // decodes pixels at the sample size chosen for 1280 by 720.
            options.inJustDecodeBounds = true;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = 1;
            int sampleSize = AppUtils.calculateInSampleSize(options, 1280, 720);
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            // If this decode yields null, rotate reports its exception and returns null, compress
            // then throws, and the outer catch deletes the empty file just opened.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            bitmap = rotate(bitmap, 90);
            FileOutputStream fos = new FileOutputStream(currentFile);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            } finally {
                fos.close();
            }
            bitmap.recycle();
            System.gc();
        } catch (Exception e) {
            crashReporter.report(e, AppUtils.appTag + ".savePicture");
            // A file left half written is no photo.
            currentFile.delete();
        }
    }

    /**
     * The path is <external files dir>/data/zalronia.
     */
    private File getPhotoDirectory() {
        File externalDataDir = context.getExternalFilesDir(null);
        File dataDir = new File(externalDataDir + "/data");
        return new File(dataDir, "zalronia");
    }
}
