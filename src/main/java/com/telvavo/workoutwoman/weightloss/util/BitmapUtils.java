/*
 * Bitmap helpers. One decodes a resource at a sample size chosen to fit the requested bounds. The
 * other captures the activity's window and returns a blurred copy at one eighth of its size, using
 * the RenderScript blur intrinsic.
 */
package com.telvavo.workoutwoman.weightloss.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.view.Window;

public class BitmapUtils {

    public static Bitmap decodeSampledBitmap(Resources res, int resId, float reqWidth, float reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the image size into outWidth and outHeight; no pixels are
        // allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inJustDecodeBounds = false;
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;
        // Only the longer side is checked, and the ratio is rounded to the nearest whole number.
        // For example, a 2000 by 1000 image with reqWidth 600 gives 2000 / 600 + 0.5 = 3.83, so
        // inSampleSize is 3. A square image matches neither branch and keeps 1.
        if ((width > height) && (width > reqWidth)) {
            inSampleSize = (int) (options.outWidth / reqWidth + 0.5f);
        } else if ((width < height) && (height > reqHeight)) {
            inSampleSize = (int) (options.outHeight / reqHeight + 0.5f);
        }

        // Zero or negative results, for example from a non-positive requested size, fall back to
        // 1.
        options.inSampleSize = inSampleSize <= 0 ? 1 : inSampleSize;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static Bitmap blurBackground(Activity activity, float blurMaxRadius) {
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        boolean isCacheEnable = decorView.isDrawingCacheEnabled();
        // The drawing cache is switched on only if it was off, and switched back off at the end,
        // so the window's earlier setting is kept.
        if (!isCacheEnable) decorView.setDrawingCacheEnabled(true);
        Bitmap bkg = decorView.getDrawingCache();

        // Scale down to shrink it first
        int sw = Math.round(bkg.getWidth() * 0.125f);
        int sh = Math.round(bkg.getHeight() * 0.125f);
        Bitmap blurSrc = Bitmap.createScaledBitmap(bkg, sw, sh, false);
        Bitmap blurtBmp = Bitmap.createBitmap(blurSrc);

        RenderScript rs = RenderScript.create(activity);
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation srcAllocation = Allocation.createFromBitmap(rs, blurSrc);
        Allocation blurredAllocation = Allocation.createFromBitmap(rs, blurtBmp);

        // blurMaxRadius acts as a percentage of 25: a value of 100 gives 25, the largest radius
        // setRadius accepts, and 40 gives 10.
        float blurRadius = blurMaxRadius * 25 / 100;
        blurScript.setRadius(blurRadius);
        blurScript.setInput(srcAllocation);
        blurScript.forEach(blurredAllocation);
        blurredAllocation.copyTo(blurtBmp);

        blurredAllocation.destroy();
        srcAllocation.destroy();
        blurScript.destroy();
        rs.destroy();

        if (!isCacheEnable) decorView.setDrawingCacheEnabled(isCacheEnable);
        return blurtBmp;
    }
}
