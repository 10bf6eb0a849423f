/*
 * Loads images into views on background threads, scaling them to the screen and fixing rotation
 * from the EXIF orientation. One worker reads an Intent that carries a local or remote image, cuts
 * the picture to a width of 90% of the screen's shorter side and to whole multiples of the
 * layout's line height, and saves a JPEG of the result. It then gives the bitmap and both file
 * paths to a NoteImgLayout. A second worker decodes an existing file at a reduced sample size that
 * fits the target view. The static screen size, line height and context are written by the public
 * setImageToView methods just before each task starts, and the workers read them later from the
 * background thread.
 */
package com.zennerex.BonAppetit.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.widget.NoteImgLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtils {
    /**
     * Height of one line in the target layout; crops and widths are rounded down to multiples of
     * it.
     */
    private static int lineHeight;
    private static int scrHeight;
    private static int scrWidth;
    private static Context mContext;

    /**
     * Records the screen size, context and line height that the worker needs, then starts it; with
     * a null layout nothing happens.
     */
    public static void setImageToView(
            Intent data,
            NoteImgLayout imgLayout,
            Activity activity
    ) {
        if (imgLayout != null) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            scrWidth = displaymetrics.widthPixels;
            scrHeight = displaymetrics.heightPixels;
            mContext = activity.getApplicationContext();
            lineHeight = imgLayout.getLineHeight();
            BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(imgLayout);
            bitmapWorkerTask.execute(data);
        }
    }

    /**
     * Passes isFullScreen false, so a view not yet laid out (width or height 0) gets its image
     * decoded at full resolution.
     */
    public static void setImageToView(String imgPath, ImageView imageView) {
        mContext = imageView.getContext();
        ExistBitmapWorkerTask bitmapWorkerTask = new ExistBitmapWorkerTask(
                imageView, imgPath, false
        );
        bitmapWorkerTask.execute();
    }

    /**
     * Passes isFullScreen true, so a view not yet laid out falls back to the screen size recorded
     * here as the sampling target.
     */
    public static void setImageToView(String imgPath, ImageView imageView, Activity activity) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        scrWidth = displaymetrics.widthPixels;
        scrHeight = displaymetrics.heightPixels;
        mContext = imageView.getContext();
        ExistBitmapWorkerTask bitmapWorkerTask = new ExistBitmapWorkerTask(
                imageView, imgPath, true
        );
        bitmapWorkerTask.execute();
    }



    /**
     * Decodes the file behind imgUri, rotates it upright, scales it to the target width and crops
     * it. The result is a bitmap whose width is a multiple of lineHeight and whose height is at
     * most that width; it returns null for a null uri or an undecodable file.
     */
    private static Bitmap createSampledBitmapByUri(Uri imgUri) {
        Bitmap bigBmp = null;
        if (imgUri == null) {
            return null;
        }
        // Later steps divide by lineHeight, so a layout that reports 0 or less is treated as 1.
        if (lineHeight <= 0) {
            lineHeight = 1;
        }
        String imgPath = imgUri.getPath();
        int angle = getRotateDegree(imgPath);
        // For example, a 1080x1920 screen gives min 1080, and 90% of that is 972.
        int targetWidth = Math.min(scrWidth, scrHeight);
        targetWidth = Math.round(targetWidth * 0.9f);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, options);
        // Uses the side that becomes the width after rotation, with integer division: a 4000 px
        // wide photo against 972 gives 4, while anything narrower than 972 gives 0.
        options.inSampleSize = (
                angle == 90 || angle == 270 ? options.outHeight : options.outWidth
                ) / targetWidth;
        if (options.inSampleSize <= 0) {
            options.inSampleSize = 1;
        }
        options.inJustDecodeBounds = false;
        bigBmp = BitmapFactory.decodeFile(imgPath, options);
        // A file that is no image decodes to null, which the caller reports.
        if (bigBmp == null) {
            return null;
        }
        // Rotating swaps the width and height for 90 and 270, which is why the sampling above
        // picked the side to use first.
        if (angle != 0) {
            Matrix matrix = new Matrix();
            matrix.preRotate(angle);
            Bitmap bmp = Bitmap.createBitmap(
                    bigBmp, 0, 0,
                    bigBmp.getWidth(), bigBmp.getHeight(), matrix, false
            );
            bigBmp.recycle();
            bigBmp = bmp;
        }
        int bmpWidth = bigBmp.getWidth();
        int bmpHeight = bigBmp.getHeight();
        if (bmpWidth == 0 || bmpHeight == 0) {
            return bigBmp;
        }
        // Rounds down to a whole number of lines, for example 972 with lineHeight 50 becomes 950.
        targetWidth = targetWidth / lineHeight * lineHeight;
        if (targetWidth != bmpWidth) {
            // Keeps the aspect ratio: a 1000x750 bitmap scales to 950 by round(0.95 * 750) = 713.
            Bitmap bmp = Bitmap.createScaledBitmap(
                    bigBmp, targetWidth, Math.round(((float) targetWidth/ (float) bmpWidth) * bmpHeight), true
            );
            bigBmp.recycle();
            bigBmp = bmp;
            bmpWidth = bigBmp.getWidth();
            bmpHeight = bigBmp.getHeight();
        }
        // Centres a crop whose height is the shorter side rounded down to lines, so the result is
        // never taller than wide. For example, 950x713 becomes 950x700 with y offset 6, and a
        // portrait 950x1267 becomes 950x950 with y offset 158.
        int widthCropped = bmpWidth / lineHeight * lineHeight;
        int heightCropped = Math.min(bmpWidth, bmpHeight) / lineHeight * lineHeight;
        int xCropped = (bmpWidth - widthCropped) / 2;
        int yCropped = (bmpHeight - heightCropped) / 2;
        if (xCropped > 0 || yCropped > 0 || widthCropped < bmpWidth || heightCropped < bmpHeight) {
            Bitmap bmp = Bitmap.createBitmap(
                    bigBmp,
                    xCropped,
                    yCropped,
                    widthCropped,
                    heightCropped
            );
            bigBmp.recycle();
            bigBmp = bmp;
        }
        return bigBmp;
    }

    /**
     * Maps the EXIF orientation to 0, 90, 180 or 270. Any other value, a file without EXIF, or an
     * exception reading it yields 0.
     */
    private static int getRotateDegree(String imgPath) {
        int degree = 0;
        try {
            File imageFile = new File(imgPath);
            ExifInterface exif = new ExifInterface( imageFile.getAbsolutePath() );
            int orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
            switch( orientation ) {
                case ExifInterface.ORIENTATION_NORMAL: degree = 0; break;
                case ExifInterface.ORIENTATION_ROTATE_90: degree = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: degree = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: degree = 270;  break;
            }
        } catch (Exception e) { e.printStackTrace(); }
        return degree;
    }

    /**
     * Reads mContext, so it only works after one of the entry points has set it.
     */
    private static boolean checkInternetAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Same as the four-argument form with no rotation.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight
    ) {
        return calculateInSampleSize(options, reqWidth, reqHeight, 0);
    }
    /**
     * Swaps the measured sides for 90 or 270 so the request is compared with the image as
     * displayed. It takes the smaller of the rounded ratios, so one side stays near the requested
     * size. For example, 4000x3000 against 1000x1000 gives ratios 3 and 4 and returns 3; an image
     * already within both bounds returns 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight, int angle
    ) {
        int height = (angle == 90 || angle == 270) ? options.outWidth : options.outHeight;
        int width = (angle == 90 || angle == 270) ? options.outHeight : options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Resolves the image source from the Intent, builds the sized bitmap and saved crop in the
     * background, then hands them to the layout. cropFileName and bigFileName are written in
     * doInBackground and read in onPostExecute.
     */
    private static class BitmapWorkerTask extends AsyncTask<Intent, Void, Bitmap> {
        private String cropFileName;
        private String bigFileName;
        /**
         * Held weakly so a task still running does not keep a closed layout alive.
         */
        private final WeakReference<NoteImgLayout> imageViewReference;
        private Intent data;

        public BitmapWorkerTask(
                NoteImgLayout imageView
        ) {
            imageViewReference = new WeakReference<NoteImgLayout>(imageView);
        }

        /**
         * Prefers gallery_photo_uri, then photo_uri, then remote_photo_uri, in that order.
         */
        @Override
        protected Bitmap doInBackground(Intent... params) {
            data = params[0];
            Bitmap bmp = null;
            // A gallery image is copied into the public pictures folder and bigFileName points at
            // the copy, but decoding below still reads the original uri's path.
            Uri imgUri = data.getParcelableExtra("gallery_photo_uri");
            if (imgUri != null) {
                bigFileName = copyToCacheDir(imgUri.getPath());
            } else {
                imgUri = data.getParcelableExtra("photo_uri");
                // A photo_uri path is used in place as the big image.
                if(imgUri != null) {
                    bigFileName = imgUri.getPath();
                }
            }

            if (imgUri != null) {
                bmp = createSampledBitmapByUri(imgUri);
                cropFileName = saveBitmapToFile(bmp);
            } else {
                // Returns null when there is no remote url or no active network; onPostExecute
                // turns null into the no_connection toast.
                String imgUrl = data.getStringExtra("remote_photo_uri");
                if (imgUrl == null) {
                    return null;
                }
                if (checkInternetAvailable()) {
                    try {
                        bmp = getBitmapFromNetwork(imgUrl);
                        cropFileName = saveBitmapToFile(bmp);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    return null;
                }
            }
            return bmp;
        }

        /**
         * Runs on the UI thread; if the layout has been collected, the result is dropped.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                return;
            }
            if (imageViewReference != null) {
                NoteImgLayout imgLayout = imageViewReference.get();
                if (imgLayout != null) {
                    imgLayout.setBitmapToView(bitmap);
                    imgLayout.setCropImgUrl(cropFileName);
                    imgLayout.setBigImgUrl(bigFileName);
                }
            }
        }

        /**
         * Returns the new file's path even when the copy fails, because FileUtils.copy reports its
         * own errors without throwing. It returns an empty string when the target file cannot be
         * created.
         */
        private String copyToCacheDir(String path) {
            String resultPath = "";
            try {
                File resultFile = FileUtils.createImageFile(".jpg");
                resultPath = resultFile.getAbsolutePath();
                FileUtils.copy(new File(path), resultFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return resultPath;
        }

        /**
         * Writes a JPEG at quality 85 into the app cache folder. Returns null when there is no
         * bitmap or the cache file cannot be created.
         */
        private String saveBitmapToFile(Bitmap bitmap) {
            FileOutputStream out = null;
            String resultFile = null;
            if (bitmap == null) {
                return null;
            }
            try {
                File fileForSave = FileUtils.createCropImageFile(mContext);
                resultFile = fileForSave.getAbsolutePath();
                out = new FileOutputStream(fileForSave);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream is flushed and closed here whether or not compress finished.
                try {
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return resultFile;
        }
        
        /**
         * Streams the response into a new file whose extension comes from the response's content
         * type, with ".jpg" used when none is known. That file becomes bigFileName and is then
         * decoded through createSampledBitmapByUri.
         */
        private Bitmap getBitmapFromNetwork(String myurl) throws IOException {
            InputStream is = null;
            try {
                URL url = new URL(myurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                is = conn.getInputStream();
                Uri imgPath = FileUtils.streamToFile(
                        is,
                        MimeTypeMap.getSingleton().getExtensionFromMimeType(conn.getContentType())
                );
                bigFileName = imgPath.getPath();
                return createSampledBitmapByUri(imgPath);
            } finally {
                // Closes the response stream on both success and exception, since streamToFile
                // leaves it open.
                if (is != null) {
                    is.close();
                }
            }
        }
    }

    /**
     * Decodes an existing image file for an ImageView, sampled to the view's size and rotated
     * upright.
     */
    private static class ExistBitmapWorkerTask extends AsyncTask<Intent, Void, Bitmap> {

        private final int width;
        private final int height;
        private final String mImgPath;
        private final WeakReference<ImageView> imageViewReference;
        private final boolean isFullScreen;

        public ExistBitmapWorkerTask(
                ImageView imageView,
                final String imgPath,
                final boolean isFullScreen
        ) {
            mImgPath = imgPath;
            imageViewReference = new WeakReference<>(imageView);
            // The view size is read here on the calling thread; before layout both values are 0,
            // which decodeSampledBitmap treats specially.
            width = imageView.getWidth();
            height = imageView.getHeight();
            this.isFullScreen = isFullScreen;
        }

        /**
         * Runs with no parameters; everything it needs was captured in the constructor.
         */
        @Override
        protected Bitmap doInBackground(Intent... params) {
            int angle = getRotateDegree(mImgPath);
            Bitmap bitmap = decodeSampledBitmap(mImgPath, width, height, angle);
            if (angle != 0 && bitmap != null) {
                Matrix matrix = new Matrix();
                matrix.preRotate(angle);
                Bitmap bmp = Bitmap.createBitmap(
                        bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, false
                );
                bitmap.recycle();
                bitmap = bmp;
            }
            return bitmap;
        }
        
        /**
         * With a zero width or height, non-fullscreen decodes the whole file unsampled, while
         * fullscreen samples against the screen size. Passing the angle lets the sample size be
         * computed for the rotated image.
         */
        private Bitmap decodeSampledBitmap(String pathName, int reqWidth, int reqHeight, int angle) {
            if (reqHeight == 0 || reqWidth == 0) {
                if (!isFullScreen) {
                    return BitmapFactory.decodeFile(pathName);
                }
                reqHeight = scrHeight;
                reqWidth = scrWidth;
            }
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pathName, options);

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, angle);

            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(pathName, options);
        }

        /**
         * A null bitmap here means the file could not be decoded, and it is reported with the same
         * toast as the other worker.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                return;
            }
            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
