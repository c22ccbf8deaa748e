package com.brisanor.android.cmn.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class BitmapProcessing
{
    /**
     * Returns a power-of-two divisor. For a 4000x3000 image and 1000x750 requested, the halves are
     * 2000x1500 and the result is 2, so the decoded size of 2000x1500 stays at least the requested
     * size.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image no larger than the request in both dimensions decodes at full size with a
        // divisor of 1.
        if (height > reqHeight || width > reqWidth)
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth)
            {inSampleSize *= 2;}
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(InputStream stream, int reqWidth, int reqHeight)
    {
        // Marked so that the second pass can go back to the start of the stream
        final BufferedInputStream buffered = new BufferedInputStream(stream);
        buffered.mark(Integer.MAX_VALUE);
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds pass fills only outWidth and outHeight and returns no bitmap.
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeStream(buffered, null, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        try {buffered.reset();} catch (IOException e) {return null;}
        bitmap = BitmapFactory.decodeStream(buffered, null, options);
        return bitmap;
    }


    /**
     * filePath names an entry inside the fixed publication.zip under external storage, not a file
     * on disk.
     */
    public static Bitmap decodeSampledBitmap(String filePath, int reqWidth, int reqHeight)
    {
        InputStream inputStream = null;
        ZipFile file = null;
        ZipEntry entry = null;
        File expansionFile = new File(Environment.getExternalStorageDirectory(), "Android/obb/publication.zip");
        try
        {
            file = new ZipFile(expansionFile);
            entry = file.getEntry(filePath);

            inputStream = file.getInputStream(entry);
        }
        catch (ZipException ze)
        {
            ze.printStackTrace();
            return null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();

        // As in the stream overload, the bitmap is decoded in two passes, first for bounds and
        // then with the sample size.
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        try
        {
            // The first stream was consumed while reading the bounds, so reopen it
            inputStream = file.getInputStream(entry);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        // Closing the zip also closes the entry streams taken from it
        try
        {
            file.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return bitmap;
    }
}
