package com.calrozo.myutillibrary.imageUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

public class ImageProcessingUtils {
    /** The blur radius is the bitmap's smaller side divided by this. */
    private static final int BLUR_RADIUS_DIVIDER = 16;

    /**
     * A copy of the bitmap with its corners rounded to radiusPx.
     */
    public static Bitmap makeRoundedRectBitmap(Bitmap bitmap, int radiusPx) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radiusPx, radiusPx, paint);
        return output;
    }

    /**
     * Blurs a mutable bitmap in place with a box blur, rows then columns.
     */
    public static void blurBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // E.g. 320 x 200: radius 200 / 16 = 12, a 25-pixel window; never below 1 for tiny bitmaps.
        int radius = Math.max(1, Math.min(width, height) / BLUR_RADIUS_DIVIDER);
        int[] pixels = new int[width * height];
        int[] temp = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Rows go from pixels into temp, columns back into pixels, so the result lands in pixels.
        boxBlur(pixels, temp, width, height, 1, width, radius);
        boxBlur(temp, pixels, height, width, width, 1, radius);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Averages each pixel of each line over 2 * radius + 1 pixels, edges repeated. Pixel k of line
     * l is at l * lineStep + k * step.
     */
    private static void boxBlur(int[] src, int[] dst, int length, int lines, int step, int lineStep, int radius) {
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            // Running sums of alpha, red, green and blue; at most 255 times the window, well
            // within int.
            int[] sums = new int[4];
            // Primes the window for pixel 0, the first pixel repeated for the missing left side.
            for (int k = -radius; k <= radius; k++) {
                addPixel(sums, src[base + clamp(k, length) * step], 1);
            }
            for (int k = 0; k < length; k++) {
                dst[base + k * step] = (sums[0] / window) << 24 | (sums[1] / window) << 16
                        | (sums[2] / window) << 8 | sums[3] / window;
                // Slides the window: the leftmost pixel leaves and the next one on the right
                // enters.
                addPixel(sums, src[base + clamp(k - radius, length) * step], -1);
                addPixel(sums, src[base + clamp(k + radius + 1, length) * step], 1);
            }
        }
    }

    private static void addPixel(int[] sums, int pixel, int sign) {
        // Unsigned shift, so alpha comes out 0 to 255 and not negative.
        sums[0] += sign * (pixel >>> 24);
        sums[1] += sign * ((pixel >> 16) & 0xFF);
        sums[2] += sign * ((pixel >> 8) & 0xFF);
        sums[3] += sign * (pixel & 0xFF);
    }

    private static int clamp(int index, int length) {
        return Math.max(0, Math.min(length - 1, index));
    }
}
