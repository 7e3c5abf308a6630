/*
 * Converts density and screen metrics into pixel sizes and readable diagnostic text, and clips
 * bitmaps to rounded corners. Both corner methods share one routine. It paints an opaque mask on a
 * new transparent bitmap, then draws the source through that mask. Only the masked pixels are
 * kept, and the input bitmap is never drawn into.
 */
package com.selnerix;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

public final class UiUtil {

    public static int dp2px(Context context, int dp) {
        // density is the dpi divided by 160, so 16 dp on a 420 dpi screen (2.625) is 42 px after
        // rounding.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The density bucket and dpi, for example "xxhdpi (480)".
     */
    public static String getDensity(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        String bucket;
        // Each upper bound is inclusive and the checks run from low to high. So 420 dpi fails the
        // hdpi and xhdpi checks and lands in xxhdpi.
        if (dpi <= DisplayMetrics.DENSITY_LOW)
            bucket = "ldpi";
        else if (dpi <= DisplayMetrics.DENSITY_MEDIUM)
            bucket = "mdpi";
        else if (dpi <= DisplayMetrics.DENSITY_HIGH)
            bucket = "hdpi";
        else if (dpi <= DisplayMetrics.DENSITY_XHIGH)
            bucket = "xhdpi";
        else if (dpi <= DisplayMetrics.DENSITY_XXHIGH)
            bucket = "xxhdpi";
        else
            bucket = "xxxhdpi";
        return bucket + " (" + dpi + ")";
    }

    public static String getDensityAllEntries(Context context) {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        return getDensity(context) + " density=" + m.density + " scaledDensity=" + m.scaledDensity
                + " xdpi=" + m.xdpi + " ydpi=" + m.ydpi;
    }

    /**
     * Pixels, dp and the screen size class, for example "1080x2340 px, 411x891 dp, normal".
     */
    public static String getScreenSize(Context context) {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        String[] sizes = {"undefined", "small", "normal", "large", "xlarge"};
        // After masking, values 0 to 4 index sizes directly, and any larger value is printed as
        // its number.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return m.widthPixels + "x" + m.heightPixels + " px, "
                + Math.round(m.widthPixels / m.density) + "x" + Math.round(m.heightPixels / m.density) + " dp, "
                + (size < sizes.length ? sizes[size] : String.valueOf(size));
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radiusPx) {
        return roundCorners(bitmap, radiusPx, false);
    }

    /**
     * Only the right-hand corners are rounded.
     */
    public static Bitmap getRoundedCornerBitmapOnlyEast(Bitmap bitmap, int radiusPx) {
        return roundCorners(bitmap, radiusPx, true);
    }

    private static Bitmap roundCorners(Bitmap bitmap, int radiusPx, boolean onlyEast) {
        // ARGB_8888 gives the output an alpha channel, so the cut-off corners stay transparent
        // whatever the source's format.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        // The mask is the rounded rectangle; for east-only rounding, the left half is squared off.
        canvas.drawRoundRect(new RectF(rect), radiusPx, radiusPx, paint);
        if (onlyEast)
            canvas.drawRect(0, 0, bitmap.getWidth() / 2f, bitmap.getHeight(), paint);

        // SRC_IN keeps the source only where the mask already has alpha. The mask must therefore
        // be drawn before this mode is set and before the bitmap is drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
