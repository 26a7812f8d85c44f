package com.selneno.printer2;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

/**
 * The image steps before printing: grey, then black and white, then fitted to the print width.
 * Transparent pixels count as white paper.
 */
public class BitmapProcessor
{
    private static int maxWidth = 384;

    /**
     * The widest the printer takes, in dots; fitted images are never wider.
     */
    public static void setMaxWidth(int width)
    {
        maxWidth = width;
    }

    public static Bitmap toGrayscale(Bitmap bitmap)
    {
        int[] pixels = getPixels(bitmap);
        for (int i = 0; i < pixels.length; i++)
        {
            int grey = grey(pixels[i]);
            pixels[i] = Color.rgb(grey, grey, grey);
        }
        return toBitmap(pixels, bitmap.getWidth(), bitmap.getHeight());
    }

    public static Bitmap toMonochrome(Bitmap bitmap)
    {
        int[] pixels = getPixels(bitmap);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = isBlack(pixels[i]) ? Color.BLACK : Color.WHITE;
        return toBitmap(pixels, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * A wider image is scaled down to the width (or stretched up to it with stretch); a narrower
     * one is set on white at that width, at the left for alignMode 0 and centred for 1.
     */
    public static Bitmap alignToWidth(Bitmap bitmap, int width, int alignMode, boolean stretch)
    {
        width = Math.min(width, maxWidth);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w > width || (stretch && w < width))
            return toMonochrome(Bitmap.createScaledBitmap(bitmap, width, Math.max(1, h * width / w), true));

        int[] row = new int[w];
        int[] pixels = new int[width * h];
        Arrays.fill(pixels, Color.WHITE);
        int left = alignMode == 1 ? (width - w) / 2 : 0;
        for (int y = 0; y < h; y++)
        {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            System.arraycopy(row, 0, pixels, y * width + left, w);
        }
        return toBitmap(pixels, width, h);
    }

    static boolean isBlack(int pixel)
    {
        return grey(pixel) < 128;
    }

    /**
     * The pixel's luminance, laid over white by its alpha.
     */
    private static int grey(int pixel)
    {
        int alpha = Color.alpha(pixel);
        int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
        return (luminance * alpha + 255 * (255 - alpha)) / 255;
    }

    private static int[] getPixels(Bitmap bitmap)
    {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static Bitmap toBitmap(int[] pixels, int width, int height)
    {
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
