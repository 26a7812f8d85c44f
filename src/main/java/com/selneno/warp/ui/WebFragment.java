/*
 * Hosts a WebView that loads the home URL from App and reports page loads, errors, pauses and
 * downloads to the listener by numeric codes. After each finished page, a script swaps
 * window.print for a call into the JsBridge object named "Android". That bridge acts only while
 * currentUrl has the home page's scheme, host and port. A print request is checked for a
 * configured printer and rendered to a timestamped PDF in the app's files directory. A
 * FileObserver then reports that file name with code 500. callScript goes the other way, calling
 * the page's __sbc function.
 */
package com.selneno.warp.ui;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.print.PrintAttributes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.selneno.BaseFragment;
import com.selneno.log.DebugLog;
import com.selneno.warp.App;
import com.selneno.warp.R;

import pdf.printing.PrintHelper;

public class WebFragment extends BaseFragment {

    private WebView webView;
    private App app;
    private Context context = null;

    /**
     * Set by loadHome, then consumed and reset by the next onPageFinished.
     */
    private boolean clearHistoryPending = false;

    /**
     * Each print replaces this with a timestamped name, and the observer compares event paths
     * against whichever name is current.
     */
    private String printFileName = "temp_print_file.pdf";
    private FileObserver printFileObserver = null;

    private void printPage()
    {
        // page width in mils, chosen by the printer's dot width
        int printMediaWidth = 2660;
        // Only sizes 384, 576 and 832 change the width; any other value keeps 2660. For example,
        // 576 gives a 3606 mil wide page with the fixed 11693 mil height, at 203 dpi, monochrome,
        // with no margins.
        switch(app.getPrinterSize()) {
            case 384: printMediaWidth = 2660; break;
            case 576: printMediaWidth = 3606; break;
            case 832: printMediaWidth = 4867; break;
        }

        final PrintAttributes attributes =
            new PrintAttributes.Builder()
                .setMediaSize(new PrintAttributes.MediaSize("Default", "Thermal Paper", printMediaWidth, 11693))
                .setResolution(new PrintAttributes.Resolution("Default", "Default", 203, 203))
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();

        // Bridge methods run on a WebView background thread, but the WebView and its print adapter
        // must be used on the UI thread, so rendering is posted there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DebugLog.logCaller();
                String jobName = getString(R.string.app_name) + " Document";
                PrintHelper pdfPrinter = new PrintHelper(attributes);
                // A new name per job lets the observer match only the latest job's file.
                printFileName = "tpf_" + System.currentTimeMillis() + ".pdf";
                DebugLog.logMessage("tpf : " + printFileName);
                pdfPrinter.printToFile( webView.createPrintDocumentAdapter(jobName), getActivity().getFilesDir(), printFileName);
                watchPrintFile();
            }
        });
    }

    private void watchPrintFile()
    {
        // Watches the whole files directory for every event type. The path is relative to that
        // directory, which is why it is compared with the bare file name.
        printFileObserver = new FileObserver(getActivity().getFilesDir().getAbsolutePath()) {
            @Override
            public void onEvent(int event, String path) {

                DebugLog.logMessage("File created [" + path + "]");

                if(path != null && path.equalsIgnoreCase(printFileName))
                {
                    // Stops after the first matching event, so code 500 is sent once per job.
                    printFileObserver.stopWatching();
                    listener.sendMessageWithData(500, printFileName);
                }
            }
        };
        printFileObserver.startWatching();
    }

    /**
     * Posting to the WebView lets callers use any thread. For example, callScript("scan", "a'b")
     * loads javascript: __sbc('scan','a\'b'); into the current page.
     */
    public void callScript(final String functionName, final String argument)
    {
        final String first = escapeScriptArgument(functionName);
        final String second = escapeScriptArgument(argument);
        webView.post(new Runnable() {
            @Override
            public void run() {
                DebugLog.logMessage("javascript: __sbc('" + first + "','" + second + "');");
                webView.loadUrl("javascript: __sbc('" + first + "','" + second + "');");
            }
        });
    }

    // escapes a value for use inside a single-quoted JavaScript string
    private static String escapeScriptArgument(String value) {
        // A null value becomes the letters null, which inside the quotes reaches the page as the
        // string 'null', not a JavaScript null.
        if (value == null) {
            return "null";
        }
        // Backslashes are doubled first so that the ones added for quotes and line breaks are not
        // doubled again; for example, it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * With clear set to true, history is wiped when the home page finishes loading, not now,
     * because clearing before the load would keep the page being left.
     */
    public void loadHome(boolean clear) {
        clearHistoryPending = clear;
        webView.loadUrl(app.getHomeUrl());
    }

    /**
     * Goes back only when the WebView has history and the always-back setting is on. Returning
     * false lets the caller handle the press.
     */
    @Override
    public boolean onBackPressed() {
        DebugLog.logCaller();
        if( webView.canGoBack() && app.isAlwaysBack()){
            webView.goBack();
            return true;
        }
        return false;
    }
    public void reload() {
        this.webView.reload();
    }

    public void startPrint()
    {
        // check that a printer is set
        int printerType = app.getDeviceType();
        if(printerType == 0) {
            if(app.getPrinterIp().equalsIgnoreCase("192.168.0.0"))
            {
                app.showMessageDialog(getActivity(), getString(R.string.printer_ip_not_set));
                return;
            }
        } else if(printerType == 1) {
            if(app.getPrinterMac().length() < 4)
            {
                app.showMessageDialog(getActivity(), getString(R.string.pref_printer_not_set));
                return;
            }
        }

        listener.sendMessageWithData(950, "Rendering ...");

        printPage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        DebugLog.setEnabled(true);
        DebugLog.logCaller();
        // Keeps this fragment and its fields across configuration changes. onCreateView still
        // builds a new WebView, which restoreState refills from the saved bundle.
        setRetainInstance(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        DebugLog.logCaller();
        webView = new WebView(getActivity());
        app = (App)getActivity().getApplication();

        WebView.setWebContentsDebuggingEnabled(false);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);

        // Every loaded page can reach this object as window.Android, so each of its methods guards
        // itself with isHomeOrigin.
        webView.addJavascriptInterface(new JsBridge(context), "Android");
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new ConsoleClient());
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                DebugLog.logCaller();

                listener.sendMessage(900);

                // The WebView session's cookies and user agent go with the request, so downloads
                // that need the page's session can work. URLUtil supplies the file name, which
                // becomes the title and the name in the public Downloads folder.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimetype);
                String cookies = CookieManager.getInstance().getCookie(url);
                request.addRequestHeader("cookie", cookies);
                request.addRequestHeader("User-Agent", userAgent);
                String fName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                request.setDescription(fName);
                request.setTitle(fName);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fName);

                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                Long dTaskId = dm.enqueue(request);

                DebugLog.logMessage("Dwnl id : " + dTaskId);

                // The id returned by enqueue is passed on with code 956 so the listener can follow
                // this download.
                listener.sendMessageWithData(956, dTaskId);

                DebugLog.logMessage("Download URL : " + url);
                DebugLog.logMessage("userAgent : " + userAgent);
                DebugLog.logMessage("contentDisposition : " + contentDisposition);
                DebugLog.logMessage("mimeType : " + mimetype);
                DebugLog.logMessage("contentLength : " + contentLength);
            }
        } );

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);

        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        // currentUrl starts as the home URL so isHomeOrigin has a value before the first page
        // finishes.
        currentUrl = app.getHomeUrl();

        // Without saved state, the home page loads and code 950 is sent. With saved state, the
        // WebView's history and page are restored instead.
        if (savedInstanceState == null) {
            webView.loadUrl(currentUrl);
            listener.sendMessageWithData(950, "Loading ...");
        } else {
            webView.restoreState(savedInstanceState);
        }

        return webView;
    }

    @Override
    public void onDestroy() {
        DebugLog.logCaller();
        // The observer exists only after a print, so it may still be null.
        if(printFileObserver != null)
            printFileObserver.stopWatching();
        webView.destroy();
        listener.sendMessage(900);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        DebugLog.logCaller();
        webView.onPause();
        listener.sendMessage(900);
        super.onPause();
    }

    @Override
    public void onResume() {
        DebugLog.logCaller();
        webView.onResume();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    private String currentUrl;

    // the bridge serves only pages from the home page's origin
    private boolean isHomeOrigin()
    {
        Uri page = Uri.parse(currentUrl);
        Uri home = Uri.parse(app.getHomeUrl());
        return String.valueOf(page.getScheme()).equalsIgnoreCase(String.valueOf(home.getScheme()))
                && String.valueOf(page.getHost()).equalsIgnoreCase(String.valueOf(home.getHost()))
                && page.getPort() == home.getPort();
    }

    class ConsoleClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            DebugLog.logMessage(consoleMessage.message() + " -- From line "
                    + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId());
            // Returning true marks the message handled, so the WebView does not also log it.
            return true;
        }
    }

    // webview client
    class PageClient extends WebViewClient {

        // replaces window.print with a call into the Android bridge
        private void injectPrintScript(WebView view)
        {
            // The inner function runs while the javascript: URL is evaluated, replacing
            // window.print immediately; the script element receives its return value as innerHTML.
            String script =
            "(function(){"
                    + "window.print = function(){"
                    + "Android.print();"
                    + "}"
            + "})();"   ;

            String engineScript =
                    "javascript:(function() {" +
                            "var parent = document.getElementsByTagName('head').item(0);" +
                            "var script = document.createElement('script');" +
                            "script.type = 'text/javascript';" +
                            "script.innerHTML = " + script +
                            ";"
                            + "parent.appendChild(script)})()";

            DebugLog.logMessage(engineScript);
            // Repeated after every load, since each new document brings back the native
            // window.print.
            view.loadUrl(engineScript);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Cleared here because the home page is now the current entry, so it is the only one
            // kept.
            if(clearHistoryPending)
            {
                webView.clearHistory();
                clearHistoryPending = false;
            }

            injectPrintScript(view);

            super.onPageFinished(view, url);

            // Tracking the finished page means the bridge checks also follow redirects and back
            // navigation.
            currentUrl = url;
            DebugLog.logMessage("Page URL : " + currentUrl);

            listener.sendMessage(900);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            listener.sendMessage(900);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Set before the load starts so the origin check already reflects the new page. The
            // base result lets the WebView load the URL itself.
            currentUrl = url;
            DebugLog.logMessage("Override Load Page URL : " + currentUrl);

            listener.sendMessageWithData(950, "Loading ...");
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    // web <-> android javascript interface
    public class JsBridge {

        Context context;

        JsBridge(Context c)
        {
            context = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            // When the current page is not from the home origin, each bridge method returns
            // silently, giving the page no error.
            if(!isHomeOrigin()) return;
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void print() {
            if(!isHomeOrigin()) return;
            DebugLog.logCaller();
            // Runs the same printer checks as any other print request before rendering.
            startPrint();
        }

        @JavascriptInterface
        public void showPrintStatus(String s1, String s2) {
            if(!isHomeOrigin()) return;
            String message = "Print Status : " + s1 + "\n\nPrint Code : " + s2;
            app.showMessageDialog(getActivity(), message);
        }

        @JavascriptInterface
        public void getBarcodeElement(String s) {
            if(!isHomeOrigin()) return;
            DebugLog.logMessage(s);
            listener.sendMessageWithData(475, s);
        }
    }
}
