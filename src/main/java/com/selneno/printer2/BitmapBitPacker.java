package com.selneno.printer2;

/**
 * Turns pixels into one byte each, 1 for black and 0 for white, as the image command builders
 * index their bit tables with.
 */
public class BitmapBitPacker
{
    public static void pack(int[] pixels, int width, int height, byte[] out)
    {
        for (int i = 0; i < width * height; i++)
            out[i] = (byte) (BitmapProcessor.isBlack(pixels[i]) ? 1 : 0);
    }
}
