/*
 * Covers the PDF paths: opening a picked PDF in the viewer, and printing the page or a named PDF
 * to a local Wi-Fi printer listener, together with the refusals and limits around them. writePdf
 * makes a page with a known black bar to look for in the render. openDescriptors shows that the
 * viewer holds the file open only while it is shown. The print tests raise event ids on the
 * activity directly and wait on the bytes the listener receives, on the printer statuses, on the
 * progress dialog and on the print count.
 */
package com.selneno.warp;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.selneno.iconrow.IconTextRow;
import com.selneno.stubs.ShadowPrintingWebView;
import com.selneno.warp.ui.PdfViewerFragment;
import com.selneno.warp.ui.WebFragment;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PdfTest extends AppTestSupport
{
    /** A one-page PDF with a black bar on it. */
    static void writePdf(File file) throws Exception
    {
        // The page is A6, about 298 by 420 points. PDF coordinates start at the bottom left, so
        // the bar spans x 20 to 220 and y 200 to 240 and fills black.
        try (PDDocument document = new PDDocument())
        {
            PDPage page = new PDPage(PDRectangle.A6);
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page))
            {
                content.addRect(20, 200, 200, 40);
                content.fill();
            }
            document.save(file);
        }
    }

    /** How many of this process's open files are the given one. */
    private static long openDescriptors(File file) throws IOException
    {
        // Each entry in /proc/self/fd is a link to what it has open. A descriptor that closes
        // during the listing fails to resolve and is not counted.
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd")))
        {
            return descriptors.filter(descriptor -> {
                try { return Files.readSymbolicLink(descriptor).equals(file.toPath().toAbsolutePath()); }
                catch (IOException closed) { return false; }
            }).count();
        }
    }

    private List<IconTextRow> pickerRows()
    {
        // The rows are collected from the view tree of the latest dialog, which is the file
        // picker.
        return viewsOf(latestAlert().getWindow().getDecorView(), IconTextRow.class);
    }

    /**
     * Clicks the first row whose text matches exactly and fails if there is none.
     */
    private void clickRow(String text)
    {
        for (IconTextRow row : pickerRows())
            if (row.getText().toString().equals(text))
            {
                row.performClick();
                idle();
                return;
            }
        throw new AssertionError("no row " + text);
    }

    /**
     * Joins the row texts with ';' so a whole listing, in order, can be compared as one string.
     */
    private String rowTexts()
    {
        StringBuilder texts = new StringBuilder();
        for (IconTextRow row : pickerRows())
            texts.append(row.getText()).append(';');
        return texts.toString();
    }

    @Test
    public void pickedPdfOpensInTheViewerAndBackReturnsToThePage() throws Exception
    {
        // The folder holds a PDF and a text file. The listing later shows only ".." and
        // receipt.pdf, so the text file is left out.
        File docs = new File(Environment.getExternalStorageDirectory(), "docs");
        assertTrue(docs.mkdirs());
        writePdf(new File(docs, "receipt.pdf"));
        Files.write(new File(docs, "notes.txt").toPath(), "text".getBytes());
        start();

        clickMenu(R.id.open_pdf);
        // rowTexts() is passed as the assertion message so that a failure shows the whole listing.
        assertTrue(rowTexts(), rowTexts().startsWith("..;") && rowTexts().contains("docs;"));
        clickRow("docs");
        assertEquals("..;receipt.pdf;", rowTexts());
        clickRow("receipt.pdf");
        assertTrue(shownFragment() instanceof PdfViewerFragment);
        ImageView page = activity.findViewById(R.id.ivPdfView);
        waitUntil("the page", () -> page.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) page.getDrawable()).getBitmap();
        // The bar's middle lies 220 points up from the bottom of a page about 420 points high. The
        // y coordinate scales that to the bitmap and flips it, since bitmap rows count down from
        // the top.
        assertEquals(Color.BLACK, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() - 220 * bitmap.getHeight() / 420));
        // A corner point off the bar is left transparent in the rendered page.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(5, 5));
        // Open PDF is hidden while the viewer shows. The file is open exactly once then, and no
        // longer open after back.
        assertFalse(visibleMenu().contains("Open PDF"));
        File receipt = new File(docs, "receipt.pdf");
        assertEquals(1, openDescriptors(receipt));

        pressBack();
        assertTrue(shownFragment() instanceof WebFragment);
        assertTrue(visibleMenu().contains("Open PDF"));
        assertEquals(0, openDescriptors(receipt));
    }

    @Test
    public void fileThatIsNoPdfLeavesTheViewerEmpty() throws Exception
    {
        // The file is placed in the storage root so that it is in the first listing the picker
        // shows.
        File broken = new File(Environment.getExternalStorageDirectory(), "broken.pdf");
        Files.write(broken.toPath(), "not a pdf".getBytes());
        start();
        clickMenu(R.id.open_pdf);
        clickRow("broken.pdf");
        assertTrue(shownFragment() instanceof PdfViewerFragment);
        ImageView page = activity.findViewById(R.id.ivPdfView);
        waitUntil("the empty page", () -> page.getDrawable() != null);
        // A file that is not a PDF gives a drawable with no bitmap rather than an error.
        assertNull(((BitmapDrawable) page.getDrawable()).getBitmap());
    }

    private ByteArrayOutputStream wifiPrinter() throws Exception
    {
        // The app is pointed at the listener: device type 0, the loopback address and the
        // listener's port.
        ByteArrayOutputStream received = startWifiPrinter();
        app.setDeviceType(0);
        app.setPrinterIp("127.0.0.1");
        app.setPrinterPort(listener.getLocalPort());
        return received;
    }

    @Test
    public void printPagePrintsThePageThroughAPdfPastTheLimitWithPremium() throws Exception
    {
        ByteArrayOutputStream received = wifiPrinter();
        // A count of 26 is at the print limit, and premium lets the print go through anyway. The
        // count then becomes 27.
        app.getSharedPreferences("MBP", 0).edit().putInt("PO", 26).apply();
        app.setPremium(true);
        app.setPaperCut(1);
        start();
        pageFinished();
        // After event 955 the test waits for status 3 and for the progress dialog to close before
        // it prints.
        activity.onEvent(955);
        waitUntil("the settings' connection", () -> printerStatuses.contains(3) && !progress().isShowing());
        shadowOf(activity).clickMenuItem(R.id.print_page);
        // Only one posted task is run here, so the progress dialog can be seen showing "Rendering
        // ..." before the render is done.
        shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        assertEquals("Rendering ...", String.valueOf(shadowOf(progress()).getMessage()));
        assertTrue(progress().isShowing());

        // The test waits for the bytes 10, 10, 10, 29, 86, 1, which the page output ends with
        // after its image.
        waitUntil("the printed page", () -> contains(bytesOf(received), 10, 10, 10, 29, 86, 1)
                && !progress().isShowing() && app.getPrintCount() == 27);
        byte[] page = bytesOf(received);
        // The files folder is empty again, so the PDF made for the print has been removed.
        assertEquals(0, activity.getFilesDir().list().length);

        // the receipt reads the page's URL: it is the receipt of the print document of that URL
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "url.pdf")))
        {
            // The page size is given in thousandths of an inch and turned into points by 72/1000.
            ShadowPrintingWebView.writeUrlPage(new PDRectangle(2660 * 72f / 1000, 11693 * 72f / 1000), app.getHomeUrl(), out);
        }
        activity.onEvent(500, "url.pdf");
        waitUntil("the printed URL", () -> bytesOf(received).length > page.length && !progress().isShowing()
                && app.getPrintCount() == 28);
        // The URL print is whatever arrived after the page print. From its 0x1D, 0x76, 0x30, 0,
        // 48, 0 sequence onward it must equal the page print's bytes from the same point, so both
        // ways give the same image.
        byte[] url = Arrays.copyOfRange(bytesOf(received), page.length, bytesOf(received).length);
        int image = indexOf(page, 0x1D, 0x76, 0x30, 0, 48, 0);
        assertTrue(image >= 0 && image < indexOf(page, 10, 10, 10, 29, 86, 1));
        assertArrayEquals(Arrays.copyOfRange(url, indexOf(url, 0x1D, 0x76, 0x30, 0, 48, 0), url.length),
                Arrays.copyOfRange(page, image, page.length));
        assertEquals(0, activity.getFilesDir().list().length);
    }

    @Test
    public void pdfNameOutsideTheFilesFolderIsRefusedAndABrokenPdfSaysSo() throws Exception
    {
        ByteArrayOutputStream received = wifiPrinter();
        // outside.pdf sits in the parent of the files folder, which "../outside.pdf" would reach
        // from inside it.
        File outside = new File(app.getFilesDir().getParentFile(), "outside.pdf");
        writePdf(outside);
        start();
        printerStatuses.clear();
        activity.onEvent(500, "../outside.pdf");
        idle();
        // The pause between two idle() calls gives any background print work time to show before
        // the negative checks: no status 3, no bytes, and the file still there.
        Thread.sleep(300);
        idle();
        assertFalse(printerStatuses.contains(3));
        assertEquals(0, bytesOf(received).length);
        assertTrue(outside.exists());

        // The progress dialog is first shown with event 950. A page.pdf that is not a PDF then
        // closes the dialog and reports "Pdf File Error".
        Files.write(new File(activity.getFilesDir(), "page.pdf").toPath(), "not a pdf".getBytes());
        activity.onEvent(950, "Rendering ...");
        activity.onEvent(500, "page.pdf");
        idle();
        assertFalse(progress().isShowing());
        assertEquals("Pdf File Error", latestMessage());
    }

    @Test
    public void printWithoutPrinterSaysWhichIsMissing()
    {
        // With device type 0 and no IP set, the IP is reported missing. Device type 1 reports that
        // no preferred printer is set.
        app.setDeviceType(0);
        start();
        clickMenu(R.id.print_page);
        assertEquals(activity.getString(R.string.printer_ip_not_set), latestMessage());

        app.setDeviceType(1);
        clickMenu(R.id.print_page);
        assertEquals(activity.getString(R.string.pref_printer_not_set), latestMessage());
    }

    @Test
    public void printLimitAsksForTheUpgradeAndCancelClosesTheApp() throws Exception
    {
        // At 26 prints without premium, printing asks about the upgrade. Its positive button buys
        // nothing here, since there is no store.
        app.getSharedPreferences("MBP", 0).edit().putInt("PO", 26).apply();
        app.setDeviceType(0);
        app.setPrinterIp("127.0.0.1");
        start();
        pageFinished();
        clickMenu(R.id.print_page);
        waitUntil("the upgrade question", () -> String.valueOf(latestMessage()).startsWith("WARP Browser has served 26 prints"));
        clickButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(progress().isShowing());
        assertFalse(app.isPremium());
        writePdf(new File(activity.getFilesDir(), "page.pdf"));
        assertFalse(activity.isFinishing());

        // A valid PDF asks again. The negative button finishes the activity and the count stays
        // 26, so nothing was printed.
        activity.onEvent(500, "page.pdf");
        idle();
        clickButton(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(26, app.getPrintCount());
    }
}
