/*
 * Static helpers shared across the app. They cover tagged logging, two-style spans and ellipsized
 * text layouts, and loading drawable resources as bitmaps cropped to a target aspect ratio. They
 * also stretch a 3×3-sliced image to any size, convert dp and sp to pixels, read the display size,
 * hide or show the soft keyboard, compare dates by calendar day, hash strings, and open store
 * pages. The methods share no state. createBitmapByScreenSize and the Drawable factories route
 * through createBitmapBySize. Several helpers branch on Build.VERSION.SDK_INT so older devices get
 * the older API.
 */
package com.zennerex.BonAppetit.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("DefaultLocale")
public class Utils {

    public static final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;

    public static final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;

    private static final String TAG = "SWF";

    public static void log(String log) {
    }

    /**
     * A null message is dropped. A non-empty tag is prepended with one space, e.g. ("UI", "ok")
     * becomes "UI ok".
     */
    public static void log(String tag, String message) {
        if (message != null) {
            if (tag != null && !tag.isEmpty()) {
                message = tag + " " + message;
            }
            log(message);
        }
    }

    public static void logRect(Rect rect, String tag) {
        StringBuilder message = new StringBuilder();
        message.append("left: ").append(rect.left).append(", ");
        message.append("top: ").append(rect.top).append(", ");
        message.append("right: ").append(rect.right).append(", ");
        message.append("bottom: ").append(rect.bottom);
        log(tag, message.toString());
    }

    public static void logRect(RectF rect, String tag) {
        StringBuilder message = new StringBuilder();
        message.append("left: ").append(rect.left).append(", ");
        message.append("top: ").append(rect.top).append(", ");
        message.append("right: ").append(rect.right).append(", ");
        message.append("bottom: ").append(rect.bottom);
        log(tag, message.toString());
    }

    public static void logDate(Date date, String tag) {
        // Pattern gives day, full month name and year in the default locale. A new formatter is
        // made per call, so no SimpleDateFormat instance is shared between threads.
        final SimpleDateFormat sdf = new SimpleDateFormat("d MMMM y");
        String message = sdf.format(date);
        log(tag, message);
    }

    public static void debugStringToFile(String string) {
        debugStringToFile(string, "qwe.txt");
    }

    public static void debugStringToFile(String string, String file) {
    }

    /**
     * Joins the two strings with a newline and styles each part with its own text appearance. For
     * "Lunch" and "12:00", the top span covers 0..5, the newline at 5 is unstyled, and the bottom
     * span covers 6..11. Returns null unless both arrays hold exactly two entries.
     */
    public static Spannable getSpannableForTextView(final Context context, final String[] strings, final int[] styles) {
        Spannable spannable = null;
        if (strings.length == 2 && styles.length == 2) {
            final String stringTop = strings[0];
            final String stringBottom = strings[1];
            spannable = new SpannableString(stringTop + "\n" + stringBottom);
            final TextAppearanceSpan topSpan = new TextAppearanceSpan(context, styles[0]);
            final TextAppearanceSpan bottomSpan = new TextAppearanceSpan(context, styles[1]);
            spannable.setSpan(topSpan, 0, stringTop.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(bottomSpan, stringTop.length() + 1, stringTop.length() + 1 + stringBottom.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    public static String getFormattedDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("d MMMM y");
        Date date = new Date();
        return sdf.format(date);
    }

    /**
     * Loads a drawable by name and fits it to width × height. It returns null when either size is
     * 0, the decode gives null, or the bitmap has a zero side. Otherwise the caller owns the
     * returned bitmap, which may be the decoded one or a copy.
     */
    public static Bitmap createBitmapBySize(final String resName, final Context context, int width, int height) {
        Bitmap scaledBitmap = null;

        if (width != 0 && height != 0) {

            Bitmap bitmap;

            final Resources resources = context.getResources();

            // A "_land" variant is preferred only when the target is wider than tall and that
            // resource exists.
            if (width > height && isDrawableExist(context, resName + "_land")) {
                final int id = resources.getIdentifier(resName + "_land", "drawable", context.getPackageName());
                bitmap = BitmapFactory.decodeResource(resources, id);
            } else {
                final int id = resources.getIdentifier(resName, "drawable", context.getPackageName());
                bitmap = BitmapFactory.decodeResource(resources, id);
            }

            if (bitmap != null) {
                int oldWidth = bitmap.getWidth();
                int oldHeight = bitmap.getHeight();

                if (oldWidth != 0 && oldHeight != 0) {
                    // Rotates 90° when the source is landscape and the target portrait, or the
                    // reverse. A square source or target skips rotation.
                    if (oldWidth > oldHeight && width < height || oldWidth < oldHeight && width > height) {
                        final Matrix matrix = new Matrix();
                        matrix.postRotate(90);
                        final Bitmap b = Bitmap.createBitmap(bitmap, 0, 0, oldWidth, oldHeight, matrix, true);
                        // The intermediate bitmap is recycled as soon as its replacement exists,
                        // so only one large bitmap stays alive.
                        bitmap.recycle();
                        bitmap = b;
                        oldWidth = bitmap.getWidth();
                        oldHeight = bitmap.getHeight();
                    }

                    final float AR = (float) width / (float) height;
                    final float oldAR = (float) oldWidth / (float) oldHeight;
                    final double critAR = 0.03;
                    // Aspect ratios closer than 0.03 are treated as equal, and the bitmap is
                    // returned uncropped.
                    if (Math.abs(AR - oldAR) < critAR) {
                        scaledBitmap = bitmap;
                    } else {
                        int newWidth, newHeight;
                        // Center-crop along one axis. Example: source 600×1000 (0.6), target
                        // 1080×1920 (0.5625). The difference is 0.0375, so it crops. Since oldAR >
                        // AR, height stays 1000 and width becomes round(562.5) = 563, with x = 18
                        // and y = 0.
                        if (oldAR < AR) {
                            newWidth = oldWidth;
                            newHeight = Math.round(oldWidth / AR);
                            // The clamps keep the crop inside the source, so x and y end up
                            // non-negative.
                            if (newHeight > oldHeight) {
                                newHeight = oldHeight;
                            }
                        } else {
                            newHeight = oldHeight;
                            newWidth = Math.round(newHeight * AR);
                            if (newWidth > oldWidth) {
                                newWidth = oldWidth;
                            }
                        }
                        int x = (oldWidth - newWidth) / 2, y = (oldHeight - newHeight) / 2;

                        if (x < 0 || y < 0) {
                            scaledBitmap = bitmap;
                        } else {
                            // A crop equal to the full bitmap would be a needless copy, so the
                            // bitmap is kept as is.
                            if (x == 0 && y == 0) {
                                scaledBitmap = bitmap;
                            } else {
                                final Bitmap b = Bitmap.createBitmap(bitmap, x, y, newWidth, newHeight);
                                bitmap.recycle();
                                scaledBitmap = b;
                            }
                        }
                    }
                }
            }
        }

        return scaledBitmap;
    }

    /**
     * Each rotate helper returns a new bitmap and leaves the source alive. Turning by 90 or 270
     * swaps width and height.
     */
    public static Bitmap createBitmapRotated90(Bitmap bitmap) {
        final Matrix matrix = new Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap createBitmapRotated270(Bitmap bitmap) {
        final Matrix matrix = new Matrix();
        matrix.postRotate(270);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap createBitmapRotated180(Bitmap bitmap) {
        final Matrix matrix = new Matrix();
        matrix.postRotate(180);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    @SuppressWarnings("deprecation")
    public static Bitmap createBitmapByScreenSize(final String resName, final Activity activity) {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        // Uses the default display's pixel size as the target for the crop.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return createBitmapBySize(resName, activity, displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    @SuppressWarnings("deprecation")
    public static Drawable createDrawableBySize(final String resName, final Activity activity, int width, int height) {
        return new BitmapDrawable(activity.getResources(), createBitmapBySize(resName, activity, width, height));
    }

    @SuppressWarnings("deprecation")
    public static Drawable createDrawableByScreenSize(final String resName, final Activity activity) {
        return new BitmapDrawable(activity.getResources(), createBitmapByScreenSize(resName, activity));
    }

    /**
     * getIdentifier returns 0 when no drawable of that name exists in this package.
     */
    public static boolean isDrawableExist(final Context context, final String drawableName) {
        final int id = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
        return id != 0;
    }

    /**
     * Rounds to the nearest pixel. 8 dp at density 1.5 gives 12.
     */
    public static int DPtoPixels(final Context context, int dp) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final int pixels = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
        return pixels;
    }

    public static float DPtoPixels(final Context context, float dp) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * Sp also scales with the user's font-size setting, not only screen density.
     */
    public static int SPtoPixels(final Context context, int sp) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final int pixels = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics));
        return pixels;
    }

    public static float SPtoPixels(final Context context, float sp) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
    }

    /**
     * Width and height are turned into right and bottom: (10, 20, 30, 40) gives right 40 and
     * bottom 60.
     */
    public static Rect createRect(final int left, final int top, final int width, final int height) {
        final Rect rect = new Rect();
        rect.left = left;
        rect.top = top;
        rect.right = left + width;
        rect.bottom = top + height;
        return rect;
    }

    /**
     * Each value is converted and rounded separately, so right can differ by a pixel from
     * converting left + width at once.
     */
    public static Rect createScaledRect(final Context context, final int left, final int top, final int width, final int height) {
        final Rect rect = new Rect();
        rect.left = DPtoPixels(context, left);
        rect.top = DPtoPixels(context, top);
        rect.right = rect.left + DPtoPixels(context, width);
        rect.bottom = rect.top + DPtoPixels(context, height);
        return rect;
    }

    /**
     * If the text needs more than maxLines, it is cut at the end of line maxLines. Then "..." is
     * appended repeatedly and the last word dropped until the layout fits. maxLines must be at
     * least 1 for getLineEnd(maxLines - 1).
     */
    public static StaticLayout createStaticLayoutWithEllipsis(final String text, final TextPaint textPaint, final int lineWidth,
            final Layout.Alignment alignment, final float spacingmult, final float spacingadd, final boolean includepad, final int maxLines) {
        StaticLayout staticLayout = new StaticLayout(text, textPaint, lineWidth, alignment, spacingmult, spacingadd, includepad);
        if (staticLayout.getLineCount() > maxLines) {
            String textToCompare = text.substring(0, staticLayout.getLineEnd(maxLines - 1)).trim();
            String tmpText;
            // The assignment is never null, so the loop ends only at a break.
            while ((tmpText = textToCompare) != null) {
                tmpText = textToCompare + "...";
                staticLayout = new StaticLayout(tmpText, textPaint, lineWidth, alignment, spacingmult, spacingadd, includepad);
                if (staticLayout.getLineCount() <= maxLines) {
                    break;
                } else {
                    final int index = textToCompare.lastIndexOf(' ');
                    // With no space left to cut at, the last layout built is returned even if it
                    // still exceeds maxLines.
                    if (index == -1) {
                        break;
                    }
                    textToCompare = textToCompare.substring(0, index);
                }
            }
        }
        return staticLayout;
    }

    /**
     * Any orientation other than landscape, including undefined, counts as portrait.
     */
    public static boolean isPortrait(final Context context) {
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Slices the resource into a 3×3 grid of dx × dy cells to build a width × height bitmap. The
     * corner cells are drawn once, the edge cells are tiled along the sides, and the center cell
     * is tiled over the middle. Example: a 31×30 source gives dx = dy = 10 and a middle column 11
     * px wide. Each side of the source must be at least 3 px, because createBitmap rejects a
     * zero-size piece.
     */
    public static Bitmap createNinePieceBitmap(final Context context, int resId, int width, int height) {
        final Bitmap srcBitmap = BitmapFactory.decodeResource(context.getResources(), resId);

        final int srcWidth = srcBitmap.getWidth();
        final int srcHeight = srcBitmap.getHeight();

        // Separate image to 9 pieces
        final int dx = srcWidth / 3;
        final int dy = srcHeight / 3;

        final Bitmap bottomLeft = Bitmap.createBitmap(srcBitmap, 0, 0, dx, dy);
        final Bitmap bottomRight = Bitmap.createBitmap(srcBitmap, srcWidth - dx, 0, dx, dy);
        final Bitmap topRight = Bitmap.createBitmap(srcBitmap, srcWidth - dx, srcHeight - dy, dx, dy);
        final Bitmap topLeft = Bitmap.createBitmap(srcBitmap, 0, srcHeight - dy, dx, dy);
        final Bitmap top = Bitmap.createBitmap(srcBitmap, dx, 0, srcWidth - 2 * dx, dy);
        final Bitmap bottom = Bitmap.createBitmap(srcBitmap, dx, srcHeight - dy, srcWidth - 2 * dx, dy);
        final Bitmap right = Bitmap.createBitmap(srcBitmap, srcWidth - dx, dy, dx, srcHeight - 2 * dy);
        final Bitmap left = Bitmap.createBitmap(srcBitmap, 0, dy, dx, srcHeight - 2 * dy);
        final Bitmap center = Bitmap.createBitmap(srcBitmap, dx, dy, srcWidth - 2 * dx, srcHeight - 2 * dy);
        // The source is released once the nine pieces are copied. The pieces are released after
        // drawing, and the result belongs to the caller.
        srcBitmap.recycle();

        // Build the new bitmap
        final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas resultCanvas = new Canvas(result);

        // Pieces cut from source row 0 go to result row 0. Those cut from the last dy rows go to
        // height - dy.
        resultCanvas.drawBitmap(bottomLeft, 0, 0, null);
        resultCanvas.drawBitmap(bottomRight, width - dx, 0, null);
        resultCanvas.drawBitmap(topRight, width - dx, height - dy, null);
        resultCanvas.drawBitmap(topLeft, 0, height - dy, null);

        resultCanvas.save();
        // Each clip keeps the last tile of a row or column from spilling into a corner or the far
        // edge. For width 100 and dx 10, top tiles start at x = 10, 20, … and are clipped at 90.
        resultCanvas.clipRect(dx, 0, width - dx, height);
        for (int x = dx; x < width - dx; x += top.getWidth()) {
            resultCanvas.drawBitmap(top, x, 0, null);
            resultCanvas.drawBitmap(bottom, x, height - dy, null);
        }
        resultCanvas.restore();

        resultCanvas.save();
        resultCanvas.clipRect(0, dy, width, height - dy);
        for (int y = dy; y < height - dy; y += right.getHeight()) {
            resultCanvas.drawBitmap(left, 0, y, null);
            resultCanvas.drawBitmap(right, width - dx, y, null);
        }
        resultCanvas.restore();

        resultCanvas.save();
        resultCanvas.clipRect(dx, dy, width - dx, height - dy);
        for (int y = dy; y < height - dy; y += center.getHeight()) {
            for (int x = dx; x < width - dx; x += center.getWidth()) {
                resultCanvas.drawBitmap(center, x, y, null);
            }
        }
        resultCanvas.restore();

        center.recycle();
        bottomLeft.recycle();
        bottomRight.recycle();
        topRight.recycle();
        topLeft.recycle();
        top.recycle();
        bottom.recycle();
        right.recycle();
        left.recycle();

        return result;
    }

    public static boolean isAndroid3_0() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isAndroid4_0() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @SuppressWarnings("deprecation")
    public static void setBackgroundForView(final View view, final Drawable bg) {
        // setBackground exists from API 16. Older devices take the deprecated setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(bg);
        } else {
            // below api 16 only the deprecated method is available
            view.setBackgroundDrawable(bg);
        }
    }

    public static int getDisplayWidth(final Context context) {
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width;
        // Display.getSize exists from API 13. Older devices read the deprecated getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            final Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            @SuppressWarnings("deprecation")
            final int resultWidth = display.getWidth();
            width = resultWidth;
        }
        return width;
    }

    public static int getDisplayHeight(final Context context) {
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int height;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            final Point size = new Point();
            display.getSize(size);
            height = size.y;
        } else {
            @SuppressWarnings("deprecation")
            final int resultHeight = display.getHeight();
            height = resultHeight;
        }
        return height;
    }

    public static Point getDisplaySize(final Context context) {
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            @SuppressWarnings("deprecation")
            final int width = display.getWidth();
            size.x = width;
            @SuppressWarnings("deprecation")
            final int height = display.getHeight();
            size.y = height;
        }
        return size;
    }

    public static void showKeyboard(final Context context, final View view) {
        final InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(final Context context, final View view) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only if this view currently has focus.
        if (view.isFocused()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(final Activity activity) {
        if (activity != null) {
            final InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Needs a focused view for its window token. With no focus nothing is hidden.
            if (activity.getCurrentFocus() != null) {
                inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    public static void hideKeyboard(final Dialog dialog) {
        if (dialog != null) {
            final InputMethodManager inputManager = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (dialog.getCurrentFocus() != null) {
                inputManager.hideSoftInputFromWindow(dialog.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * Compares the calendar day and year of date with today shifted by dayBefore days, in the
     * default time zone, ignoring time of day. Offsets 0, -1 and -2 give today, yesterday and the
     * day before. Calendar.add crosses year boundaries, so on 1 January an offset of -1 matches 31
     * December of the previous year.
     */
    private static boolean isDayBefore(final Date date, final int dayBefore) {
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, dayBefore);
        final int dayToCompare = calendar.get(Calendar.DAY_OF_YEAR);
        final int yearToCompare = calendar.get(Calendar.YEAR);
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_YEAR) == dayToCompare && calendar.get(Calendar.YEAR) == yearToCompare;
    }

    public static boolean isBeforeYesterday(final Date date) {
        return isDayBefore(date, -2);
    }

    public static boolean isYesterday(final Date date) {
        return isDayBefore(date, -1);
    }

    public static boolean isToday(final Date date) {
        return isDayBefore(date, 0);
    }

    /**
     * Reads the first four bytes big-endian, so b must hold at least four. {0, 0, 1, 2} gives 258.
     * The 0xff mask stops sign extension, so byte -1 counts as 255.
     */
    public static int byteArrayToInt(byte[] b) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int shift = (3 - i) * 8;
            value += (b[i] & 0xff) << shift;
        }
        return value;
    }

    // Hex digest without leading zeros
    public static String md5(String string) {
        String hash;

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Encodes the string with the platform default charset, so non-ASCII input can hash
            // differently across devices.
            byte[] bytes = string.getBytes();
            digest.update(bytes, 0, bytes.length);
            // Signum 1 reads the digest as a positive number, so no minus sign appears. Leading
            // zero bytes vanish, so the result can be shorter than 32 hex digits.
            hash = new BigInteger(1, digest.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // An empty string stands for a failed hash when MD5 is unavailable.
            hash = "";
        }

        return hash;
    }

    /**
     * The string resource is used as the package id in the web store link.
     */
    public static String getGooglePlayUrl(Context context, int appNameId) {
        String applicationName = context.getString(appNameId);
        return "https://play.google.com/store/apps/details?id=" + applicationName;
    }

    public static void showAppInGooglePlay(Fragment fragment, int appNameId) {
        // Tries the market: scheme first. If no activity handles it, the same page opens via the
        // https link.
        try {
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + fragment.getActivity().getString(appNameId))));
        } catch (ActivityNotFoundException e) {
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getGooglePlayUrl(fragment.getActivity(), appNameId))));
        }
    }

    public static void showAppInGooglePlay(Activity activity, int appNameId) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getString(appNameId))));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getGooglePlayUrl(activity, appNameId))));
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected. With no active
        // network the result is false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
