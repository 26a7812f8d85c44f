/*
 * Drives a USB receipt printer from one shared enum instance: it picks an attached device that the
 * OS reports, gets USB permission for it, claims the interface that holds a bulk OUT endpoint, and
 * streams ESC/POS style byte commands to it. Callers must call init with a Context first, then
 * register (which adds the receiver and scans) and connect. The connection is opened only after
 * connect has set connectRequested and permission is known, either at scan time or later through
 * the permission broadcast handled by usbReceiver. Text, feeds, resets and bitmaps reach the
 * printer through writeBytes, or are queued in commandBuffer when bufferMode is set. Bitmaps
 * become one-byte-per-pixel arrays that are packed into GS v 0, GS ( L or ESC X raster commands,
 * and progress is reported as local broadcasts carrying numeric status codes.
 */
package com.selneno.printer2;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selneno.printer.net.PrinterLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Single instance, so every field below is shared by all callers. writeBytes locks on lock and
 * updateStatus locks on the instance; the other methods read and write the fields without locking.
 */
public enum UsbPrinterService {
    INSTANCE;

    /**
     * Held for the whole chunk loop in writeBytes, so the chunks of two concurrent writes cannot
     * interleave on the endpoint.
     */
    protected final Object lock = new Object();
    private static byte[] INIT_COMMAND = new byte[]{0x1b, 0x40};            // Init Command
    /**
     * Appended after every GS ( L image block that printRasterChunks builds.
     */
    private static byte[] PRINT_COMMAND = new byte[]{0x1d, 0x28, 0x4c, 0x02, 0x00, 0x30, 0x32};            // Print Command
    private static byte[] LINE_FEED = new byte[]{0x0A};
    /**
     * Set by scanEndpoints and kept across disconnect. writeBytes sends nothing while this field
     * or usbConnection is null.
     */
    private UsbEndpoint outEndpoint;
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    /**
     * Non-null only between a successful openConnection and disconnect. openConnection closes any
     * earlier connection before it opens a new one.
     */
    private UsbDeviceConnection usbConnection;
    private UsbInterface usbInterface;
    private int connectionState = 0;        // 0 : Not Connected : 1 : Connected
    /**
     * The defaults are overwritten through setPrinterSize and setDpi when openDeviceConfig accepts
     * a device.
     */
    private PaperSize printerSize = PaperSize.PRINTER_SIZE_72MM;
    private Dpi printerDpi = Dpi.DPI_203;

    /**
     * Boxed byte queue. The raster methods fill it, flushBuffer copies it to an array, and the
     * raster methods clear it after the flush. In bufferMode, feedLines, printText and reset
     * append here instead of writing.
     */
    private List<Byte> commandBuffer = new ArrayList<>();
    private boolean bufferMode = false;
    /**
     * Pause in milliseconds after each bulk chunk in writeBytes.
     */
    private int delayMs = 30;

    private static final String ACTION_USB_PERMISSION = "com.selneno.usb.permission";
    private static final int C_USB_NOT_CONNECTED = 0;
    private static final int C_USB_CONNECTED = 1;
    private Context context;
    /**
     * Dots per line, passed as the target width to alignToWidth. The default 384 matches the 48 mm
     * 203 dpi case in setPrintWidth.
     */
    private int printWidth = 384;
    /**
     * Each table maps a pixel value of 0 or 1 to one bit of a packed byte, from bit 7 down to bit
     * 1; bit 0 is added as the raw value. Any pixel byte other than 0 or 1 in the first seven
     * positions makes the lookup throw ArrayIndexOutOfBoundsException.
     */
    private static int[] BIT7_TABLE = {0x00, 0x80};
    private static int[] BIT6_TABLE = {0x00, 0x40};
    private static int[] BIT5_TABLE = {0x00, 0x20};
    private static int[] BIT4_TABLE = {0x00, 0x10};
    private static int[] BIT3_TABLE = {0x00, 0x08};
    private static int[] BIT2_TABLE = {0x00, 0x04};
    private static int[] BIT1_TABLE = {0x00, 0x02};
    /**
     * Last status passed to updateStatus, with 99 stored as 0.
     */
    private int printerState;
    /**
     * Created in initFields and only ever cleared, by clearBuffer.
     */
    private ArrayList<Byte> pendingBytes;
    private SharedPreferences preferences;
    /**
     * Set by connect and consumed by connectDevice. If it is false, a device that has permission
     * gets connectionState set to connected, but no connection is opened.
     */
    private boolean connectRequested = false;

    /**
     * Receives the permission result requested in findUsbPrinter plus attach and detach events. It
     * is registered in register and unregistered in close.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PrinterLog.logCallerMessage("USB On Receive Action : " + action);
            switch (action) {
                case ACTION_USB_PERMISSION:
                    // Inside the anonymous class, this is the receiver object rather than the
                    // enum. This block therefore does not exclude writeBytes or the synchronized
                    // updateStatus.
                    synchronized (this) {
                        PrinterLog.logCallerMessage("USB_PERMISSION");
                        // The device carried by the permission broadcast replaces usbDevice, so
                        // connectDevice opens the device that was just granted.
                        usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // The granted path repeats the already-permitted branch of findUsbPrinter.
                        // A refusal only broadcasts a status and leaves connectionState as it was.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            connectionState = C_USB_CONNECTED;
                            sendPrinterName(usbDevice.getDeviceName());
                            updateStatus(13);
                            connectDevice();
                        } else {
                            updateStatus(14);
                        }
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    PrinterLog.logCallerMessage("DEVICE_ATTACHED");
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    PrinterLog.logCallerMessage("USB DEVICE CLASS : " + device.getDeviceClass());
                    // Only communications-class or per-interface-class devices trigger a rescan.
                    // findUsbPrinter then takes the first acceptable device in the whole list,
                    // which need not be the one just attached.
                    if (device.getDeviceClass() == UsbConstants.USB_CLASS_COMM || device.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE) {
                        updateStatus(10);
                        findUsbPrinter();   // Try to connect
                    } else {
                        PrinterLog.logCallerMessage("Not a USB CLASS Printer ???? ");
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    PrinterLog.logCallerMessage("DEVICE_DETACHED");
                    UsbDevice detachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (detachedDevice.getDeviceClass() == UsbConstants.USB_CLASS_COMM || detachedDevice.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE) {
                        updateStatus(11);
                        // Only the device currently held is disconnected; detaching any other
                        // matching device only broadcasts a status.
                        if (detachedDevice.equals(usbDevice))
                            disconnect();
                    } else {
                        PrinterLog.logCallerMessage("Not a USB CLASS Printer ???? ");
                    }
                    break;
            }
        }
    };

    /**
     * Runs once, when the enum is first used. There is no Context yet, so context, usbManager and
     * preferences stay null until init is called.
     */
    UsbPrinterService() {
        initFields();
    }

    /**
     * Must run before register, connect, the setters or any print, because those use context,
     * usbManager or preferences. While connectionState is nonzero, a call only broadcasts a
     * message and returns, even for a null Context.
     */
    public void init(Context _context) {
        PrinterLog.logCaller();
        if (connectionState != C_USB_NOT_CONNECTED) {
            sendMessage("USB Printer is already initialized - " + connectionState);
            return;
        }
        if (_context == null) {
            throw new IllegalArgumentException("Context cannot be Null");
        }
        context = _context;
        connectionState = C_USB_NOT_CONNECTED;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        printerState = C_USB_NOT_CONNECTED;
        sendMessage("USB Printer is initialized OK");
    }

    /**
     * Persists the factor under USB_PRINTER_DPI, so preferences must already be set by init.
     */
    public void setDpi(Dpi _dpi) {
        preferences.edit().putInt("USB_PRINTER_DPI", Dpi.toFactor(_dpi)).apply();
        printerDpi = _dpi;
        applyDpi();
    }

    public void setMake(PrinterModel printerModel) {
        preferences.edit().putInt("USB_PRINTER_MAKE", PrinterModel.toCode(printerModel)).apply();
    }

    public void setPrinterSize(PaperSize _printerSize) {
        // Persisted as a scale value. Within this class, printerSize is read only by applyDpi.
        preferences.edit().putInt("USB_PRINTER_SIZE", PaperSize.toScale(_printerSize)).apply();
        printerSize = _printerSize;
    }

    public void setDebug(boolean _enabled) {
        PrinterLog.setDebugEnabled(_enabled);
        PrinterLog.logCallerMessage(_enabled ? "USB Printer Service Debug - ON" : "USB Printer Service Debug - OFF");
    }

    /**
     * Sends raw bytes at once through writeBytes, bypassing bufferMode and commandBuffer.
     */
    public void write(byte[] b) {
        writeBytes(b);
    }

    /**
     * Builds a single GS ( L command from a 15-byte header followed by the pixels packed eight to
     * a byte. The width and height go out as low/high byte pairs in pixels, and pL/pH give the
     * length of everything after pH. Input bytes must be 0 or 1.
     */
    private static byte[] buildGsRasterImage(byte[] lpAbImage, int widthPixels, int heightPixels) {
        int xL = widthPixels % 256;
        int xH = widthPixels / 256;
        int yL = (heightPixels) % 256;
        int yH = (heightPixels) / 256;

        int p = 48;
        int q = 112;
        int c = 48;
        int bx = 1;
        int by = 1;
        int c2 = 49;

        // pL/pH count the ten header bytes after pH plus the packed data. For 576 x 128 pixels
        // there are 73728 input bytes and 9216 packed bytes, so 9226 gives pL 10 and pH 36.
        int pL_gs = (10 + lpAbImage.length / 8) % 256;
        int pH_gs = (10 + lpAbImage.length / 8) / 256;

        // The packed length is length / 8, so any trailing length % 8 pixel bytes are dropped.
        byte[] buff3 = new byte[15 + lpAbImage.length / 8];

        int index = 0;
        // GS ( L
        buff3[index++] = 0x1d;  // 0
        buff3[index++] = 0x28;  // 1
        buff3[index++] = 0x4c;  // 2
        // pL, pH
        buff3[index++] = (byte) pL_gs;  // 3
        buff3[index++] = (byte) pH_gs;  // 4
        // p , q
        buff3[index++] = (byte) p;      // 5
        buff3[index++] = (byte) q;      // 6
        // c
        buff3[index++] = (byte) c;      // 7
        // bx, by
        buff3[index++] = (byte) bx;     // 8
        buff3[index++] = (byte) by;     // 9
        // c
        buff3[index++] = (byte) c2;     // 10
        // xL, xH
        buff3[index++] = (byte) xL;     // 11
        buff3[index++] = (byte) xH;     // 12
        // yL, yH
        buff3[index++] = (byte) yL;     // 13
        buff3[index++] = (byte) yH;     // 14

        // Pixel Data after image Header data
        int j = 0;
        // Packs eight pixels most significant bit first. For example, pixels 1,0,1,0,0,0,0,1 give
        // 0x80 + 0x20 + 0x01 = 0xA1.
        for (int i = 15; i < buff3.length; i++) {
            buff3[i] = (byte) (
                    BIT7_TABLE[lpAbImage[j]] +
                            BIT6_TABLE[lpAbImage[j + 1]] +
                            BIT5_TABLE[lpAbImage[j + 2]] +
                            BIT4_TABLE[lpAbImage[j + 3]] +
                            BIT3_TABLE[lpAbImage[j + 4]] +
                            BIT2_TABLE[lpAbImage[j + 5]] +
                            BIT1_TABLE[lpAbImage[j + 6]] +
                            lpAbImage[j + 7]);
            j += 8;
        }
        return buff3;
    }

    /**
     * Converts the bitmap to grayscale, then monochrome, then aligns it to printWidth, and sends
     * the whole image as one GS v 0 command through printRaster.
     */
    public boolean printBitmap(Bitmap bmp, int alignMode) {
        Bitmap bm = BitmapProcessor.toGrayscale(bmp);
        bm = BitmapProcessor.toMonochrome(bm);
        bm = BitmapProcessor.alignToWidth(bm, printWidth, alignMode, false);
        PrinterLog.logCallerMessage("3 bAligned");
        int mWidth = bm.getWidth();
        int mHeight = bm.getHeight();
        byte[] b1 = toPixelBytes(bm);
        PrinterLog.logCallerMessage("After compress");
        PrinterLog.logCallerMessage("b1 length : " + b1.length);
        PrinterLog.logCallerMessage("b1 w : " + mWidth);
        PrinterLog.logCallerMessage("b1 h : " + mHeight);
        return printRaster(mWidth, mHeight, b1);
    }

    /**
     * Produces one byte per pixel in row order, filled by BitmapBitPacker.pack. The builders index
     * two-entry tables with these bytes, so each byte must end up as 0 or 1.
     */
    private static byte[] toPixelBytes(Bitmap bitmap) {
        // first get the array of ARGB pixels from the bitmap
        int mWidth = bitmap.getWidth();
        int mHeight = bitmap.getHeight();
        int size = mWidth * mHeight;
        int[] pixels = new int[size];
        byte[] b1 = new byte[mWidth * mHeight];
        bitmap.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
        BitmapBitPacker.pack(pixels, mWidth, mHeight, b1);
        return b1;
    }

    /**
     * The height is derived as length / widthPixels, and the rows are packed back to back with no
     * padding. A row therefore ends on a byte boundary only when widthPixels is a multiple of 8.
     */
    private static byte[] buildGsV0Image(byte[] lpAbImage, int widthPixels, int nRasterMode) {
        int heightPixels = lpAbImage.length / widthPixels;

        // Unlike GS ( L, the width here is given in bytes. For example, 576 pixels give xL 72 and
        // xH 0.
        int xL = (widthPixels / 8) % 256;
        int xH = (widthPixels / 8) / 256;
        int yL = (heightPixels) % 256;
        int yH = (heightPixels) / 256;
        byte[] buff2 = new byte[8 + lpAbImage.length / 8];
        int index2 = 0;
        buff2[index2++] = 0x1d; // 0
        buff2[index2++] = 0x76; // 1
        buff2[index2++] = 0x30; // 2
        // Only the low bit of nRasterMode is kept.
        buff2[index2++] = (byte) (nRasterMode & 0x01);      // 3
        buff2[index2++] = (byte) xL;      // 4
        buff2[index2++] = (byte) xH;      // 5
        buff2[index2++] = (byte) yL;      // 6
        buff2[index2++] = (byte) yH;      // 7
        int j = 0;
        for (int i = 8; i < buff2.length; i++) {
            buff2[i] = (byte) (BIT7_TABLE[lpAbImage[j]] +
                    BIT6_TABLE[lpAbImage[j + 1]] +
                    BIT5_TABLE[lpAbImage[j + 2]] +
                    BIT4_TABLE[lpAbImage[j + 3]] +
                    BIT3_TABLE[lpAbImage[j + 4]] +
                    BIT2_TABLE[lpAbImage[j + 5]] +
                    BIT1_TABLE[lpAbImage[j + 6]] +
                    lpAbImage[j + 7]);
            j += 8;
        }
        return buff2;
    }

    /**
     * Lays out ESC X 4 with a width byte and a height byte, then the packed rows, then ESC X 2
     * with the height: 5 header bytes plus 4 trailer bytes, which is 9 + length / 8. The width in
     * bytes and the height are cast to byte, so only their low 8 bits are sent; printEscRaster
     * keeps the height at 255 rows or fewer.
     */
    private static byte[] buildEscXImage(byte[] lpAbImage, int widthPixels, int heightPixels) {

        byte[] cmdBuf = new byte[9 + lpAbImage.length / 8];
        PrinterLog.logCallerMessage("src L  : " + lpAbImage.length + " ;;; " + (lpAbImage.length / 8));
        PrinterLog.logCallerMessage("Data   : " + (cmdBuf.length));
        PrinterLog.logCallerMessage("width  : " + (widthPixels));
        PrinterLog.logCallerMessage("width/8  : " + (widthPixels / 8));
        PrinterLog.logCallerMessage("width/8  : " + ((byte) (widthPixels / 8)));
        PrinterLog.logCallerMessage("Height : " + (heightPixels));
        int index = 0;

        // ESC X 4 x y
        cmdBuf[index++] = 0x1b; // 0
        cmdBuf[index++] = 0x58; // 1
        cmdBuf[index++] = 0x34; // 2
        cmdBuf[index++] = (byte) (widthPixels / 8);    // 3
        cmdBuf[index++] = (byte) heightPixels;   // 4
        // Data
        int j = 0;
        int i;
        // Stopping at length - 4 reserves the trailer, so the loop runs length / 8 times.
        for (i = 5; i < cmdBuf.length - 4; i++) {
            cmdBuf[i] = (byte) (BIT7_TABLE[lpAbImage[j]] +
                    BIT6_TABLE[lpAbImage[j + 1]] +
                    BIT5_TABLE[lpAbImage[j + 2]] +
                    BIT4_TABLE[lpAbImage[j + 3]] +
                    BIT3_TABLE[lpAbImage[j + 4]] +
                    BIT2_TABLE[lpAbImage[j + 5]] +
                    BIT1_TABLE[lpAbImage[j + 6]] +
                    lpAbImage[j + 7]);
            j += 8;
        }

        // ESC X 2 y, right after the data
        cmdBuf[i++] = 0x1b;
        cmdBuf[i++] = 0x58;
        cmdBuf[i++] = 0x32;
        cmdBuf[i++] = (byte) heightPixels;
        return cmdBuf;
    }

    /**
     * Maps each width choice to its dot count and passes that count to BitmapProcessor as the
     * maximum width. An unmapped value returns false and changes nothing.
     */
    public boolean setPrintWidth(UsbPrintWidth _printWidth) {
        PrinterLog.logCaller();
        switch (_printWidth) {
            case PRINT_WIDTH_104MM_203DPI:
                printWidth = 832;
                break;
            case PRINT_WIDTH_72MM_203DPI:
                printWidth = 576;
                break;
            case PRINT_WIDTH_48MM_203DPI:
                printWidth = 384;
                break;
            case PRINT_WIDTH_104MM_180DPI:
                printWidth = 720;
                break;
            case PRINT_WIDTH_72MM_180DPI:
                printWidth = 512;
                break;
            case PRINT_WIDTH_48MM_180DPI:
                printWidth = 336;
                break;
            default:
                return false;
        }

        BitmapProcessor.setMaxWidth(printWidth);
        return true;
    }

    /**
     * Always returns true. Zero lines write an empty array, which writeBytes sends nothing for. A
     * negative count throws NegativeArraySizeException when not in buffer mode.
     */
    public boolean feedLines(int nNoOfLines) {

        PrinterLog.logCaller();
        PrinterLog.logCallerMessage(PrinterLog.toHexString(LINE_FEED));

        if (bufferMode) {
            for (int i = 0; i < nNoOfLines; i++)
                commandBuffer.add(LINE_FEED[0]);
        } else {
            byte[] fd = new byte[nNoOfLines];
            for (int i = 0; i < nNoOfLines; i++) fd[i] = LINE_FEED[0];
            writeBytes(fd);
        }
        return true;
    }

    /**
     * Encodes as ISO-8859-1, so characters outside it become '?'. Byte 0xA3, the Latin-1 pound
     * sign, is rewritten to 0x9C before sending. An empty string returns false, and a null string
     * throws NullPointerException.
     */
    public boolean printText(String text) {
        if (text.length() <= 0) return false;
        byte[] bty = text.getBytes(StandardCharsets.ISO_8859_1);
        for (int k = 0; k < bty.length; k++)
            if (bty[k] == (byte) 0xA3) bty[k] = (byte) 0x9C;
        if (bufferMode) for (byte z : bty) commandBuffer.add(z);
        else writeBytes(bty);
        return true;
    }

    /**
     * Sends ESC @ (INIT_COMMAND), or queues it in bufferMode; always returns true.
     */
    public boolean reset() {
        if (bufferMode) for (byte z : INIT_COMMAND) commandBuffer.add(z);
        else writeBytes(INIT_COMMAND);
        return true;
    }

    /**
     * Needs init first for context. Registration happens before the scan, so a permission result
     * triggered by that scan is delivered to usbReceiver.
     */
    public void register() {
        PrinterLog.logCaller();
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(usbReceiver, filter);
        findUsbPrinter();
    }

    /**
     * The flag is set before the scan so that connectDevice, reached either directly or via the
     * permission broadcast, opens the connection.
     */
    public void connect() {
        PrinterLog.logCaller();
        PrinterLog.logCallerMessage("bConnect : " + connectRequested);
        connectRequested = true;
        findUsbPrinter();
    }

    /**
     * The interface is released before the connection is closed, because releaseInterface needs an
     * open connection. outEndpoint and usbInterface are left set.
     */
    public void disconnect() {
        PrinterLog.logCaller();
        releaseInterfaceQuietly();
        clearBuffer();
        if (usbConnection != null)
            usbConnection.close();
        usbDevice = null;
        usbConnection = null;
        connectionState = C_USB_NOT_CONNECTED;
    }

    /**
     * unregisterReceiver throws if the receiver was never registered; that exception is logged,
     * and disconnect still runs.
     */
    public void close() {
        PrinterLog.logCaller();
        try {
            context.unregisterReceiver(usbReceiver);
        } catch (Exception e) {
            PrinterLog.logError(e);
        }
        disconnect();
    }

    /**
     * Same pipeline as printBitmap, but the image is sent in GS ( L blocks of 128 rows.
     */
    public boolean printBitmapGs(Bitmap bm, int alignMode) {
        Bitmap bmp = BitmapProcessor.toGrayscale(bm);
        bmp = BitmapProcessor.toMonochrome(bmp);
        bmp = BitmapProcessor.alignToWidth(bmp, printWidth, alignMode, false);
        return printRasterChunks(bmp.getWidth(), bmp.getHeight(), toPixelBytes(bmp));
    }

    private boolean printRaster(int mWidth, int mHeight, byte[] b1) {
        PrinterLog.logCaller();
        PrinterLog.logCallerMessage("w  " + mWidth);
        PrinterLog.logCallerMessage("h  " + mHeight);
        // Checks only connectionState. If usbConnection is null, writeBytes later returns without
        // sending.
        if (connectionState != C_USB_CONNECTED) {
            sendError("Not connected to any USB printer");
            return false;
        }
        byte[] buf2 = buildGsV0Image(b1, mWidth, 0);

        // Appends without clearing first, so any bytes already in commandBuffer are sent ahead of
        // the init and the image.
        for (byte b : INIT_COMMAND) commandBuffer.add(b);                   // esc/pos init command

        for (byte b : buf2) commandBuffer.add(b);                          //  Data Print Command
        for (byte b : LINE_FEED) commandBuffer.add(b);
        // ---- Image Send - Done ----------

        flushBuffer();
        commandBuffer.clear();

        sendMessage("Print Completed");

        return true;
    }

    /**
     * Sends ESC X blocks of at most 255 rows after one init command. The buffer is cleared first,
     * so nothing queued earlier is sent.
     */
    private boolean printEscRaster(int mWidth, int mHeight, byte[] b1) {
        if (connectionState != C_USB_CONNECTED) {
            sendError("Not connected to any USB printer");
            return false;
        }
        commandBuffer.clear();
        for (byte b : INIT_COMMAND) commandBuffer.add(b);                       // esc/pos init command

        // at most 255 lines per ESC X block
        int alen = b1.length;
        int bytesLeft = b1.length;
        int pos = 0;
        while (alen > 0) {
            // For example, 576 x 600 gives 345600 bytes, sent as blocks of 255, 255 and 90 rows.
            // The loop ends on the pass where the minimum reaches 0, and an empty image never
            // enters it.
            alen = Math.min(mWidth * 255, bytesLeft);
            bytesLeft = bytesLeft - alen;
            if (alen > 0) {
                byte[] chunk = Arrays.copyOfRange(b1, pos, pos + alen);
                byte[] buf = buildEscXImage(chunk, mWidth, alen / mWidth);
                for (byte b : buf) commandBuffer.add(b);                            //  Data Print Command
                pos += alen;
            }
        }

        // ---- Image Send - Done ----------
        flushBuffer();
        commandBuffer.clear();
        sendMessage("Print Completed");
        return true;
    }

    /**
     * Logs the device layout, then decides whether to accept the device. Two product IDs get fixed
     * model, paper and DPI settings; otherwise a per-interface device with a printer-class
     * interface, or a printer-class device, is accepted as generic. Returning false makes
     * findUsbPrinter skip the device. Each acceptance writes preferences.
     */
    private boolean openDeviceConfig(UsbDevice device) {
        PrinterLog.logCaller();
        PrinterLog.logCallerMessage("Usb Device Product ID : " + device.getProductId());
        PrinterLog.logCallerMessage("Usb Device Product Name : " + device.getProductName());
        PrinterLog.logCallerMessage("Usb Device Name : " + device.getDeviceName());
        PrinterLog.logCallerMessage("Usb Device Mfg Name : " + device.getManufacturerName());
        PrinterLog.logCallerMessage("Usb Device Serial No : " + device.getSerialNumber());
        PrinterLog.logCallerMessage("Usb Device Class : " + device.getDeviceClass());
        PrinterLog.logCallerMessage("Usb Device Id : " + device.getDeviceId());
        PrinterLog.logCallerMessage("Usb Vendor Id : " + device.getVendorId());

        for (int i = 0; i < device.getConfigurationCount(); i++) {
            PrinterLog.logCallerMessage("Usb Config ID : " + i);
            PrinterLog.logCallerMessage("Usb Config Name : " + device.getConfiguration(i).getName());
            PrinterLog.logCallerMessage("Usb Config Id : " + device.getConfiguration(i).getId());
            PrinterLog.logCallerMessage("Usb Config max power : " + device.getConfiguration(i).getMaxPower());
            PrinterLog.logCallerMessage("Usb Config remote wakeup : " + device.getConfiguration(i).isRemoteWakeup());
            PrinterLog.logCallerMessage("Usb Config self powered : " + device.getConfiguration(i).isSelfPowered());
            PrinterLog.logCallerMessage("Usb Config Interface Count : " + device.getConfiguration(i).getInterfaceCount());
            for (int j = 0; j < device.getConfiguration(i).getInterfaceCount(); j++) {
                UsbInterface configInterface = device.getConfiguration(i).getInterface(j);
                PrinterLog.logCallerMessage("Usb Interface Id : " + j);
                PrinterLog.logCallerMessage("Usb Interface Name : " + configInterface.getName());
                PrinterLog.logCallerMessage("Usb Interface Id : " + configInterface.getId());
                PrinterLog.logCallerMessage("Usb Interface class : " + configInterface.getInterfaceClass());
                PrinterLog.logCallerMessage("Usb Interface protocol : " + configInterface.getInterfaceProtocol());
                PrinterLog.logCallerMessage("Usb Interface subclass : " + configInterface.getInterfaceSubclass());
            }
        }

        // Matching uses the product ID alone; the vendor ID is only logged.
        if (device.getProductId() == 0x02) {
            PrinterLog.logCallerMessage("Renesas Electronics Corporation");
            setMake(PrinterModel.COINEL_PRINTER);
            setPrinterSize(PaperSize.PRINTER_SIZE_72MM);
            setDpi(Dpi.DPI_203);
        } else if (device.getProductId() == 0x154F) {
            PrinterLog.logCallerMessage("TVS E Printer");
            setMake(PrinterModel.TVS_E_PRINTER);
            setPrinterSize(PaperSize.PRINTER_SIZE_72MM);
            setDpi(Dpi.DPI_180);
        } else {
            boolean bFound = false;
            if (device.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE) {   // Interface Level
                for (int x = 0; x < device.getConfigurationCount(); x++) {
                    for (int y = 0; y < device.getConfiguration(x).getInterfaceCount(); y++) {
                        if (device.getConfiguration(x).getInterface(y).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                            bFound = true;
                            // This break leaves only the inner loop. The outer loop keeps
                            // scanning, but bFound stays true.
                            break;
                        }
                    }
                }
                if (bFound) {
                    PrinterLog.logCallerMessage("Generic Printer Class 7");
                } else {
                    return false;
                }
            } else if (device.getDeviceClass() == UsbConstants.USB_CLASS_PRINTER) {
                PrinterLog.logCallerMessage("Generic Printer");
            } else {
                return false;
            }

            setMake(PrinterModel.GENERIC_PRINTER);

            setPrinterSize(PaperSize.PRINTER_SIZE_72MM);

            setDpi(Dpi.DPI_203);
        }
        return true;
    }

    private void applyDpi() {
        PrinterLog.logCaller();
        // no size-specific settings are applied for any DPI
        switch (printerDpi) {
            case DPI_203:
                printerSize.ordinal();
                break;
            case DPI_180:
                printerSize.ordinal();
                break;
            default:
                break;
        }
    }

    /**
     * Runs from the constructor, before any Context exists.
     */
    private void initFields() {
        PrinterLog.logCallerMessage("initClassMembers");
        printWidth = 384;
        bufferMode = false;
        printerState = C_USB_NOT_CONNECTED;
        connectionState = C_USB_NOT_CONNECTED;
        pendingBytes = new ArrayList<>();
    }

    /**
     * Walks the device list and acts on the first device that openDeviceConfig accepts. Without
     * permission, it requests permission and returns, and the permission broadcast finishes the
     * connection. With permission, it marks the service connected and calls connectDevice at once.
     * If no device matches, nothing changes.
     */
    private void findUsbPrinter() {
        PrinterLog.logCaller();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            PrinterLog.logCallerMessage(device.getDeviceClass() + " :: " + device.getDeviceName());
            if (!openDeviceConfig(device)) continue;
            usbDevice = device;

            if (!usbManager.hasPermission(usbDevice)) {
                updateStatus(12);
                PrinterLog.logCallerMessage("before requesting permission");
                usbManager.requestPermission(
                        usbDevice,
                        PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0));
                return;
            } else {
                PrinterLog.logCallerMessage("Permission already present");
                connectionState = C_USB_CONNECTED;
                sendPrinterName(usbDevice.getDeviceName());
                updateStatus(13);
                connectDevice();
                return;
            }
        }
        PrinterLog.logCallerMessage("Exiting checkUsbDevice");
    }

    /**
     * Returns at most 14336 bytes starting at startIdx, or null once nothing is left. For example,
     * 30000 bytes give chunks at 0, 14336 and 28672, of 14336, 14336 and 1328 bytes, and then
     * null.
     */
    private byte[] nextChunk(int startIdx, byte[] bytes) {
        int start = startIdx;
        int lastIndex = bytes.length;
        int bufLen = lastIndex - start;
        if (bufLen <= 0) return null;
        if (start >= bytes.length) return null;

        if (bufLen > 14336) bufLen = 14336; // max bytes per bulk transfer
        PrinterLog.logCallerMessage("--- 2 --- : startIdx : " + startIdx + " ; BufLen : " + bufLen);
        byte[] buf = Arrays.copyOfRange(bytes, start, start + bufLen);
        return buf;
    }

    /**
     * Clears pendingBytes only; commandBuffer is not touched.
     */
    private void clearBuffer() {
        PrinterLog.logCaller();
        pendingBytes.clear();
    }

    /**
     * Sends the current commandBuffer contents but leaves them in place; each caller clears the
     * buffer afterwards.
     */
    private void flushBuffer() {
        byte[] bytes = new byte[commandBuffer.size()];
        for (int x = 0; x < commandBuffer.size(); x++) bytes[x] = commandBuffer.get(x);
        writeBytes(bytes);
    }

    /**
     * Broadcasts status 94 with the device name on the shared local action.
     */
    private void sendPrinterName(String devName) {
        PrinterLog.logCaller();
        Intent intent = new Intent("com.selneno.receiptprintermessages");
        intent.putExtra("RECEIPT_PRINTER_STATUS", 94);
        intent.putExtra("RECEIPT_PRINTER_NAME", devName);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Every status is broadcast unchanged, while printerState stores 99 as 0. Synchronized on the
     * enum instance.
     */
    private synchronized void updateStatus(int status) {
        PrinterLog.logCallerMessage("conn state" + printerState + " -> " + status);
        printerState = status != 99 ? status : 0;
        Intent intent = new Intent("com.selneno.receiptprintermessages");
        intent.putExtra("RECEIPT_PRINTER_STATUS", status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Broadcasts status 95 with the error text.
     */
    private void sendError(String msg) {
        PrinterLog.logCaller();
        Intent intent = new Intent("com.selneno.receiptprintermessages");
        intent.putExtra("RECEIPT_PRINTER_STATUS", 95);
        intent.putExtra("RECEIPT_PRINTER_MSG", msg);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Broadcasts status 98 with the text.
     */
    private void sendMessage(String msg) {
        PrinterLog.logCaller();
        Intent intent = new Intent("com.selneno.receiptprintermessages");
        intent.putExtra("RECEIPT_PRINTER_STATUS", 98);
        intent.putExtra("RECEIPT_PRINTER_MSG", msg);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Walks every interface and keeps the last bulk OUT endpoint it sees. usbInterface is left as
     * the interface of that endpoint, and that is the one openConnection claims.
     */
    private void scanEndpoints() {
        PrinterLog.logCaller();
        final int interfaceCount = usbDevice.getInterfaceCount();
        for (int inf = 0; inf < interfaceCount; inf++) {
            PrinterLog.logCallerMessage(" Looping thru inf no : " + inf);
            UsbInterface loopInterface = usbDevice.getInterface(inf);
            for (int ep = 0; ep < loopInterface.getEndpointCount(); ep++) {
                UsbEndpoint endPoint = loopInterface.getEndpoint(ep);
                PrinterLog.logCallerMessage(" End Point : " + endPoint.toString());

                PrinterLog.logCallerMessage(" End Point Type : " + endPoint.getType());
                // Only bulk endpoints are considered; other endpoint types are logged and ignored.
                if (endPoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    PrinterLog.logCallerMessage(" End Point Direction : " + endPoint.getDirection());
                    if (endPoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        outEndpoint = endPoint;
                        usbInterface = loopInterface;
                        PrinterLog.logCallerMessage("USB Direction OUT : " + endPoint.getDirection());
                    } else if (endPoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        PrinterLog.logCallerMessage("USB Direction IN : " + endPoint.getDirection());
                    } else {
                        PrinterLog.logCallerMessage("USB Direction ?? : " + endPoint.getDirection());
                        PrinterLog.logCallerMessage("USB EP : " + endPoint.toString() + endPoint);
                    }
                }
            }
        }
    }

    /**
     * Acts once per connect call. The flag is cleared before opening, so later permission or
     * attach events do nothing until connect is called again. On success, it broadcasts the name
     * and status 3.
     */
    private void connectDevice() {
        if (connectRequested) {
            connectRequested = false;
            scanEndpoints();
            if (openConnection()) {
                sendPrinterName(usbDevice.getDeviceName());
                updateStatus(3);
            }
        }
    }

    /**
     * Closes any existing connection before opening a new one. If opening fails, it shows a Toast
     * and returns false, leaving usbConnection null.
     */
    private boolean openConnection() {
        if (usbConnection != null)
            usbConnection.close();
        usbConnection = usbManager.openDevice(usbDevice);
        if (usbConnection == null) {
            Toast.makeText(context, "Unable to open printer", Toast.LENGTH_LONG).show();
            return false;
        }
        // force = true lets Android detach a kernel driver bound to the interface. If the claim
        // fails, the new connection is closed and cleared.
        if (!usbConnection.claimInterface(usbInterface, true)) {
            Toast.makeText(context, "Unable to claim control interface", Toast.LENGTH_LONG).show();
            usbConnection.close();
            usbConnection = null;
            return false;
        }
        return true;
    }

    /**
     * Skipped when no connection exists; the result of the release is ignored.
     */
    private void releaseInterfaceQuietly() {
        if (usbConnection == null) return;
        usbConnection.releaseInterface(usbInterface);
    }

    /**
     * Sends the array in chunks of up to 14336 bytes from nextChunk while holding lock. It returns
     * silently without a connection or endpoint.
     */
    private void writeBytes(byte[] buf) {
        PrinterLog.logCaller();

        if (usbConnection == null || outEndpoint == null) return;

        synchronized (lock) {
            try {
                int offset = 0;
                byte[] buff = nextChunk(0, buf);
                while (buff != null) {
                    // The transfer result is only logged. A failed or short transfer still
                    // advances offset by the full chunk length, so the loop keeps going.
                    int dataLenSent = usbConnection.bulkTransfer(outEndpoint, buff, buff.length, 100000); // 100 sec
                    PrinterLog.logCallerMessage("rc : " + dataLenSent);
                    offset += buff.length;
                    buff = nextChunk(offset, buf);
                    // The sleep follows every chunk, including the last, so a 30000-byte write
                    // adds about 90 ms. Any exception, interruption included, is logged and ends
                    // the write.
                    Thread.sleep(delayMs);   // delay between chunk data send
                }
            } catch (Exception e) {
                PrinterLog.logError(e);
            }
        }
    }

    /**
     * Splits the image into GS ( L blocks of 128 rows, each followed by PRINT_COMMAND, and sends
     * everything in one flush.
     */
    private boolean printRasterChunks(int mWidth, int mHeight, byte[] b1) {
        if (connectionState != C_USB_CONNECTED) {
            sendError("Not connected to any USB printer");
            return false;
        }

        // 128 lines per GS ( L block
        int alen = b1.length;
        // For example, width 576 gives 73728 bytes per block, so a 300-row image goes out as
        // blocks of 128, 128 and 44 rows.
        int xsize = mWidth*128;
        int bytesLeft = b1.length;
        int pos = 0;

        while (alen > 0) {
            alen = Math.min(xsize, bytesLeft);
            bytesLeft = bytesLeft - alen;
            if (alen > 0) {
                byte[] chunk = Arrays.copyOfRange(b1, pos, pos + alen);
                byte[] buf2 = buildGsRasterImage(chunk, mWidth, alen / mWidth);
                for (byte b : buf2) commandBuffer.add(b);
                for (byte b : PRINT_COMMAND) commandBuffer.add(b);
                pos += alen;
            }
        }

        // ---- Image Send - Done ----------
        flushBuffer();
        commandBuffer.clear();
        sendMessage("Print Completed");
        return true;
    }

    /**
     * Same pipeline as printBitmap, but the output uses ESC X blocks through printEscRaster.
     */
    public boolean printBitmapEsc(Bitmap bmp, int alignMode) {
        Bitmap bm = BitmapProcessor.toGrayscale(bmp);
        bm = BitmapProcessor.toMonochrome(bm);
        bm = BitmapProcessor.alignToWidth(bm, printWidth, alignMode, false);
        int mWidth = bm.getWidth();
        int mHeight = bm.getHeight();
        byte[] b1 = toPixelBytes(bm);
        PrinterLog.logCallerMessage("w : " + mWidth + " ; h : " + mHeight + " ; b : " + b1);
        return printEscRaster(mWidth, mHeight, b1);
    }

}
