package com.pelnenix.bearing.client.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads, sizes and straightens pictures on disk.
 */
public class BitmapTransformer {
    private static final String TAG = BitmapTransformer.class.getSimpleName();
    public static final int MAX_WIDTH = 2048;
    public static final int MAX_HEIGHT = 1536;

    /**
     * Decodes the file, scaled down by a power of two to fit 2048 by 1536. Null when it is no
     * image.
     */
    @Nullable
    public static Bitmap getSizedBitmap(String path) {
        BitmapFactory.Options options = decodeBounds(path);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        int sampleSize = 1;
        while (options.outWidth / sampleSize > MAX_WIDTH || options.outHeight / sampleSize > MAX_HEIGHT) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Rewrites the file as an upright JPEG within maxWidth by maxHeight when its EXIF orientation
     * turns it or it is larger than that.
     */
    public static void normalizeImageRotation(String path, int maxWidth, int maxHeight) {
        try {
            int degrees = getRotationDegrees(new ExifInterface(path));
            BitmapFactory.Options options = decodeBounds(path);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return;
            }

            boolean sideways = degrees == 90 || degrees == 270;
            int width = sideways ? options.outHeight : options.outWidth;
            int height = sideways ? options.outWidth : options.outHeight;
            if (degrees == 0 && width <= maxWidth && height <= maxHeight) {
                return;
            }

            Bitmap bitmap = BitmapFactory.decodeFile(path);
            float scale = Math.min(1f, Math.min(maxWidth / (float) width, maxHeight / (float) height));
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            matrix.postScale(scale, scale);
            Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The new file has no EXIF data, so it is shown as it is stored.
            try (OutputStream out = new FileOutputStream(path)) {
                upright.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } catch (IOException e) {
            CCLogger.error(TAG, "normalizeImageRotation", "Unable to normalize " + path, e);
        }
    }

    /**
     * A file URI gives its path. Any other URI's content is copied to a file in the cache folder,
     * whose path is returned. Null when it can't be read.
     */
    @Nullable
    public static String getPathForGalleryImage(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }

        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            File file = File.createTempFile("gallery_", ".jpg", context.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                }
            }
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            CCLogger.error(TAG, "getPathForGalleryImage", "Unable to copy " + uri, e);
            return null;
        }
    }

    private static BitmapFactory.Options decodeBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    private static int getRotationDegrees(ExifInterface exif) {
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
