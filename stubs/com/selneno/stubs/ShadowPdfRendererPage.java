package com.selneno.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Stand-in for PdfRenderer.Page: its size in points and its drawing come from Apache PDFBox. The
 * page is drawn over the whole bitmap; what it does not paint stays transparent, as on Android.
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage
{
    private ShadowPdfRenderer renderer;
    private int index;
    private PDRectangle box;

    @Implementation
    protected void __constructor__(PdfRenderer pdfRenderer, int index)
    {
        this.renderer = Shadow.extract(pdfRenderer);
        this.index = index;
        this.box = renderer.document.getPage(index).getCropBox();
    }

    @Implementation
    protected int getIndex()
    {
        return index;
    }

    @Implementation
    protected int getWidth()
    {
        return (int) box.getWidth();
    }

    @Implementation
    protected int getHeight()
    {
        return (int) box.getHeight();
    }

    /**
     * Android scales the page to destClip or applies transform, and checks renderMode. This stub
     * ignores all three and always stretches the page over the whole bitmap.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode)
    {
        int width = destination.getWidth();
        int height = destination.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setBackground(new Color(0, 0, 0, 0));
        try
        {
            new PDFRenderer(renderer.document).renderPageToGraphics(index, graphics,
                    width / box.getWidth(), height / box.getHeight());
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        graphics.dispose();
        destination.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void close()
    {
    }
}
