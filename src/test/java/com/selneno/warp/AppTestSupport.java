/*
 * Base for Robolectric tests of AppMain. @Before puts the three printer singletons back to their
 * starting fields by reflection and listens for their status broadcasts. @After ends every
 * activity started and closes the fake Wi-Fi printer. Tests call start and then act through
 * helpers that each idle the main looper, so posted work has run before any check. Work on other
 * threads is waited for with waitUntil. Bytes sent to the fake printers are gathered by background
 * threads into streams that bytesOf copies under the same lock.
 */
package com.selneno.warp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selneno.printer.BluetoothPrinter;
import com.selneno.printer.net.NetworkPrinter;
import com.selneno.printer2.UsbPrinterService;
import com.selneno.warp.ui.AppMain;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts AppMain as Android would and drives it as a user does. The printers are process-wide
 * singletons, which a device's new process starts afresh: they are set back before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport
{
    protected App app;
    protected AppMain activity;
    /**
     * The activity most recently started; earlier ones stay in controllers for teardown.
     */
    protected ActivityController<AppMain> controller;
    /** The printer statuses the printers broadcast, in order. */
    protected final List<Integer> printerStatuses = new CopyOnWriteArrayList<>();
    /** The messages that come with them. */
    protected final List<String> printerMessages = new CopyOnWriteArrayList<>();
    /**
     * Registered on the app's LocalBroadcastManager, so it hears only in-process broadcasts. A
     * missing status is recorded as -1, and a missing message as the string "null".
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            printerStatuses.add(intent.getIntExtra("RECEIPT_PRINTER_STATUS", -1));
            printerMessages.add(String.valueOf(intent.getStringExtra("RECEIPT_PRINTER_MSG")));
        }
    };
    /**
     * Every controller that start built, so stopApp ends each one and not only the last.
     */
    private final List<ActivityController<AppMain>> controllers = new ArrayList<>();

    @Before
    public void resetPrinters()
    {
        // These private members are reached by name, so renaming them in the printer classes makes
        // every test fail at setup.
        ReflectionHelpers.callInstanceMethod(BluetoothPrinter.INSTANCE, "initFields");
        ReflectionHelpers.callInstanceMethod(NetworkPrinter.INSTANCE, "resetState");
        ReflectionHelpers.callInstanceMethod(UsbPrinterService.INSTANCE, "initFields");
        // The USB connection fields are nulled directly, as well as through the initFields call
        // above.
        for (String field : new String[] { "usbDevice", "usbConnection", "outEndpoint" })
            ReflectionHelpers.setField(UsbPrinterService.INSTANCE, field, null);
        ReflectionHelpers.setField(UsbPrinterService.INSTANCE, "connectRequested", false);
        // app must be set before the receiver is registered on its broadcast manager.
        app = (App) RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(statusReceiver,
                new IntentFilter("com.selneno.receiptprintermessages"));
    }

    /** Ends the activities as the system would, so that none of them hears the next test's printers. */
    @After
    public void stopApp()
    {
        // Each activity goes through pause, stop and destroy in lifecycle order.
        for (ActivityController<AppMain> started : controllers)
            started.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(statusReceiver);
        // listener is set only when a test started a Wi-Fi printer; closing it makes accept throw,
        // which ends the acceptor thread.
        if (listener != null)
            try { listener.close(); } catch (IOException ignored) { }
        ReflectionHelpers.callInstanceMethod(BluetoothPrinter.INSTANCE, "stopAll");
    }

    protected AppMain start()
    {
        // setup takes the activity through create, start and resume to visible.
        controller = Robolectric.buildActivity(AppMain.class).setup();
        controllers.add(controller);
        activity = controller.get();
        // Runs whatever the lifecycle calls posted, before the test looks at anything.
        idle();
        return activity;
    }

    protected static void idle()
    {
        // Runs the tasks queued on the paused main looper that are due now; delayed ones wait for
        // the clock to move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, while the app's other threads work. */
    protected static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException
    {
        // Twenty seconds of wall time; each round idles the looper so that posts from the app's
        // other threads can run.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            idle();
            // The 10 ms sleep gives the app's own threads time between checks.
            Thread.sleep(10);
        }
    }

    /** The Wi-Fi printer that startWifiPrinter opens; closed after each test. */
    protected ServerSocket listener;
    /** How many of its connections the app has closed. */
    protected final AtomicInteger closedConnections = new AtomicInteger();

    /** A printer on this machine's loopback: what each connection sends is kept, in order. */
    ByteArrayOutputStream startWifiPrinter() throws IOException
    {
        // Port 0 takes any free port on loopback, with a backlog of 5; tests read the chosen port
        // from listener.
        listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Accepts until listener is closed, when accept throws and the loop ends.
        Thread acceptor = new Thread(() -> {
            try
            {
                while (true)
                {
                    Socket connection = listener.accept();
                    // Each connection is read to its end on a thread of its own. Several can be
                    // open at once, and each one's bytes are appended together when it closes.
                    Thread reader = new Thread(() -> {
                        try (InputStream in = connection.getInputStream())
                        {
                            byte[] bytes = IOUtils.toByteArray(in);
                            synchronized (received) { received.write(bytes, 0, bytes.length); }
                            // Counted only after the bytes are in received, so a test that waits
                            // on this count sees them; a connection that fails mid-read is not
                            // counted.
                            closedConnections.incrementAndGet();
                        }
                        catch (IOException ignored) { }
                    });
                    // Daemon threads do not keep the JVM running after the tests.
                    reader.setDaemon(true);
                    reader.start();
                }
            }
            catch (IOException closed) { }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return received;
    }

    protected void pressBack()
    {
        // Only the key-down reaches the activity; no key-up is sent.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The views of a type in a view tree, in drawing order. */
    protected static <T extends View> List<T> viewsOf(View view, Class<T> type)
    {
        // A view that matches is not searched further, so views of the type nested inside it are
        // left out.
        List<T> found = new ArrayList<>();
        if (type.isInstance(view))
            found.add(type.cast(view));
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(viewsOf(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    /** Picks a spinner's item as a user does. */
    protected void pick(int spinnerId, int position)
    {
        // onUserInteraction is called before the selection changes, as a real touch would cause it
        // to be.
        activity.onUserInteraction();
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        idle();
    }

    protected void clickMenu(int itemId)
    {
        // Hands the item to the activity's menu handling as a tap on that item would.
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    /** The titles of the options menu's visible items, as the app builds the menu. */
    protected String visibleMenu()
    {
        // A fresh menu on each call, so its items are as onCreateOptionsMenu leaves them;
        // onPrepareOptionsMenu is not run. Two visible items give e.g. "A;B;".
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            if (item.isVisible())
                titles.append(item.getTitle()).append(';');
        }
        return titles.toString();
    }

    protected Fragment fragment(String tag)
    {
        // Finds a fragment by its tag, whether or not it is the one shown.
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    protected Fragment shownFragment()
    {
        // The fragment currently placed in the content frame.
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected ShadowWebView webView()
    {
        // Throws unless the WARP_BROWSER fragment is added and its root view is a WebView.
        return shadowOf((WebView) fragment("WARP_BROWSER").getView());
    }

    /** The page the web view shows finishes loading, as the web view would report it. */
    protected void pageFinished()
    {
        WebView view = (WebView) fragment("WARP_BROWSER").getView();
        // Calls the client the app set on the web view directly, with the view's current URL.
        shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
        idle();
    }

    /** Reads a stream on a thread of its own until it ends, keeping what came. */
    protected static ByteArrayOutputStream drain(final InputStream in)
    {
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try
            {
                // read blocks until bytes arrive; -1 at end of stream ends the loop.
                for (int n; (n = in.read(buffer)) > 0; )
                    synchronized (received) { received.write(buffer, 0, n); }
            }
            catch (IOException ended)
            {
                // the writer closed or went away
            }
        });
        reader.setDaemon(true);
        reader.start();
        return received;
    }

    protected static byte[] bytesOf(ByteArrayOutputStream received)
    {
        // Takes the lock the reader threads write under, so the copy never holds part of a write.
        synchronized (received) { return received.toByteArray(); }
    }

    /** Whether the bytes hold the pattern somewhere. */
    protected static boolean contains(byte[] bytes, byte[] pattern)
    {
        return indexOf(bytes, pattern) >= 0;
    }

    protected static boolean contains(byte[] bytes, int... pattern)
    {
        return indexOf(bytes, pattern) >= 0;
    }

    protected static int indexOf(byte[] bytes, int... pattern)
    {
        byte[] asBytes = new byte[pattern.length];
        // Each int keeps only its low byte, so 0xFF and -1 both match byte -1.
        for (int i = 0; i < pattern.length; i++)
            asBytes[i] = (byte) pattern[i];
        return indexOf(bytes, asBytes);
    }

    protected static int indexOf(byte[] bytes, byte[] pattern)
    {
        // Scans from the left and returns the first match; an empty pattern matches at 0, and a
        // pattern longer than bytes gives -1.
        outer:
        for (int i = 0; i + pattern.length <= bytes.length; i++)
        {
            for (int j = 0; j < pattern.length; j++)
                if (bytes[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    protected static AlertDialog latestAlert()
    {
        // The most recent AlertDialog Robolectric recorded, or null if there is none.
        return (AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String latestMessage()
    {
        AlertDialog dialog = latestAlert();
        // A dialog without a message gives the string "null", not null.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The app's one progress dialog. */
    protected ProgressDialog progress()
    {
        // Read by field name, so renaming progressDialog in the activity breaks this.
        return ReflectionHelpers.getField(activity, "progressDialog");
    }

    protected static void clickButton(AlertDialog dialog, int which)
    {
        // getButton gives null for a button the dialog lacks, so this throws in that case.
        dialog.getButton(which).performClick();
        idle();
    }
}
