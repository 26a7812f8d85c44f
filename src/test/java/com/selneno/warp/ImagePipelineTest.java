/*
 * Checks BitmapProcessor and BitmapBitPacker on tiny bitmaps whose packed bytes can be read off
 * directly. prepare turns an image grey, then monochrome, fits it to a width with stretch off, and
 * packs one byte per pixel. It also checks the packed length against the size that fitting should
 * give.
 */
package com.selneno.warp;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.selneno.printer2.BitmapBitPacker;
import com.selneno.printer2.BitmapProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The image steps that all three printers share, as their print methods run them.
 */
@RunWith(RobolectricTestRunner.class)
public class ImagePipelineTest
{
    private static byte[] prepare(Bitmap bitmap, int width, int alignMode)
    {
        // maxWidth is static, so each call sets it to the target width and alignToWidth never
        // narrows the width below what was asked.
        BitmapProcessor.setMaxWidth(width);
        Bitmap fitted = BitmapProcessor.alignToWidth(
                BitmapProcessor.toMonochrome(BitmapProcessor.toGrayscale(bitmap)), width, alignMode, false);
        int[] pixels = new int[fitted.getWidth() * fitted.getHeight()];
        fitted.getPixels(pixels, 0, fitted.getWidth(), 0, 0, fitted.getWidth(), fitted.getHeight());
        byte[] packed = new byte[pixels.length];
        BitmapBitPacker.pack(pixels, fitted.getWidth(), fitted.getHeight(), packed);
        // Width times height, with the height shrunk by width/w when the image is wider. For
        // example, 4x1 at 16 gives 16*1*16/16 = 16, and 64x8 at 16 gives 16*8*16/64 = 32, which is
        // 16 wide by 2 high.
        assertEquals(width * bitmap.getHeight() * width / Math.max(width, bitmap.getWidth()), packed.length);
        return packed;
    }

    @Test
    public void narrowImageIsSetOnWhiteAtTheLeftOrCentredAndTransparencyIsPaper()
    {
        // Black has luminance 0 and gives 1. Transparent is laid over white and gives 255. Grey
        // 0x80 has luminance 128, which is not under 128. So only the first pixel packs to 1.
        Bitmap image = Bitmap.createBitmap(new int[] { Color.BLACK, Color.TRANSPARENT, 0xFF808080, Color.WHITE }, 4, 1,
                Bitmap.Config.ARGB_8888);
        byte[] left = prepare(image, 16, 0);
        assertEquals("[1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]", java.util.Arrays.toString(left));
        // Centred, the image starts at (16 - 4) / 2 = 6, so its black pixel lands at byte 6.
        byte[] centred = prepare(image, 16, 1);
        assertEquals("[0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0]", java.util.Arrays.toString(centred));
    }

    @Test
    public void wideImageIsScaledDownToTheWidth()
    {
        // The left half, 32 of 64 columns, is black. Scaled to 16 wide, about the first 8 columns
        // are black, and the checks stay clear of the boundary.
        Bitmap image = Bitmap.createBitmap(64, 8, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 32; x++)
                image.setPixel(x, y, Color.BLACK);
        byte[] packed = prepare(image, 16, 0);
        assertEquals(1, packed[0]);
        assertEquals(1, packed[6]);
        assertEquals(0, packed[9]);
        assertEquals(0, packed[15]);
    }
}
