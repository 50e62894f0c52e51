package com.welrolor.fieldapp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Decodes and scales photos to fit a box before they are uploaded.
 */
public final class ScalingUtilities {

    /** How a bitmap is fitted into the box; FIT keeps the whole picture and its aspect ratio. */
    public enum ScalingLogic {
        FIT
    }

    private ScalingUtilities() {
    }

    /**
     * Decodes the file with the largest power-of-two sample size that keeps both sides at least
     * as big as the fitted box, so createScaledBitmap only ever shrinks. Null if it cannot be read.
     */
    public static Bitmap decodeFile(File file, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sampleSize = 1;
        if (options.outWidth > 0 && options.outHeight > 0) {
            float scale = fitScale(options.outWidth, options.outHeight, dstWidth, dstHeight);
            while (scale * sampleSize * 2 <= 1f) {
                sampleSize *= 2;
            }
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /** Scales the bitmap to fit inside dstWidth x dstHeight, keeping its aspect ratio. */
    public static Bitmap createScaledBitmap(Bitmap bitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        float scale = fitScale(bitmap.getWidth(), bitmap.getHeight(), dstWidth, dstHeight);
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private static float fitScale(int width, int height, int dstWidth, int dstHeight) {
        return Math.min((float) dstWidth / width, (float) dstHeight / height);
    }
}
