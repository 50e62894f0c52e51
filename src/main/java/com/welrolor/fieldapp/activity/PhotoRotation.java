package com.welrolor.fieldapp.activity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.welrolor.fieldapp.EDRApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding and straightening of a photo file on disk, shared by EDRActivity and EDRFragment.
 */
final class PhotoRotation {

    private PhotoRotation() {
    }

    /**
     * The two-pass decode of EDRListActivity: a power-of-two sample size brings the longest side
     * near maxSize.
     */
    @SuppressWarnings("deprecation")
    static Bitmap decode(Context context, String path, int maxSize) throws IOException {
        int powerOfTwo = 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream inStream = context.getContentResolver().openInputStream(Uri.parse(path));
        BitmapFactory.decodeStream(inStream, null, options);
        inStream.close();

        if ((options.outHeight > maxSize) || (options.outWidth > maxSize)) {
            powerOfTwo = (int) Math.pow(2,
                    (int) Math.round(Math.log(maxSize / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
        }

        options = new BitmapFactory.Options();
        options.inSampleSize = powerOfTwo;
        options.inPurgeable = true;
        options.inInputShareable = true;
        inStream = context.getContentResolver().openInputStream(Uri.parse(path));
        Bitmap image = BitmapFactory.decodeStream(inStream, null, options);
        inStream.close();
        return image;
    }

    /**
     * Adds the file's byte size to the application's running image-size total and returns the
     * total as it was before.
     */
    static int addToImageSizeTotal(Context context, File file) {
        EDRApplication app = (EDRApplication) context.getApplicationContext();
        int before = app.getImageSizeVariable();
        app.setImageSizeVariable(before + (int) file.length());
        return before;
    }

    /**
     * Degrees the photo has to turn. A non-zero takePhotoTimestamp (ms) first looks for the
     * MediaStore row added since one second before the shot whose size equals the file's, newest
     * first; otherwise, or without such a row, the file's EXIF orientation decides. 0 when unknown.
     */
    static int degrees(Context context, long takePhotoTimestamp, File file) {
        if (takePhotoTimestamp != 0) {
            String[] columns = {MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.SIZE};
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    columns, MediaStore.Images.ImageColumns.DATE_ADDED + ">=?",
                    new String[]{String.valueOf(takePhotoTimestamp / 1000 - 1)},
                    MediaStore.Images.ImageColumns.DATE_ADDED + " desc");
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        if (cursor.getLong(1) == file.length()) {
                            return cursor.getInt(0);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        try {
            switch (new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /** Turns the bitmap by degrees and writes it over the file as a JPEG. */
    static void rotateInto(Bitmap bitmap, int degrees, File file) throws IOException {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        FileOutputStream out = new FileOutputStream(file);
        try {
            rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } finally {
            out.close();
        }
    }
}
