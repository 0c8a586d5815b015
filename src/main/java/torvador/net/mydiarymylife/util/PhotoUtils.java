/*
 * Creates files for new photos and loads photos as bitmaps shrunk toward a size limit and turned
 * upright. createImageFile makes a uniquely named .jpg file in the shared pictures directory.
 * decodeScaledBitmap first reads only the image bounds to pick a sample size, then reads the EXIF
 * orientation, decodes, and rotates with rotateBitmap, which recycles the decoded bitmap it
 * replaces. Scaling is approximate, since each ratio is rounded to the nearest whole number before
 * the larger is used.
 */
package torvador.net.mydiarymylife.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class PhotoUtils {
    /**
     * The name is "JPEG_" plus the time to the second plus "_", and createTempFile adds a random
     * part before ".jpg", so two calls in the same second still get different files.
     */
    public static File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The result of mkdir is not checked; if the directory is still missing, createTempFile
        // throws IOException to the caller.
        storageDir.mkdir();
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        return image;
    }

    /**
     * Decodes twice: a bounds-only pass fills outWidth and outHeight, then the real decode uses
     * the chosen inSampleSize.
     */
    public static Bitmap decodeScaledBitmap(final String path, final int maxWidth, final int maxHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        float width = options.outWidth;
        float height = options.outHeight;
        int inSampleSize = 1;
        // For example, 4000x3000 with limits 1000x1000 gives ratios 4.0 and 3.0, so the sample
        // size is 4. A 1400-pixel width against 1000 rounds 1.4 to 1, so the image is not reduced
        // and stays above the limit.
        if(height > maxHeight ||  width > maxWidth) {
            float heightRatio = height / maxHeight;
            int roundedHeight = Math.round(heightRatio);
            float widthRatio = width/maxWidth;
            int roundedWidth = Math.round(widthRatio);
            inSampleSize = Math.round(roundedHeight > roundedWidth ? roundedHeight : roundedWidth);
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Orientation is read before decoding; a missing tag or unreadable EXIF data yields 0 and
        // the bitmap is returned unrotated.
        int orientation = exif != null ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) : 0;
        Bitmap sourceBitmap = BitmapFactory.decodeFile(path, options);
        // Only the three plain rotations are handled; mirrored or other orientations are returned
        // as decoded.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                sourceBitmap = rotateBitmap(sourceBitmap,90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                sourceBitmap = rotateBitmap(sourceBitmap,180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                sourceBitmap = rotateBitmap(sourceBitmap,270);
                break;
        }
        return sourceBitmap;
    }

    /**
     * Returns a filtered, rotated copy and recycles the source, so callers must use only the
     * returned bitmap afterwards.
     */
    private static Bitmap rotateBitmap(Bitmap source, int angle){
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotatedBitmap =  Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        source.recycle();
        return rotatedBitmap;
    }
}
