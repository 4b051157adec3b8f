/*
 * Loads images as downsampled bitmaps, copies a file descriptor's bytes into a file and reads the
 * EXIF rotation of an image. Both bitmap loaders make two decoding passes over the same source.
 * The first pass reads only the image bounds, calculateInSampleSize turns those bounds into a
 * power-of-two sampling factor, and the second pass decodes the pixels at that reduced size.
 * Failures are logged and reported as null, false or -1 rather than thrown.
 */
package com.milalia.eptt.android.ui;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import app.ptt.network.DebugLog;

import com.milalia.eptt.jcommon.Debugger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static utilities to deal with images in various ways.
 */
public class ImageUtils {
	
    /**
     * Expects options already filled by a bounds-only decode. Starts at 1 and doubles until both
     * integer-divided sides are within the limits, so the result is always a power of two.
     * Example: 4000x3000 with a 1000x1000 limit goes 1, 2, 4; at 4 the sides are 1000 and 750, so
     * it returns 4. When decoding failed, outWidth and outHeight are -1, the loop is skipped and
     * the result is 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        Debugger.i("MIH", "Raw image height=" + height + ", width=" + width);
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // Double the sample size until both dimensions fit the requested size
            while ((height / inSampleSize) > reqHeight || (width / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        Debugger.i("MIH", "inSampleSize=" + inSampleSize);

        return inSampleSize;
    }
    
    public static Bitmap loadSampledBitmap(ContentResolver cr, Uri uri, int dstWidth, int dstHeight) {
        try {
            InputStream is1 = cr.openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds-only pass allocates no pixels and returns null; it only fills outWidth
            // and outHeight for the sample size calculation.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is1, null, options);
            is1.close();
            
            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, dstWidth, dstHeight);

            // Decode bitmap with inSampleSize set
            InputStream is2 = cr.openInputStream(uri);
            // The first stream was consumed and closed by the bounds pass, so the URI is opened a
            // second time for the real decode, with bounds-only mode switched off.
            options.inJustDecodeBounds = false;

            Bitmap bitmap = BitmapFactory.decodeStream(is2, null, options);
            is2.close();
            
            return bitmap;
        } catch (Exception e) {
            // Any failure, including an unreadable URI, ends here, and the method returns null.
            Debugger.e("MIH", "Error loading image", e);
        }
        
        return null;
    }

    /**
     * Same two-pass decode as loadSampledBitmap, over the byte range buf[off, off+len). The array
     * can be read again, so no reopening is needed. Returns null when decoding fails or throws.
     */
    public static Bitmap decodeSampledBitmap(byte[] buf, int off, int len, int dstWidth, int dstHeight) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(buf, off, len, options);                    
            
            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, dstWidth, dstHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeByteArray(buf, off, len, options);
        } catch (Exception e) {
            Debugger.e("MIH", "Error loading bitmap image", e);
        }
        
        return bitmap;
    }
    
    /**
     * Copies in 1 KB chunks. The result is false only when opening, reading or writing throws.
     * Failures while flushing or closing are logged but leave the result unchanged. Closing the
     * input stream also closes the descriptor that was passed in.
     */
    public static boolean copyFile(FileDescriptor inFD, File dst) {
        boolean ok = true;
        InputStream fis = null;
        OutputStream fos = null;
        byte[] buf = new byte[1024];
        int len;
        
        try {           
            fis = new FileInputStream(inFD);
            fos = new FileOutputStream(dst);
            
            // The loop ends when read returns -1 at end of input.
            while ((len = fis.read(buf)) > 0) {
                fos.write(buf, 0, len);
            }
        } catch (Exception e) {
            Debugger.e("MIH", "Fail copyFile: " + e);
            ok = false;
        }
        
        // The output is flushed before both streams are closed, and each close has its own try so
        // that one failing close does not skip the other.
        if(fos != null) {
            try {
                fos.flush();
            }
            catch(Exception e) {
                Debugger.e("MIH", "Fail copyFile: flush: " + e);
            }
        }
        if(fis != null) {
            try {
                fis.close();
            }
            catch(Exception e) {
                Debugger.e("MIH", "Fail copyFile: is close: " + e);
            }
        }
        if(fos != null) {
            try {
                fos.close();
            }
            catch(Exception e) {
                Debugger.e("MIH", "Fail copyFile: os close: " + e);
            }
        }
        return ok;
    }

    /**
     * Return exif rotation
     * @return 0,90,180,270, or -1 if the image could not be read
     */
    public static int readExifRotation(ContentResolver resolver, Uri imageUri) {
        // Returns -1 only when opening or parsing throws an IOException; every readable image
        // yields 0, 90, 180 or 270.
        InputStream inputStream = null;

        try {
            inputStream = resolver.openInputStream(imageUri);

            ExifInterface exif = new ExifInterface(inputStream);
            // An image with no orientation tag is treated as normal, which gives 0 degrees.
            final int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            final int exifDegrees;
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    exifDegrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    exifDegrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    exifDegrees = 270;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                // Mirrored and transposed orientation values also fall here and are reported as 0.
                default:
                    exifDegrees = 0;
            }
            return exifDegrees;

        } catch (IOException e) {
            DebugLog.exception(e);
            return -1;

        } finally {
            // The stream is closed after the return value has been chosen, on success and on the
            // IOException path alike.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    DebugLog.exception(e);
                }
            }
        }
    }
}
