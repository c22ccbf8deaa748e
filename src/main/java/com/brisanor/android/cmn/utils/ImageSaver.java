package com.brisanor.android.cmn.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves and loads one PNG in the app's internal files directory, or in its external one.
 */
public class ImageSaver {

    private static final Logger logger = LoggerFactory.getLogger(ImageSaver.class);

    private final Context context;
    private String fileName = "image.png";
    private boolean external;

    public ImageSaver(Context context) {
        this.context = context;
    }

    public ImageSaver setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public ImageSaver setExternal(boolean external) {
        this.external = external;
        return this;
    }

    /**
     * False for a null bitmap or when the file cannot be written.
     */
    public Boolean save(Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(getFile())) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            logger.error("Saving image {} failed", fileName, e);
            return false;
        }
    }

    /**
     * Null when the file does not exist or cannot be decoded.
     */
    public Bitmap load() {
        File file = getFile();
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    private File getFile() {
        File directory = external ? context.getExternalFilesDir(null) : context.getFilesDir();
        return new File(directory, fileName);
    }
}
