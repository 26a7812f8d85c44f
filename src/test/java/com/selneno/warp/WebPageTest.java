/*
 * Robolectric tests of the app's web screen, driven from outside through the helpers of
 * AppTestSupport. They cover the home page load and its progress dialog, the menu actions, the
 * JavaScript bridge registered as "Android", the barcode scanner dialog and file downloads.
 * Instead of a real page, each test calls the web view's client and download listener directly. It
 * idles the main looper after every action so that posted UI work has run before it asserts. The
 * assertions read what the shadows record: the last loaded URL, reload and clearHistory calls,
 * toasts, dialogs and download requests.
 */
package com.selneno.warp;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.selneno.warp.ui.AppMain;
import com.selneno.warp.ui.WebFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebPageTest extends AppTestSupport
{
    @Test
    public void startLoadsTheHomePageWithProgressAndReplacesWindowPrint()
    {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher must resolve to AppMain.
        assertEquals(AppMain.class.getName(), launch.getComponent().getClassName());
        start();
        assertTrue(shownFragment() instanceof WebFragment);
        assertEquals("WARP_BROWSER", shownFragment().getTag());
        assertEquals(app.getHomeUrl(), webView().getLastLoadedUrl());
        assertTrue(progress().isShowing());
        // String.valueOf makes the comparison work for any CharSequence the dialog holds, and
        // gives "null" when it has no message.
        assertEquals("Loading ...", String.valueOf(shadowOf(progress()).getMessage()));

        pageFinished();
        assertFalse(progress().isShowing());
        // Once the page has finished, the last loaded URL is a javascript: script, not the home
        // page. That script points window.print at the bridge's print method.
        String script = webView().getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:") && script.contains("window.print = function(){Android.print();}"));
    }

    @Test
    public void goHomeLoadsItAgainAndClearsHistoryAndReloadReloads()
    {
        start();
        // A failed load of the home URL must dismiss the progress dialog just as a finished page
        // does. Because the view is passed as null, the error handler must not need it.
        webView().getWebViewClient().onReceivedError(null, -2, "failed", app.getHomeUrl());
        idle();
        assertFalse(progress().isShowing());

        clickMenu(R.id.go_home);
        assertEquals(app.getHomeUrl(), webView().getLastLoadedUrl());
        assertTrue(progress().isShowing());
        pageFinished();
        // clearHistory is only checked once the go_home page has finished loading.
        assertTrue(webView().wasClearHistoryCalled());

        clickMenu(R.id.page_reload);
        // Exactly one reload is expected, because the launch and go_home both load the page by URL
        // rather than by reload.
        assertEquals(1, webView().getReloadInvocations());
    }

    @Test
    public void bridgeShowsToastAndPrintStatusAndOpensTheScannerForHomePagesOnly()
    {
        start();
        // The bridge object is taken from what the fragment registered under "Android". Its
        // methods are then called directly, as the page's JavaScript would call them.
        WebFragment.JsBridge bridge = (WebFragment.JsBridge) webView().getJavascriptInterface("Android");
        // a link from the home page leads to another site, which the bridge does not serve
        WebView view = (WebView) fragment("WARP_BROWSER").getView();
        // Navigating to and finishing a page outside the home site must make every bridge call do
        // nothing visible. There is no toast, the latest alert is still the progress dialog, and
        // no scanner dialog appears.
        webView().getWebViewClient().shouldOverrideUrlLoading(view, "https://elsewhere.example/");
        webView().getWebViewClient().onPageFinished(view, "https://elsewhere.example/");
        idle();
        bridge.showToast("Hello page");
        bridge.showPrintStatus("done", "200");
        bridge.getBarcodeElement("sku");
        bridge.print();
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertSame(progress(), latestAlert());
        assertNull(fragment("SCAN_BARCODE"));

        // A page under the home URL, here the home URL plus "next.html", counts as home again, so
        // the same bridge calls now act.
        webView().getWebViewClient().onPageFinished(view, app.getHomeUrl() + "next.html");
        idle();
        bridge.showToast("Hello page");
        idle();
        assertEquals("Hello page", ShadowToast.getTextOfLatestToast());

        bridge.showPrintStatus("done", "200");
        idle();
        // The print message is "Print Status : " plus the status, a blank line, then "Print Code :
        // " plus the code. Status "done" and code "200" give the text asserted here.
        assertEquals("Print Status : done\n\nPrint Code : 200", latestMessage());

        bridge.getBarcodeElement("sku");
        idle();
        assertTrue(fragment("SCAN_BARCODE") instanceof DialogFragment);
    }

    @Test
    public void scannedCodesShowBeepOnceEachAndSaveReachesThePageEscaped() throws Exception
    {
        // The camera feature is declared present so that the scanner goes on to ask for the CAMERA
        // permission.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera", true);
        AtomicInteger beeps = new AtomicInteger();
        // Every media source set on a MediaPlayer passes through this provider, so the counter
        // counts beeps loaded. Each is given a duration of 100 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
            beeps.incrementAndGet();
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        start();
        WebFragment.JsBridge bridge = (WebFragment.JsBridge) webView().getJavascriptInterface("Android");
        bridge.getBarcodeElement("sku");
        idle();
        // the user allows the camera that the scanner asks for
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { android.Manifest.permission.CAMERA })
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { PackageManager.PERMISSION_GRANTED }));
        idle();
        DialogFragment scanner = (DialogFragment) fragment("SCAN_BARCODE");
        // The scanner's private barcodeCallback is read so that results can be fed without a
        // camera. The same code is fed twice: the status shows it, but only one beep is expected.
        BarcodeCallback callback = ReflectionHelpers.getField(scanner, "barcodeCallback");
        BarcodeResult result = new BarcodeResult(new Result("it's \\ 42", null, null, BarcodeFormat.QR_CODE), null);
        callback.barcodeResult(result);
        callback.barcodeResult(result);
        idle();
        DecoratedBarcodeView view = scanner.getView().findViewById(R.id.zxing_barcode_scanner);
        assertEquals("it's \\ 42", view.getStatusView().getText().toString());
        assertEquals(1, beeps.get());

        scanner.getView().findViewById(R.id.btnSaveScan).performClick();
        idle();
        // Save hands the code to the page as __sbc(element, code), with each quote and backslash
        // escaped by a backslash. The Java literal holds it's \ 42, which arrives as 'it\'s \\
        // 42'.
        assertEquals("javascript: __sbc('sku','it\\'s \\\\ 42');", webView().getLastLoadedUrl());
    }

    @Test
    public void saveBeforeAnyScanSendsAnEmptyCode()
    {
        start();
        ((WebFragment.JsBridge) webView().getJavascriptInterface("Android")).getBarcodeElement("sku");
        idle();
        ((DialogFragment) fragment("SCAN_BARCODE")).getView().findViewById(R.id.btnSaveScan).performClick();
        idle();
        // When nothing has been scanned, the code sent is an empty string, not "null".
        assertEquals("javascript: __sbc('sku','');", webView().getLastLoadedUrl());
    }

    @Test
    public void downloadIsQueuedWithCookiesAndSaysWhenItCompletesOrFails() throws Exception
    {
        start();
        // The cookie stored for the download URL and the user agent given to onDownloadStart must
        // both appear in the queued request's headers.
        CookieManager.getInstance().setCookie("https://files.example/report.pdf", "session=abc");
        webView().getDownloadListener().onDownloadStart("https://files.example/report.pdf", "KioskAgent/1.0",
                "attachment; filename=\"report.pdf\"", "application/pdf", 1234);
        idle();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(manager);
        assertEquals(1, downloads.getRequestCount());
        long first = lastDownloadId(manager);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(first));
        assertTrue(request.getRequestHeaders().toString().contains("session=abc"));
        assertTrue(request.getRequestHeaders().toString().contains("KioskAgent/1.0"));
        // The title is the filename taken from the Content-Disposition value.
        assertEquals("report.pdf", String.valueOf(request.getTitle()));

        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The status is set before the completion broadcast is sent. The receiver then reports
        // success with a message that ends in the file's name.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, first));
        idle();
        assertTrue(latestMessage(), latestMessage().startsWith("File Downloaded : ") && latestMessage().endsWith("report.pdf"));

        // The second download has no Content-Disposition. On failure, the cache file
        // "download_<id>.part" for its id must be deleted and the error message shown.
        webView().getDownloadListener().onDownloadStart("https://files.example/big.zip", "KioskAgent/1.0", null, "application/zip", 99);
        idle();
        long second = lastDownloadId(manager);
        File part = new File(app.getCacheDir(), "download_" + second + ".part");
        assertTrue(part.createNewFile());
        shadowOf(downloads.getRequest(second)).setStatus(DownloadManager.STATUS_FAILED);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, second));
        idle();
        assertFalse(part.exists());
        assertEquals("File Download Error", latestMessage());
    }

    /**
     * Scans ids 0 to 999 and returns the highest one that has a request, or -1 when there is none.
     * So the newest download is taken to be the one with the highest id.
     */
    private static long lastDownloadId(DownloadManager manager)
    {
        long last = -1;
        for (long id = 0; id < 1000; id++)
            if (shadowOf(manager).getRequest(id) != null)
                last = id;
        return last;
    }
}
