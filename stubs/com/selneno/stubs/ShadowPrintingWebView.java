package com.selneno.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Stand-in for the print document of a web view, which Chromium renders and Robolectric lacks: the
 * adapter writes a one-page PDF (Apache PDFBox) that holds the URL of the page the web view shows,
 * as text, at the laid-out media size. Like Chromium's, it writes on a thread of its own and
 * reports on the main thread.
 */
@Implements(WebView.class)
public class ShadowPrintingWebView extends ShadowWebView
{
    /** The last page loaded: scripts run in it are loaded as javascript: URLs and are not pages. */
    private String pageUrl;

    @Implementation
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders)
    {
        super.loadUrl(url, additionalHttpHeaders);
        if (!url.startsWith("javascript:"))
            pageUrl = url;
    }

    /** The one page of the print document: the URL as a line of text at the top left. */
    public static void writeUrlPage(PDRectangle pageSize, String url, OutputStream out) throws IOException
    {
        try (PDDocument document = new PDDocument())
        {
            PDPage page = new PDPage(pageSize);
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page))
            {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 8);
                content.newLineAtOffset(10, pageSize.getHeight() - 20);
                content.showText(String.valueOf(url));
                content.endText();
            }
            document.save(out);
        }
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(final String documentName)
    {
        final String url = pageUrl;
        return new PrintDocumentAdapter() {
            private PDRectangle pageSize = PDRectangle.A4;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras)
            {
                PrintAttributes.MediaSize media = newAttributes.getMediaSize();
                pageSize = new PDRectangle(media.getWidthMils() * 72f / 1000, media.getHeightMils() * 72f / 1000);
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).setPageCount(1).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, final ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal, final WriteResultCallback callback)
            {
                final Handler mainThread = new Handler(Looper.getMainLooper());
                new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        try
                        {
                            writeUrlPage(pageSize, url, new FileOutputStream(destination.getFileDescriptor()));
                            mainThread.post(new Runnable() {
                                public void run() { callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES }); }
                            });
                        }
                        catch (final IOException e)
                        {
                            mainThread.post(new Runnable() {
                                public void run() { callback.onWriteFailed(e.toString()); }
                            });
                        }
                    }
                }).start();
            }
        };
    }
}
