/*
 * Shows WebFragment as the first screen and drives printing of test pages, PDFs, web receipts and
 * raw asset bytes to Wi-Fi, Bluetooth or USB receipt printers, and also handles downloads, barcode
 * scans and an in-app premium purchase. Fragments call the onEvent overloads with numeric ids. A
 * print request sets printJob, then startPrintFlow connects the transport chosen by
 * app.getDeviceType(). The printer services answer through a local broadcast, and status 3 starts
 * PrintTask or AssetPrintTask, which read printJob, connectionType and printStyle on a background
 * thread. PDF printing opens a PdfRenderer in openPdf, rasterizes and crops each page, then
 * releasePdfResources closes it and deletes the file.
 */
package com.selneno.warp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.Purchase;
import com.selneno.AppListener;
import com.selneno.BaseActivity;
import com.selneno.BaseFragment;
import com.selneno.billing.BillingCallbacks;
import com.selneno.billing.BillingHelper;
import com.selneno.iconrow.FilePicker;
import com.selneno.iconrow.FilePickerMode;
import com.selneno.iconrow.PdfPickListener;
import com.selneno.log.DebugLog;
import com.selneno.printer.BluetoothPrinter;
import com.selneno.printer.api.PrinterListener;
import com.selneno.printer.net.NetworkPrinter;
import com.selneno.printer.net.PrintWidth;
import com.selneno.printer2.UsbPrintWidth;
import com.selneno.printer2.UsbPrinterService;
import com.selneno.warp.App;
import com.selneno.warp.R;
import com.selneno.widgets.SpringActionBarMover;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class AppMain extends BaseActivity implements AppListener, PrinterListener, BillingCallbacks {

    /**
     * Selects what runs once the printer reports ready: TEST_PRINT, PDF and WB_RECEIPT run in
     * PrintTask, and every other value runs in AssetPrintTask, which writes only to the USB
     * printer.
     */
    private enum PrintJobType { NONE, ESC_POS, LABEL, BYTES, PDF, WB_RECEIPT, TEST_PRINT }
    private App app;
    private BillingHelper billingHelper;
    /**
     * True while the settings screen is open, as set by events 400, 402, 403 and 951. While it is
     * true, onCreateOptionsMenu hides the browsing and printing items.
     */
    private boolean settingsOpen = false;
    /**
     * Set by event 402 and cleared by 403. While it is true, the Open PDF item is hidden and Print
     * Page queues a web receipt directly instead of delegating to WebFragment.
     */
    private boolean pdfMenuHidden = false;
    private FragmentManager fragmentManager;
    private ProgressDialog progressDialog;
    private FilePicker pdfPicker;
    private String downloadPath;
    private byte[] rawBytes;
    private String pendingText;
    /**
     * The three printer services are shared INSTANCE objects; this activity initializes,
     * configures, connects and closes them.
     */
    private BluetoothPrinter bluetoothPrinter  = BluetoothPrinter.INSTANCE;
    private UsbPrinterService usbPrinter = UsbPrinterService.INSTANCE;
    private NetworkPrinter networkPrinter = NetworkPrinter.INSTANCE;
    private ParcelFileDescriptor pdfDescriptor;
    private PdfRenderer pdfRenderer;
    /**
     * Must be set before the printer is connected, because printerReceiver reads it when status 3
     * arrives to pick the task. AssetPrintTask resets it to NONE after a non-empty write.
     */
    private PrintJobType printJob = PrintJobType.NONE;
    private int connectionType = 0;                 // 0 for Wi-Fi, 1 for Bluetooth, 2 for USB
    /**
     * Chooses the bitmap method on each transport. 0 selects plain printBitmap, or printBitmapV on
     * Bluetooth when optimization is on; 1 selects banded, graphics or GS; 2 selects column, EscX
     * or ESC; any other value prints no image. It is refreshed from app.getPrinterType() in
     * initPrinters and startPrintFlow.
     */
    private int printStyle = 0;
    /**
     * Copy count passed to every receipt and PDF bitmap print; renderPdfPage also skips the
     * white-column crop while it is 0.
     */
    private int copies = 0;
    /**
     * Page count of the open PDF, set right after openPdf succeeds and used as printPdfDocument's
     * loop bound.
     */
    private int pageCount = 0;
    /**
     * Latest rasterized and trimmed PDF page, replaced on each renderPdfPage call. It is null when
     * a crop step found nothing to keep, and that page is then skipped.
     */
    private Bitmap pageBitmap;
    /**
     * The one page held open on pdfRenderer; renderPdfPage closes it before opening the next,
     * because PdfRenderer allows only one open page at a time.
     */
    private PdfRenderer.Page currentPage;
    /**
     * Absolute path of the PDF being printed, built in event 500. releasePdfResources deletes this
     * file and resets the field.
     */
    private String pdfPath = "";
    /**
     * Argument stored by event 475 when a scan is requested, and passed back together with the
     * scan result in event 307.
     */
    private String barcodeData = "";
    /**
     * Called with the chosen path. It closes the picker and pushes a PdfViewerFragment that
     * receives the path under PDF_FILENAME, tagged PDF_VIEWER and put on the back stack.
     */
    private PdfPickListener pdfPickListener = new PdfPickListener() {
        @Override
        public void onFilePicked(String filePath) {
            DebugLog.logMessage("filePath " + filePath);
            pdfPicker.dismiss();
            Fragment pdfViewerFragment = new PdfViewerFragment();
            Bundle args = new Bundle();
            args.putString("PDF_FILENAME", filePath);
            pdfViewerFragment.setArguments(args);
            showFragment(pdfViewerFragment, true, "PDF_VIEWER");
        }
    };

    /**
     * Handles printer status broadcasts on the local action registered in onStart. The integer
     * RECEIPT_PRINTER_STATUS extra selects the reaction, and a broadcast without extras is
     * dropped.
     */
    private final BroadcastReceiver printerReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            DebugLog.logMessage("Printer Message Received");
            Bundle bundle = intent.getExtras();
            if(bundle == null)
            {
                return;
            }
            DebugLog.logMessage("Bundle : " + bundle.toString());
            DebugLog.logMessage("Bundle Status Code: " + bundle.getInt("RECEIPT_PRINTER_STATUS"));

            // Bundle.getInt returns 0 for a missing key, so a status-less bundle lands in the
            // default case and is ignored.
            switch(bundle.getInt("RECEIPT_PRINTER_STATUS"))
            {
                // Printer ready: send the pending job
                case 3 :
                    // TEST_PRINT, PDF and WB_RECEIPT go through PrintTask, which also kicks the
                    // drawer, cuts and disconnects. NONE, ESC_POS, LABEL and BYTES go through
                    // AssetPrintTask.
                    switch(printJob)
                    {
                        case TEST_PRINT :
                        case PDF :
                        case WB_RECEIPT :
                            (new PrintTask()).execute();
                            break;
                        default :
                            (new AssetPrintTask()).execute();
                            break;
                    }
                    break;
                // Status 4 ends the attempt: the spinner is closed and RECEIPT_PRINTER_MSG is
                // shown. getString gives null if that extra is absent.
                case 4 :
                    hideProgress();
                    String printerMSG = bundle.getString("RECEIPT_PRINTER_MSG");
                    DebugLog.logMessage("PRINTER MSG : " + printerMSG);
                    app.showMessageDialog(AppMain.this, printerMSG);
                    break;
                // Printer Not Found
                case 80 :
                    DebugLog.logMessage(getResources().getString(R.string.printer_not_found));
                    app.showMessageDialog(AppMain.this, getResources().getString(R.string.printer_not_found));
                    hideProgress();
                    break;
                // Status 94 stores RECEIPT_PRINTER_NAME as the USB printer address (type 2), and
                // 97 stores it as the Bluetooth one (type 1). applyDiscoveredAddress ignores a
                // null name.
                case 94 :
                    applyDiscoveredAddress(2, bundle.getString("RECEIPT_PRINTER_NAME"));
                    break;
                case 95 :
                    DebugLog.logMessage("PRINTER MSG : " + bundle.getString("RECEIPT_PRINTER_MSG"));
                    break;
                case 97 :
                    applyDiscoveredAddress(1, bundle.getString("RECEIPT_PRINTER_NAME"));
                    break;
                case 98 :
                    DebugLog.logMessage("PRINTER NOTI MSG : " + bundle.getString("RECEIPT_PRINTER_MSG"));
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Tracks whether progressDialog is up; it is read and written only inside the runnables that
     * showProgress and hideProgress post to the UI thread.
     */
    private boolean progressShowing = false;
    /**
     * Registered only by onEvent 956 for ACTION_DOWNLOAD_COMPLETE. It is unregistered either here
     * on failure or in onDownloadFinished, so each registration handles one completion.
     */
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            String action = intent.getAction();
            // Any other broadcast, or one without extras, skips the query but still reaches
            // onDownloadFinished, which unregisters the receiver.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action) && intent.getExtras() != null) {
                Bundle extras = intent.getExtras();
                DownloadManager.Query q = new DownloadManager.Query();
                long downloadID = extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID);

                q.setFilterById(downloadID);
                // The query is filtered to the one id from the broadcast, so at most one row is
                // read. moveToFirst is false when that row no longer exists.
                Cursor c = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).query(q);
                if (c.moveToFirst()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        downloadPath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        downloadPath = downloadPath.replace("file://", "");
                        String downloadTitle = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
                        DebugLog.logMessage("DownloadPath : " + downloadPath);
                        DebugLog.logMessage("DownloadTitle : " + downloadTitle);
                    } else if(status == DownloadManager.STATUS_FAILED) {
                        c.close();
                        removeFailedDownload(context, downloadID);
                        unregisterReceiver(this);
                        return;
                    }
                }
                c.close();
            }
            onDownloadFinished();
        }

        // Deletes the first file in the cache directory whose name contains the download id as
        // decimal text, e.g. any name containing 42 for id 42. It then reports the error in a
        // dialog.
        private void removeFailedDownload(Context context, long downloadID) {
            File cacheDir = context.getCacheDir();
            File[] files = new File(cacheDir.getAbsolutePath()).listFiles();
            for (File file : files) {
                if (file.getName().contains(String.valueOf(downloadID))) {
                    file.delete();
                    break;
                }
            }
            app.showMessageDialog(AppMain.this, "File Download Error");
        }
    };
    /**
     * Receives purchase updates and the billing-ready signal. It is created at field
     * initialization, so it already exists when onCreate passes it to BillingHelper.
     */
    private final PurchaseListener purchaseListener = new PurchaseListener();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the screen in a fixed order. Application and billing come first, then the kiosk
     * window flags before setContentView, then the layout, printer services, storage permission
     * request and browser fragment. The shared non-cancelable spinner used by showProgress and
     * hideProgress is built last.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        app = (App) getApplication();
        billingHelper = new BillingHelper(this, purchaseListener);

        // requestWindowFeature must run before setContentView or the framework throws, so kiosk
        // mode is applied first.
        if(app.isKiosk())
        {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }


        setContentView(R.layout.main);

        setupLayout();
        BaseActivity.register(this);

        DebugLog.setEnabled(true);
        DebugLog.logCaller();

        // Stored before the first showFragment call, because showFragment, onKeyDown and the event
        // handlers all read this field.
        fragmentManager = getFragmentManager();

        new SpringActionBarMover(this);
        // initPrinters reads the saved transport and can call finish() when the device lacks
        // Bluetooth or USB host support.
        initPrinters();
        requestStoragePermission();

        Fragment webFragment = new WebFragment();
        // The browser fragment is tagged WARP_BROWSER and pushed on the back stack, so menu
        // actions can find it by that tag and the stack normally holds at least one entry.
        showFragment(webFragment, true, "WARP_BROWSER");

        // One dialog is built here and reused. Because it is not cancelable, only hideProgress
        // closes it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Printing...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    /**
     * Rebuilt after each invalidateOptionsMenu call (events 400, 402, 403, 951 and purchase
     * updates), so visibility follows settingsOpen, pdfMenuHidden, isAlwaysReload and isPremium.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        // While settings are open, the nine listed items are hidden and the rest, such as About,
        // stay visible. The case labels share one setVisible(false) and then reach the default
        // break.
        if (settingsOpen) {
            for(int i = 0; i < menu.size(); i++) {
                switch (menu.getItem(i).getItemId()) {
                    case R.id.go_home:
                    case R.id.page_reload:
                    case R.id.print_page:
                    case R.id.go_premium:
                    case R.id.test_print_label:
                    case R.id.test_print_esc_pos:
                    case R.id.open_pdf:
                    case R.id.set_home:
                    case R.id.print_config:
                        menu.getItem(i).setVisible(false);
                    default: break;
                }
            }
        } else {
            // Outside settings every item starts visible, and three independent checks can each
            // hide one item.
            if (!app.isAlwaysReload()) {
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i).getItemId() == R.id.page_reload) {
                        menu.getItem(i).setVisible(false);
                    }
                }
            }
            if (pdfMenuHidden) {
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i).getItemId() == R.id.open_pdf) {
                        menu.getItem(i).setVisible(false);
                    }
                }
            }
            // Hide "Go Premium" if the user already purchased premium
            if (app.isPremium()) {
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i).getItemId() == R.id.go_premium) {
                        menu.getItem(i).setVisible(false);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Closes the USB printer service and unregisters the download receiver, which is registered
     * only while a download is awaited. Unregistering a receiver that is not registered throws
     * IllegalArgumentException, hence the catch.
     */
    @Override
    protected void onDestroy()
    {
        DebugLog.logCaller();
        usbPrinter.close();
        try {
            unregisterReceiver(downloadReceiver);   // a download still running
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        super.onDestroy();
    }

    /**
     * Handles only the back key and always consumes it. With an empty back stack the activity
     * finishes; otherwise the top BaseFragment gets the key first, and a false return leads to
     * confirmExit. Other keys return false without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent evt)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            int stackCount = fragmentManager.getBackStackEntryCount();
            DebugLog.logMessage("Stack Count : " + stackCount);
            if (stackCount == 0) {
                finish();
            } else {
                // Back-stack names are the tags passed to showFragment, which is what lets the top
                // entry's name find its fragment. If the top fragment is not a BaseFragment, the
                // key is consumed with no action.
                String fragName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                Fragment currentFrag = fragmentManager.findFragmentByTag(fragName);
                if(currentFrag instanceof BaseFragment) {
                    DebugLog.logMessage("into ll frag");
                    if(!((BaseFragment) currentFrag).onBackPressed()) {
                        confirmExit();
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Cases that break reach the super call at the end, while cases that return true stop here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.About : {
                // The version text is a fixed literal. The print count comes from
                // app.getPrintCount(), which PrintTask raises for PDF and receipt jobs.
                app.showMessageDialog(this, "App version : 1.5.4\n\nNo of prints : " + app.getPrintCount());
                return true;
            }

            case R.id.go_home : {
                WebFragment wbf = (WebFragment) fragmentManager.findFragmentByTag("WARP_BROWSER");
                if(wbf != null)
                {
                    // The spinner is shown before loading starts. Closing it is left to a later
                    // hideProgress call, such as event 900.
                    showProgress("Loading...");
                    wbf.loadHome(true);
                }
                break;
            }
            case R.id.page_reload : {
                WebFragment wbf = (WebFragment) fragmentManager.findFragmentByTag("WARP_BROWSER");
                if(wbf != null)
                {
                    showProgress("Reloading...");
                    wbf.reload();
                }
                break;
            }
            case R.id.print_page : {

                DebugLog.logMessage("Print Page");
                // With pdfMenuHidden, the receipt job is queued and the printer connected here.
                // PrintTask runs later, when printerReceiver gets status 3.
                if (pdfMenuHidden) {
                    DebugLog.logMessage("Hide PDF Menu");
                    printJob = PrintJobType.WB_RECEIPT;
                    showProgress("Loading ... ");
                    startPrintFlow();
                    return true;
                }
                else {
                    DebugLog.logMessage("Print Page .. else .. Go to Fragment");
                }

                WebFragment wbf = (WebFragment) fragmentManager.findFragmentByTag("WARP_BROWSER");
                if (wbf != null) {
                    wbf.startPrint();
                }
                break;
            }
            case R.id.print_config : {
                Fragment printConfigFragment = new PrintConfigFragment();
                showFragment(printConfigFragment, true, "PRINT_CONFIG");
                return true;
            }
            case R.id.open_pdf : {
                pickPdfFile();
                return true;
            }
            case R.id.go_premium : {
                startPurchase();
                break;
            }
            case R.id.set_home : {
                Fragment settingsFragment = new SettingsFragment();
                showFragment(settingsFragment, true, "SET_HOME");
                return true;
            }
            // Both test items use the USB printer whatever transport is saved. When it reports
            // ready, AssetPrintTask writes the matching asset file.
            case R.id.test_print_label : {
                printJob = PrintJobType.LABEL;
                usbPrinter.connect();
                return true;
            }
            case R.id.test_print_esc_pos : {
                printJob = PrintJobType.ESC_POS;
                usbPrinter.connect();
                return true;
            }
            default :
                return(super.onOptionsItemSelected(item));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case 3:
                DebugLog.logMessage("External storage");
                if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED)
                    DebugLog.logMessage("Permission: " + permissions[0] + "was " + grantResults[0]);
                else
                {
                    Toast.makeText(this, R.string.storage_permission_denied, Toast.LENGTH_LONG).show();
                    DebugLog.logMessage("Permission denied: ");
                }
        }
    }

    @Override
    protected void onResume()
    {
        DebugLog.logCaller();
        super.onResume();
    }

    /**
     * Registers the USB service and the local printer-status receiver on every start. onStop
     * removes the receiver, so status broadcasts are handled only while the activity is started.
     */
    @Override
    protected void onStart()
    {
        DebugLog.logCaller();
        super.onStart();

        usbPrinter.register();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selneno.receiptprintermessages");
        LocalBroadcastManager.getInstance(this).registerReceiver(printerReceiver, intentFilter);
    }

    @Override
    protected void onStop()
    {
        DebugLog.logCaller();
        super.onStop();
        try
        {
            // Any exception from unregistering is logged and swallowed, so onStop still completes.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(printerReceiver);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Forwards every user touch or key to the print config fragment, when it is showing, through
     * setUserInteracting(true).
     */
    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();

        PrintConfigFragment printConfigFragment = (PrintConfigFragment) fragmentManager.findFragmentByTag("PRINT_CONFIG");
        if(printConfigFragment != null)
            printConfigFragment.setUserInteracting(true);
    }

    /**
     * Maps app.getPrinterSize() to one width on all three services. 576 selects 72 mm, 832 selects
     * 104 mm, and any other value, including 384, selects 48 mm. Called from initPrinters and
     * event 952.
     */
    private void applyPrintWidth()
    {
        switch(app.getPrinterSize())
        {
            case 576 :
                bluetoothPrinter.setPaperWidth(PrintWidth.PRINT_WIDTH_72MM);
                networkPrinter.setPrintWidth(PrintWidth.PRINT_WIDTH_72MM);
                usbPrinter.setPrintWidth(UsbPrintWidth.PRINT_WIDTH_72MM_203DPI);
                break;
            case 832 :
                bluetoothPrinter.setPaperWidth(PrintWidth.PRINT_WIDTH_104MM);
                networkPrinter.setPrintWidth(PrintWidth.PRINT_WIDTH_104MM);
                usbPrinter.setPrintWidth(UsbPrintWidth.PRINT_WIDTH_104MM_203DPI);
                break;
            default :
                bluetoothPrinter.setPaperWidth(PrintWidth.PRINT_WIDTH_48MM);
                networkPrinter.setPrintWidth(PrintWidth.PRINT_WIDTH_48MM);
                usbPrinter.setPrintWidth(UsbPrintWidth.PRINT_WIDTH_48MM_203DPI);
                break;
        }
    }

    /**
     * Reads the transport and image style, stops on an unsupported transport, then initializes all
     * three services whatever transport is chosen.
     */
    private void initPrinters()
    {
        DebugLog.logCaller();
        connectionType = app.getDeviceType();   // 0 for Wi-Fi, 1 for Bluetooth, 2 for USB
        printStyle = app.getPrinterType();
        switch (connectionType)
        {
            case 1:
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // Without a Bluetooth adapter, or for USB without host support, the user is told
                // and the activity finishes, returning before any service is initialized.
                if (bluetoothAdapter == null)
                {
                    int message = R.string.bt_not_supported;
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    app.showMessageDialog(this, getString(message));
                    finish();
                    return;
                }
                break;
            case 2:
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST))
                {
                    int message = R.string.no_usb_otg_support;
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    app.showMessageDialog(this, getString(message));
                    finish();
                    return;
                }
                break;
            default :
                break;
        }
        // Will Initiate Network Print service
        try {
            // Each service is initialized in its own try, so one failure does not stop the others;
            // exceptions are only printed.
            networkPrinter.initialize(this);
            networkPrinter.setDebug(false);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Will Initiate Bluetooth Print service
        try { bluetoothPrinter.init(this); } catch (Exception exception) { exception.printStackTrace();  }
        bluetoothPrinter.setChunkMode(app.getPrintStyle());
        // Will Initiate USB Printer service
        try { usbPrinter.init(this); usbPrinter.setDebug(false); usbPrinter.setPrintWidth(UsbPrintWidth.PRINT_WIDTH_72MM_203DPI); } catch (Exception exception) { exception.printStackTrace(); }

        // Runs last so the saved printer size replaces the fixed 72 mm USB width set during init.
        applyPrintWidth();
    }

    /**
     * Only opens the connection for the saved transport. Printing starts when the service
     * broadcasts status 3, so printJob must already be set. Wi-Fi needs a configured IP, Bluetooth
     * needs a saved MAC longer than three characters, and USB has no precheck; a device type
     * outside 0 to 2 does nothing here.
     */
    private void startPrintFlow()
    {
        connectionType = app.getDeviceType();   // 0 for Wi-Fi, 1 for Bluetooth, 2 for USB
        printStyle = app.getPrinterType();
        switch (connectionType)
        {
            case 0 : {
                // An IP equal to this literal, ignoring case, is treated as not set: the spinner
                // closes and a message is shown instead of reconnecting.
                if(app.getPrinterIp().equalsIgnoreCase("192.168.0.0"))
                {
                    hideProgress();
                    app.showMessageDialog(this, getString(R.string.printer_ip_not_set));
                }
                else
                {
                    networkPrinter.reconnect();
                }
                break;
            }
            case 1: {
                // Short values fail this test, such as " - ", which event 601 stores when the
                // favorite is cleared (three characters, so not greater than 3).
                if(app.getPrinterMac().length() > 3)
                {
                    bluetoothPrinter.connectSaved();
                }
                else
                {
                    hideProgress();
                    app.showMessageDialog(this, getString(R.string.pref_printer_not_set));
                }
                break;
            }
            case 2: {
                usbPrinter.connect();
                break;
            }
        }
    }

    /**
     * Opens a load-mode file picker limited to the .pdf extension; the chosen path arrives in
     * pdfPickListener.
     */
    private void pickPdfFile() {
        final String[] extArray = {".pdf"};
        pdfPicker = new FilePicker(this, FilePickerMode.LOAD, pdfPickListener, extArray);
        pdfPicker.show();
    }

    /**
     * Opens the file read-only and builds pdfRenderer over it. On any failure the descriptor is
     * closed and nulled and false is returned, so event 500 reports the error. On success both
     * stay open until releasePdfResources.
     */
    private boolean openPdf(String pdfPath)
    {
        DebugLog.logCaller();
        File file = new File(pdfPath);
        try {
            pdfDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            if (pdfDescriptor != null) {
                pdfRenderer = new PdfRenderer(pdfDescriptor);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (pdfDescriptor != null)
                    pdfDescriptor.close();
            } catch (IOException closeFailure) {
                closeFailure.printStackTrace();
            }
            pdfDescriptor = null;
            return false;
        }
        return true;
    }

    /**
     * Prints a spaced title, then the launcher icon once in the current printStyle, then feeds
     * app.getLinesBeforeCut() lines on the current connectionType. It runs on PrintTask's
     * background thread.
     */
    private void printTestPage() {

        DebugLog.logCaller();

        Bitmap testPageBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        String noTitle = "H E L L O  W A R P  B R O W S E R\n\n\n";
        String rightTitle = "                  H E L L O  W A R P  B R O W S E R\n\n\n";
        String centerTitle = "        H E L L O  W A R P  B R O W S E R\n\n\n";


        // Select alignment
        String output = noTitle;
        // Chooses the title padding by paper size: 576 uses centerTitle, 832 uses rightTitle, and
        // 384 or any other size uses noTitle, which has no leading spaces.
        switch (app.getPrinterSize())
        {
            case 576 : output = centerTitle; break;
            case 832 : output = rightTitle; break;
            case 384 :
            default:  break;
        }

        // Convert to bytes
        byte[] paragraphBytes = output.getBytes();

        // The title bytes, from getBytes with the platform default charset, go out before the
        // image on every transport, so the text prints above the icon.
        switch (connectionType)
        {
            case 0 :
                networkPrinter.print(paragraphBytes);
                switch(printStyle)
                {
                    case 0 :
                        networkPrinter.printBitmap(testPageBitmap, 1);
                        break;
                    case 1 :
                        networkPrinter.printBitmapBanded(testPageBitmap, 1);
                        break;
                    case 2 :
                        networkPrinter.printBitmapColumn(testPageBitmap, 1);
                        break;
                }
                networkPrinter.feedLines(app.getLinesBeforeCut());
                break;
            case 1 :
                bluetoothPrinter.write(paragraphBytes);
                switch(printStyle)
                {
                    case 0 :
                        if(app.isOptimizeAlgo())
                            bluetoothPrinter.printBitmapV(testPageBitmap, 1);
                        else
                            bluetoothPrinter.printBitmap(testPageBitmap, 1);
                        break;
                    case 1 :
                        bluetoothPrinter.printBitmapGraphics(testPageBitmap, 1);
                        break;
                    case 2 :
                        bluetoothPrinter.printBitmapEscX(testPageBitmap, 1);
                        break;
                }
                bluetoothPrinter.feedLines(app.getLinesBeforeCut());
                break;
            case 2:
                // Usb
                usbPrinter.write(paragraphBytes);
                switch(printStyle)
                {
                    case 0 :
                        usbPrinter.printBitmap(testPageBitmap, 1);
                        break;
                    case 1 :
                        usbPrinter.printBitmapGs(testPageBitmap, 1);
                        break;
                    case 2 :
                        usbPrinter.printBitmapEsc(testPageBitmap, 1);
                        break;
                }
                usbPrinter.feedLines(app.getLinesBeforeCut());
                break;
        }
    }

    /**
     * Prints a header image sized to the paper and then pendingText rendered as a bitmap, each
     * with copies copies, on the current transport. It returns at once when no text is pending,
     * and empties the text after rendering so it prints only once.
     */
    private void printWebPageReceipt() {
        DebugLog.logCaller();

        if(pendingText == null || pendingText.isEmpty())
            return;

        // A 384-dot printer gets the 384 header; every other size, including 832, gets the 576
        // header.
        Bitmap wbebImage = BitmapFactory.decodeResource(getResources(),
                app.getPrinterSize() == 384 ? R.drawable.wbeb_384 : R.drawable.wbeb_576);

        Bitmap textBitmap = renderTextToBitmap(pendingText, Layout.Alignment.ALIGN_NORMAL, 24, app.getPrinterSize());
        pendingText = "";

        // Network and USB reset the printer before every style, while Bluetooth resets only for
        // style 0.
        switch (connectionType)
        {
            case 0 :
                networkPrinter.resetPrinter();
                switch(printStyle)
                {
                    case 0 :
                        networkPrinter.printBitmap(wbebImage, copies);
                        networkPrinter.printBitmap(textBitmap, copies);
                        break;
                    case 1 :
                        networkPrinter.printBitmapBanded(wbebImage, copies);
                        networkPrinter.printBitmapBanded(textBitmap, copies);
                        break;
                    case 2 :
                        networkPrinter.printBitmapColumn(wbebImage, copies);
                        networkPrinter.printBitmapColumn(textBitmap, copies);
                        break;
                }
                break;
            case 1 :
                switch(printStyle)
                {
                    case 0 :
                        bluetoothPrinter.resetPrinter();
                        if(app.isOptimizeAlgo()) {
                            bluetoothPrinter.printBitmapV(wbebImage, copies);
                            bluetoothPrinter.printBitmapV(textBitmap, copies);
                        }
                        else {
                            bluetoothPrinter.printBitmap(wbebImage, copies);
                            bluetoothPrinter.printBitmap(textBitmap, copies);
                        }
                        break;
                    case 1 :
                        bluetoothPrinter.printBitmapGraphics(wbebImage, copies);
                        bluetoothPrinter.printBitmapGraphics(textBitmap, copies);
                        break;
                    case 2 :
                        bluetoothPrinter.printBitmapEscX(wbebImage, copies);
                        bluetoothPrinter.printBitmapEscX(textBitmap, copies);
                        break;
                }

                break;
            case 2:
                usbPrinter.reset();
                switch(printStyle)
                {
                    case 0 :
                        usbPrinter.printBitmap(wbebImage, copies);
                        usbPrinter.printBitmap(textBitmap, copies);
                        break;
                    case 1 :
                        usbPrinter.printBitmapGs(wbebImage, copies);
                        usbPrinter.printBitmapGs(textBitmap, copies);
                        break;
                    case 2 :
                        usbPrinter.printBitmapEsc(wbebImage, copies);
                        usbPrinter.printBitmapEsc(textBitmap, copies);
                        break;
                }
                break;
        }
    }

    /**
     * Sends the cut sequence chosen by app.getPaperCut() over the current transport. 0 returns
     * without sending, 1 and 2 select one of two byte sequences, and any other value sends an
     * empty array. PrintTask calls it after the job.
     */
    private void sendPaperCut()
    {
        DebugLog.logCaller();
        byte[] cutBytes = {};
        switch(app.getPaperCut())
        {
            case 0 : return;
            case 1 :
                // feed 3 lines, then cut
                cutBytes = new byte[] { 10, 10, 10, 29, 86, 1};
                break;
            case 2 :
                // feed 3 lines, then cut
                cutBytes = new byte[] { 10, 10, 10, 29, 86, 0};
            default : break;
        }

        switch(connectionType)
        {
            case 0 : networkPrinter.print(cutBytes); break;
            case 1 : bluetoothPrinter.write(cutBytes); break;
            case 2 : usbPrinter.write(cutBytes); break;
            default : break;
        }
    }

    /**
     * Same shape as sendPaperCut, but for the drawer. app.getOpenDrawer() 0 sends nothing, 1 and 2
     * pick one of two sequences, and other values send an empty array. PrintTask calls it before
     * the job prints.
     */
    private void sendDrawerKick()
    {
        DebugLog.logCaller();
        byte[] openBytes = {};
        switch(app.getOpenDrawer())
        {
            case 0 : return;
            case 1 :
                // opening drawer 1
                openBytes = new byte[] { 27, 112, 0, 50, -6};
                break;
            case 2 :
                // opening drawer 2
                openBytes = new byte[] { 27, 112, 1, 50, -6};
            default : break;
        }

        switch(connectionType)
        {
            case 0 : networkPrinter.print(openBytes); break;
            case 1 : bluetoothPrinter.write(openBytes); break;
            case 2 : usbPrinter.write(openBytes); break;
            default : break;
        }
    }

    /**
     * Rasterizes and prints each page in order, skipping pages whose crop returned null. It then
     * releases the renderer and file and feeds blank lines. openPdf must have succeeded and
     * pageCount must be set before it runs.
     */
    private void printPdfDocument() {

        DebugLog.logCaller();

        for (int i = 0; i < pageCount; i++) {
            renderPdfPage(i);
            if(pageBitmap != null)
            {
                switch (connectionType)
                {
                    case 0 :
                        networkPrinter.resetPrinter();
                        switch(printStyle)
                        {
                            case 0 :
                                networkPrinter.printBitmap(pageBitmap, copies);
                                break;
                            case 1 :
                                networkPrinter.printBitmapBanded(pageBitmap, copies);
                                break;
                            case 2 :
                                networkPrinter.printBitmapColumn(pageBitmap, copies);
                                break;
                        }
                        break;
                    case 1 :
                        switch(printStyle)
                        {
                            case 0 :
                                bluetoothPrinter.resetPrinter();
                                if(app.isOptimizeAlgo())
                                    bluetoothPrinter.printBitmapV(pageBitmap, copies);
                                else
                                    bluetoothPrinter.printBitmap(pageBitmap, copies);
                                break;
                            case 1 :
                                bluetoothPrinter.printBitmapGraphics(pageBitmap, copies);
                                break;
                            case 2 :
                                bluetoothPrinter.printBitmapEscX(pageBitmap, copies);
                                break;
                        }

                        break;
                    case 2:
                        usbPrinter.reset();
                        switch(printStyle)
                        {
                            case 0 :
                                usbPrinter.printBitmap(pageBitmap, copies);
                                break;
                            case 1 :
                                usbPrinter.printBitmapGs(pageBitmap, copies);
                                break;
                            case 2 :
                                usbPrinter.printBitmapEsc(pageBitmap, copies);
                                break;
                        }
                        break;
                }
            }
        }

        // After the last page, the page, renderer and descriptor are closed, the PDF file is
        // deleted and pdfPath is emptied, before the feed lines go out.
        releasePdfResources();

        switch(connectionType)
        {
            // new char[n] holds n NUL characters, and each is replaced with a newline, e.g. 3
            // gives "\n\n\n". 0 gives an empty string, and a negative count throws
            // NegativeArraySizeException.
            case 0 : networkPrinter.printText(new String(new char[app.getLinesBeforeCut()]).replace("\0", "\n")); break;
            case 1 : bluetoothPrinter.printText(new String(new char[app.getLinesBeforeCut()]).replace("\0", "\n")); break;
            case 2 : usbPrinter.printText(new String(new char[app.getLinesBeforeCut()]).replace("\0", "\n")); break;
            default : break;
        }
    }

    /**
     * Rasterizes one page into pageBitmap and trims it. An index at or past the page count returns
     * early and leaves pageBitmap unchanged.
     */
    private void renderPdfPage(int index) {

        if(pdfRenderer.getPageCount() <= index)
            return;

        if (currentPage != null) {
            currentPage.close();
        }

        currentPage = pdfRenderer.openPage(index);

        DebugLog.logMessage("Page Width in pt: " + currentPage.getWidth());
        DebugLog.logMessage("Page Height pt : " + currentPage.getHeight());

        // Scale page points up to printer pixels
        int w = (int) (currentPage.getWidth() * 2.823529412);
        int h = (int) (currentPage.getHeight() * 2.823529412);
        DebugLog.logMessage("Page Width in px: " + w);
        DebugLog.logMessage("Page Height px : " + h);
        // Both sides are scaled by the same factor and truncated, e.g. a 612 by 792 point page
        // gives a 1728 by 2236 pixel bitmap.
        pageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        // A null transform and clip render the whole page scaled to the bitmap's size.
        currentPage.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
        DebugLog.logMessage("0 page image W : " + pageBitmap.getWidth() + " ; h : " + pageBitmap.getHeight());
        if(pageBitmap != null)
        {
            DebugLog.logMessage("0 page image W : " + pageBitmap.getWidth() + " ; h : " + pageBitmap.getHeight());
            pageBitmap = cropTransparentBorders(pageBitmap);
        }
        if(pageBitmap != null)
        {
            DebugLog.logMessage("1 page image W : " + pageBitmap.getWidth() + " ; h : " + pageBitmap.getHeight());
            pageBitmap = cropWhiteRows(pageBitmap);
        }
        // Column trimming runs only while copies is non-zero. Each crop step can return null,
        // which skips the later steps and the page.
        if(copies != 0 && pageBitmap != null)
        {
            DebugLog.logMessage("2 page image W : " + pageBitmap.getWidth() + " ; h : " + pageBitmap.getHeight());
            pageBitmap = cropWhiteColumns(pageBitmap);
        }
    }

    /**
     * Trims fully transparent rows and columns (every pixel 0) from each side, scanning top,
     * bottom, left and right, and returns the sub-bitmap between them. Example: a 10x10 bitmap
     * with content only in rows 2 to 5 and columns 3 to 4 gives a 2 wide by 4 high result. A fully
     * transparent bitmap leaves top 0 and bottom at height, so h2 is height + 1 and null is
     * returned.
     */
    public static Bitmap cropTransparentBorders(Bitmap original) {
        int height = original.getHeight();
        int width = original.getWidth();

        int top = 0;
        int bottom = height;
        int left = 0;
        int right = width;

        int[] blankRow = new int[width];
        int[] row = new int[width];
        Arrays.fill(blankRow, 0);

        // 1. Detect Top
        for (int y = 0; y < height; y++) {
            original.getPixels(row, 0, width, 0, y, width, 1);
            if (!Arrays.equals(blankRow, row)) {
                top = y;
                break;
            }
        }

        // 2. Detect Bottom
        for (int y = height - 1; y > top; y--) {
            original.getPixels(row, 0, width, 0, y, width, 1);
            if (!Arrays.equals(blankRow, row)) {
                bottom = y;
                break;
            }
        }

        int[] blankCol = new int[height];
        int[] col = new int[height];
        Arrays.fill(blankCol, 0);

        // 3. Detect Left
        for (int x = 0; x < width; x++) {
            // With offset 0, stride 1 and width 1, getPixels copies one column into col as a
            // contiguous array of height values.
            original.getPixels(col, 0, 1, x, 0, 1, height);
            if (!Arrays.equals(blankCol, col)) {
                left = x;
                break;
            }
        }

        // 4. Detect Right
        for (int x = width - 1; x > left; x--) {
            original.getPixels(col, 0, 1, x, 0, 1, height);
            if (!Arrays.equals(blankCol, col)) {
                right = x;
                break;
            }
        }
        int w2 = right - left + 1;
        DebugLog.logMessage("w : " + width + ", new w : " + w2 + ", h : " + height + ", left : " + left + ", right : " + right);
        int h2 = bottom - top + 1;
        DebugLog.logMessage("w : " + width + ", h : " + height + ", new height : " + h2 + " top : " + top + ", bottom : " + bottom);
        // Rejects empty or oversized spans before createBitmap, which would otherwise throw
        // IllegalArgumentException for a region outside the source.
        if(w2 <= 0 || w2 > width || h2 > height || h2 <= 0)
        {
            DebugLog.logMessage("returning null h : " + h2 + ", height : " + height);
            DebugLog.logMessage("returning null w : " + w2 + ", width : " + width);
            return null;
        }
        return Bitmap.createBitmap(original, left, top,
                right - left + 1, bottom - top + 1);
    }

    /**
     * Like the column half of cropTransparentBorders, but a column is blank only when every pixel
     * equals Color.WHITE exactly; near-white pixels count as content. It returns the full-height
     * slice between the first and last non-white columns. For an all-white bitmap right stays at
     * width, so w2 is width + 1 and null is returned.
     */
    public static Bitmap cropWhiteColumns(Bitmap bitmap) {

        DebugLog.logCaller();

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int left = 0;
        int right = width;

        int[] blankCol = new int[height];
        int[] col = new int[height];
        Arrays.fill(blankCol, Color.WHITE);

        // Detect Left
        for (int x = 0; x < width; x++) {
            bitmap.getPixels(col, 0, 1, x, 0, 1, height);
            if (!Arrays.equals(blankCol, col)) {
                left = x;
                break;
            }
        }

        // Detect Right
        for (int x = width - 1; x > left; x--) {
            bitmap.getPixels(col, 0, 1, x, 0, 1, height);
            if (!Arrays.equals(blankCol, col)) {
                right = x;
                break;
            }
        }
        int w2 = right - left + 1;
        DebugLog.logMessage("w : " + width + ", new w : " + w2 + ", h : " + height + ", left : " + left + ", right : " + right);
        if(w2 <= 0 || w2 > width)
        {
            DebugLog.logMessage("returning null w : " + w2 + ", width : " + width);
            return null;
        }

        return Bitmap.createBitmap(bitmap, left, 0, w2, height);
    }

    /**
     * Row counterpart of cropWhiteColumns. It trims pure white rows above and below the content,
     * keeps the full width, and returns null for an all-white bitmap, where h2 works out to height
     * + 1.
     */
    public static Bitmap cropWhiteRows(Bitmap bitmap) {

        DebugLog.logCaller();

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int top = 0;
        int bottom = height;

        // 1. Create a buffer of pure white pixels for comparison
        int[] blankRow = new int[width];
        int[] row = new int[width];
        Arrays.fill(blankRow, Color.WHITE);

        // 2. Detect Top Border
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            if (!Arrays.equals(blankRow, row)) {
                top = y;
                break;
            }
        }

        // 3. Detect Bottom Border
        for (int y = height - 1; y > top; y--) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            if (!Arrays.equals(blankRow, row)) {
                bottom = y;
                break;
            }
        }

        // 4. Return cropped bitmap
        int h2 = bottom - top + 1;
        DebugLog.logMessage("w : " + width + ", h : " + height + ", new height : " + h2 + " top : " + top + ", bottom : " + bottom);
        if(h2 <= 0 || h2 > height)
        {
            DebugLog.logMessage("returning null h : " + h2 + ", height : " + height);
            return null;
        }

        return Bitmap.createBitmap(bitmap, 0, top, width, h2);
    }

    /**
     * Lays out text with a black bold TextPaint of textSize pixels, inside a width clamped to
     * 384..576. It draws the text onto a bitmap exactly as tall as the layout. E.g. printerWidth
     * 832 gives 576, 200 gives 384, and 576 stays 576.
     */
    private Bitmap renderTextToBitmap(String text, Layout.Alignment alignment, int textSize, int printerWidth) {
        TextPaint paint = new TextPaint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(textSize);
        paint.setFakeBoldText(true);
        // Define text width, kept between 384 and 576
        int textWidth = 384;

        if(printerWidth >= textWidth)
            textWidth = printerWidth;

        if(textWidth > 576)
            textWidth = 576;

        // The last three arguments are a line spacing multiplier of 1.0, 1.0 extra pixels per
        // line, and includePad true.
        StaticLayout staticLayout = new StaticLayout(text, paint, textWidth,
                alignment, 1.0f, 1.0f, true);

        Bitmap textBitmap = Bitmap.createBitmap(textWidth, staticLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(textBitmap);
        // A new ARGB_8888 bitmap starts fully transparent, so this fill gives the printed text
        // solid white behind it.
        canvas.drawColor(Color.WHITE); // Set a white background
        staticLayout.draw(canvas);
        return textBitmap;
    }

    /**
     * In soft-exit mode it finishes immediately. Otherwise it shows a non-cancelable dialog whose
     * OK finishes the activity and whose Cancel only closes the dialog.
     */
    public void confirmExit()
    {
        if(app.isSoftExit())
        {
            finish();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage(R.string.exit_app)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        return;
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Replaces whatever is in content_frame. A non-empty tag serves as both the fragment tag and
     * the back-stack name, which onKeyDown and the findFragmentByTag lookups rely on. commit()
     * throws IllegalStateException once state is saved, so commitAllowingStateLoss is used then,
     * and the change can be lost if the activity is recreated.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack, String tag)
    {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if(tag == null || tag.length() <= 0)
        {
            transaction.replace(R.id.content_frame, fragment);
            if(addToBackStack)
                transaction.addToBackStack(null);
        }
        else
        {
            transaction.replace(R.id.content_frame, fragment, tag);
            if(addToBackStack)
                transaction.addToBackStack(tag);
        }

        // before Android 8 the manager cannot say whether the state is saved
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O || fragmentManager.isStateSaved())
            transaction.commitAllowingStateLoss();
        else
            transaction.commit();
    }

    /**
     * Requests storage write permission with request code 3 when it is missing on API 23 and
     * later; the answer arrives in onRequestPermissionsResult.
     */
    public void requestStoragePermission()
    {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)
            {
                DebugLog.logMessage("Permission is granted");
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
            }
        }
        else //permission is automatically granted on sdk<23 upon installation
        {
            DebugLog.logMessage("Permission is granted by default");
        }
    }

    /**
     * Posts to the UI thread, so callers need not be on it. It cancels the dialog only when
     * progressShowing says it is up, so extra calls do nothing.
     */
    private void hideProgress()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(progressShowing)
                {
                    progressShowing = false;
                    progressDialog.cancel();
                }
            }
        });
    }

    /**
     * Posts to the UI thread. On first show it also resets indeterminate and non-cancelable. Every
     * call updates the message and calls show, so a second call only changes the text.
     */
    private void showProgress(final String msg)
    {
        DebugLog.logCaller();
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(!progressShowing)
                {
                    progressShowing = true;
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                }
                progressDialog.setMessage(msg);
                progressDialog.show();
            }
        });
    }

    /**
     * Closes the page before the renderer, because the renderer refuses to close while a page is
     * open, then closes the descriptor. A close failure skips the remaining closes, but the file
     * at pdfPath is still deleted and the path cleared.
     */
    private void releasePdfResources() {
        DebugLog.logCaller();
        try {
            if(currentPage != null) {
                currentPage.close();
                currentPage = null;
            }
            if(pdfRenderer != null) {
                pdfRenderer.close();
                pdfRenderer = null;
            }
            if(pdfDescriptor != null) {
                pdfDescriptor.close();
                pdfDescriptor = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        File pdfFile = new File(pdfPath);
        if(pdfFile.exists())
        {
            boolean result = pdfFile.delete();
            DebugLog.logMessage("Deleting file : " + pdfPath + " - delete ? " + result);
        }
        pdfPath = "";
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The prefix must be the base
     * path plus a separator, so only entries below the files directory pass: "a.pdf" passes, while
     * "../a.pdf" or a sibling directory named like files2 does not. An IOException counts as
     * outside.
     */
    private boolean isInsideFilesDir(File file)
    {
        try {
            String basePath = getFilesDir().getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            DebugLog.logException(e);
            return false;
        }
    }

    /**
     * Saves a discovered address for printerType 1 (printer MAC) or 2 (USB printer) and passes it
     * to an open print config fragment. A null address is ignored, and other types are only
     * forwarded to the fragment.
     */
    private void applyDiscoveredAddress(int printerType, String address)
    {
        DebugLog.logMessage("Mac Addr : " + address);
        if(address == null)
        {
            return;
        }
        switch(printerType)
        {
            case 1 : app.setPrinterMac(address); break;
            case 2 : app.setUsbPrinterMac(address); break;
            default : break;
        }

        PrintConfigFragment printConfigFragment = (PrintConfigFragment) fragmentManager.findFragmentByTag("PRINT_CONFIG");
        if(printConfigFragment != null)
            printConfigFragment.onPrinterAddressChanged(printerType, address);
    }

    // Listeners
    @Override
    public void onEvent(int eventId, Object data)
    {
        // Event 956 starts watching for download completion; data is only logged, and the receiver
        // handles the next completion broadcast.
        if(eventId == 956)
        {
            DebugLog.logMessage("before : Dwnl id : " + data);
            registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    /**
     * Handles string events from fragments. 100 runs AssetPrintTask with the current printJob, 475
     * and 307 form a barcode scan round trip, 500 prints a PDF from the files directory, and 950
     * shows the spinner with data as its message. Other ids are ignored.
     */
    @Override
    public void onEvent(int eventId, String data)
    {
        switch(eventId)
        {
            case 100 :
                (new AssetPrintTask()).execute();
                break;
            // Pairs the scan result in data with the barcodeData stored by event 475, so 475 must
            // come first for the script call to get its argument.
            case 307 : {
                WebFragment wbf = (WebFragment) fragmentManager.findFragmentByTag("WARP_BROWSER");
                if(wbf != null)
                    wbf.callScript(barcodeData, data);
                break;
            }
            case 475 : {
                barcodeData = data;
                DialogFragment scanFragment = new BarcodeScannerFragment();
                scanFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
                scanFragment.show(fragmentManager, "SCAN_BARCODE");
                break;
            }
            // Gated by app.canPrint(). data must name a file below the files directory. The job
            // type is set to PDF before openPdf and startPrintFlow, so printerReceiver later
            // starts PrintTask. Each refusal closes the spinner.
            case 500 :
                if(app.canPrint())
                {
                    if(data == null || !isInsideFilesDir(new File(getFilesDir(), data)))
                    {
                        DebugLog.logMessage("Invalid file : " + data);
                        hideProgress();
                        break;
                    }
                    pdfPath = getFilesDir().getAbsolutePath() + "/" + data;
                    printJob = PrintJobType.PDF;
                    DebugLog.logMessage(pdfPath);
                    if(openPdf(pdfPath))
                    {
                        // Read only after openPdf returned true, when pdfRenderer has just been
                        // built.
                        pageCount = pdfRenderer.getPageCount();
                        startPrintFlow();
                    }
                    else
                    {
                        hideProgress();
                        app.showMessageDialog(this, "Pdf File Error");
                    }
                }
                else
                {
                    // When printing is not allowed, OK starts the purchase flow and Cancel
                    // finishes the activity; the dialog itself can be dismissed without either.
                    hideProgress();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.app_name);
                    builder.setIcon(R.mipmap.ic_launcher)
                            .setMessage("WARP Browser has served " + app.getPrintCount()
                                    + " prints successfully. \n\nplease upgrade to continue using this service.")
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    startPurchase();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    finish();
                                }
                            });
                    builder.create().show();
                }
                break;
            case 950 :
                showProgress(data);
                break;
            default :
                break;
        }
    }

    /**
     * Handles int-only events from fragments. They switch menu state, restart the app, manage
     * Bluetooth and network printer settings, re-apply widths and start a test print; unknown ids
     * are ignored.
     */
    @Override
    public void onEvent(int eventType)
    {
        switch(eventType)
        {
            case 350 :
                confirmExit();
                break;
            case 400 :
                settingsOpen = true;
                invalidateOptionsMenu();
                break;
            case 401 :
                // The launch intent is fetched before finish(). requireNonNull throws
                // NullPointerException when the package has no launch intent, before the activity
                // finishes.
                Intent restartIntent  = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
                Objects.requireNonNull(restartIntent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                DebugLog.logMessage("b4 finish");
                finish();
                DebugLog.logMessage("af finish");
                startActivity(restartIntent);
                DebugLog.logMessage("af start");
                break;
            case 402 :
                settingsOpen = false;
                pdfMenuHidden = true;
                invalidateOptionsMenu();
                hideProgress();
                break;
            case 403 :
                settingsOpen = false;
                pdfMenuHidden = false;
                invalidateOptionsMenu();
                break;
            case 600 :
                bluetoothPrinter.disconnect();
                bluetoothPrinter.showDeviceChooser(this);
                break;
            case 601 :
                bluetoothPrinter.disconnect();
                bluetoothPrinter.clearFavorite();
                // Storing " - " shows a cleared Bluetooth address, and its three characters fail
                // startPrintFlow's length check, so Bluetooth printing reports the printer as not
                // set.
                applyDiscoveredAddress(1, " - ");
                break;
            case 900 :
                hideProgress();
                break;
            case 951 :
                settingsOpen = false;
                invalidateOptionsMenu();
                break;
            case 952 :
                applyPrintWidth();
                break;
            // A test print goes through the normal connect-then-status-3 path, so it uses
            // whichever transport is saved.
            case 953 :
                printJob = PrintJobType.TEST_PRINT;
                startPrintFlow();
                break;
            case 954 :
                networkPrinter.close();
                networkPrinter.clearSavedAddress();
                break;
            case 955 :
                networkPrinter.close();
                networkPrinter.saveAddress(app.getPrinterIp(), app.getPrinterPort());
                networkPrinter.connect(app.getPrinterIp(), app.getPrinterPort());
                break;
            default :
                break;
        }
    }

    /**
     * Runs a PrintTask job off the UI thread in a fixed order: drawer kick, the job itself, paper
     * cut, then disconnect of the current transport. onPreExecute and onPostExecute run on the UI
     * thread; they show and hide the spinner and disable and re-enable the config fragment's
     * test-print button.
     */
    private class PrintTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            // Kick the drawer, print the job, then cut the paper if required
            sendDrawerKick();

            switch(printJob)
            {
                case TEST_PRINT :
                    printTestPage();
                    break;
                case PDF :
                    printPdfDocument();
                    // Only PDF and receipt jobs raise the print count; test prints are not
                    // counted.
                    app.incrementPrintCount();
                    break;
                case WB_RECEIPT :
                    printWebPageReceipt();
                    app.incrementPrintCount();
                    break;
                default :
                    break;
            }
            sendPaperCut();

            switch (connectionType)
            {
                case 0 : networkPrinter.disconnect(); break;
                case 1 :
                    // Bluetooth waits app.getDelay() milliseconds before disconnecting; an
                    // interrupt only cuts the wait short.
                    try {
                        Thread.sleep(app.getDelay());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    bluetoothPrinter.disconnect();
                    break;
                case 2 : usbPrinter.disconnect(); break;
            }
            return null;
        }
        @Override
        protected void onPostExecute(final Void aVoid) {
            super.onPostExecute(aVoid);
            hideProgress();
            PrintConfigFragment printConfigFragment = (PrintConfigFragment) fragmentManager.findFragmentByTag("PRINT_CONFIG");
            if(printConfigFragment != null)
                printConfigFragment.setTestPrintEnabled(true);
        }
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showProgress("Printing... ");
            PrintConfigFragment printConfigFragment = (PrintConfigFragment) fragmentManager.findFragmentByTag("PRINT_CONFIG");
            if(printConfigFragment != null)
                printConfigFragment.setTestPrintEnabled(false);
        }
    }

    /**
     * Writes raw bytes to the USB printer: an asset file for ESC_POS or LABEL, rawBytes for BYTES,
     * and nothing for other jobs. printJob returns to NONE only after a non-empty write, so a
     * failed asset read keeps the job type.
     */
    private class AssetPrintTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            String labelFile = "label.prn";
            String escPosFile = "gsv0.bin";
            byte[] bytes2Print = null;
            switch(printJob)
            {
                case ESC_POS :
                    try (InputStream is = getAssets().open(escPosFile)) {
                        bytes2Print = IOUtils.toByteArray(is);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case LABEL :
                    try (InputStream is = getAssets().open(labelFile)) {
                        bytes2Print = IOUtils.toByteArray(is);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case BYTES :
                    bytes2Print = rawBytes;
                    break;
            }

            if(bytes2Print != null && bytes2Print.length > 0) {
                usbPrinter.write(bytes2Print);
                printJob = PrintJobType.NONE;
            }
            return null;
        }
        @Override
        protected void onPostExecute(final Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                // Keeps the spinner up for 500 ms after the write before closing it.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            hideProgress();
        }
        @Override
        protected void onPreExecute() { super.onPreExecute(); showProgress("Printing ..."); }
    }

    /**
     * Called from downloadReceiver after a completion broadcast. It unregisters the receiver, so
     * the next download needs a new 956 event, and then shows downloadPath.
     */
    private void onDownloadFinished()
    {
        unregisterReceiver(downloadReceiver);
        DebugLog.logMessage(downloadPath);
        app.showMessageDialog(this, "File Downloaded : " + downloadPath);
    }

    public void onBillingReady() { DebugLog.logCaller(); }

    /**
     * Launches the premium in-app purchase only when BillingHelper reports a response code of 0 or
     * more; otherwise the click does nothing. Results arrive in
     * PurchaseListener.onPurchasesUpdated.
     */
    public void startPurchase()
    {
        DebugLog.logMessage("Purchase button clicked.");

        if(billingHelper != null) {
            if(billingHelper.getResponseCode() > -1) {
                DebugLog.logMessage("Launching Purchase Flow");
                String purchaseID = "warp.browser.premium.print";
                billingHelper.launchPurchase(purchaseID, "inapp");
            }
        }
    }

    /**
     * Passes BillingHelper callbacks to the activity; onBillingReady only forwards to the
     * activity's method, which logs.
     */
    private class PurchaseListener implements BillingHelper.BillingListener
    {
        @Override
        public void onPurchasesUpdated(List<Purchase> purchases)
        {
            DebugLog.logCaller();
            // Only the first SKU of each purchase is checked. A matching purchase turns premium on
            // once, and the thanks dialog is skipped when premium is already set.
            for(Purchase purchase : purchases)
            {
                DebugLog.logMessage("Purchases...");
                String sku = purchase.getSkus().get(0);
                if(Objects.equals(sku, "warp.browser.premium.print"))
                {
                    if(!app.isPremium())
                    {
                        // purchase done, Make Premium
                        DebugLog.logMessage("You are Premium! Congratulations!!!");
                        final Activity activity = AppMain.this;
                        app.showMessageDialog( activity, activity.getString(R.string.thanks_for_purchase) );
                        app.setPremium(true);
                    }
                }
            }
            // Runs after every update, so the menu is rebuilt and Go Premium is hidden as soon as
            // isPremium is true.
            refreshOptionsMenu();
        }

        @Override
        public void onBillingReady()
        {
            DebugLog.logCaller();
            AppMain.this.onBillingReady();
        }
    }

    private void refreshOptionsMenu()
    {
        DebugLog.logCaller();
        invalidateOptionsMenu();
    }
}
