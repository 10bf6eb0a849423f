/*
 * Creates and fills image files in two places: a BonAppetit folder in the app's cache directory
 * and a BonAppetit folder in the public pictures directory. Names start with the folder name and a
 * date-time stamp. File.createTempFile adds a unique part, so two files made in the same second do
 * not collide. Copy and stream helpers write into such files and report IO errors by printing them
 * rather than throwing.
 */
package com.zennerex.BonAppetit.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtils {
    private static final String MAIN_DIR = "BonAppetit";


    /**
     * mkdir creates only the BonAppetit level beneath the context's cache directory, and an
     * IOException signals that it could not be made.
     */
    private static File getCacheDir(
            Context context
    ) throws IOException {
        File cacheDir = new File(context.getCacheDir(), MAIN_DIR);
        if (!cacheDir.exists() && !cacheDir.mkdir()) {
            throw new IOException("Can't create directory");
        }
        return cacheDir;
    }

    public static File createCropImageFile(
            Context context
    ) throws IOException {
        File cacheDir = getCacheDir(context);
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = MAIN_DIR + timeStamp + "_CROP";
        return File.createTempFile(imageFileName, ".jpg", cacheDir);
    }
    
    /**
     * Returns a File object without creating the file, so the same url always maps to the same
     * path in the cache folder.
     */
    public static File createImageFileByMd(
            Context context,
            String url
    ) throws IOException {
        if (url == null) {
            throw new IOException("null url");
        }
        String imageFileName = Utils.md5(url);
        File cacheDir = getCacheDir(context);
        return new File(cacheDir, imageFileName);
    }

    /**
     * A null extension falls back to ".jpg". mkdir creates only the BonAppetit level, so the
     * public pictures directory must already exist.
     */
    public static File createImageFile(
            String extension
    ) throws IOException {
        File storageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES
                ), MAIN_DIR
        );
        if (!storageDir.exists() && !storageDir.mkdir()) {
            throw new IOException("Can't create directory");
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = MAIN_DIR + timeStamp + "_";
        return File.createTempFile(imageFileName, null == extension ? ".jpg" : extension, storageDir );
    }

    /**
     * Errors are printed, not thrown, so a caller cannot tell a full copy from a partial or failed
     * one.
     */
    public static void copy( File src, File dst ) {
        InputStream srcIn = null;
        OutputStream dstOut = null;
        try {
            srcIn = new FileInputStream(src);
            dstOut = new FileOutputStream(dst);
            byte[] buf = new byte[1024];
            int len;
            while ( (len = srcIn.read(buf)) > 0 ) {
                dstOut.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (srcIn != null) {
                    srcIn.close();
                }
                if (dstOut != null) {
                    dstOut.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a file uri for the written data, or null if the file cannot be created or written.
     * The input stream is left open for the caller to close.
     */
    public static Uri streamToFile(
            InputStream inputStream,
            String extension
    ) {
        Uri result = null;
        try {
            File tmpFile = createImageFile(extension);
            OutputStream output = new FileOutputStream(tmpFile);
            try {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                output.flush();
            } finally {
                // The output is closed even when a read fails; that failure is then caught below
                // and null returned, leaving the partly written file on disk.
                output.close();
            }
            result = Uri.fromFile(tmpFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
