package com.selneno.printer.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Patterns;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selneno.printer2.BitmapBitPacker;
import com.selneno.printer2.BitmapProcessor;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The "NetworkPrinter" class allows the user to interact with Network ESC/POS printers.
 * This class provides an interface to the methods for interacting with the printer
 * This class establishes the printer connections and handles
 * the receipt of commands to perform the actions.
 */
public enum NetworkPrinter {
    INSTANCE;
    private static BufferedOutputStream outputStream;

    /**
     * ESC @ resets the printer to its power-on settings; it is sent before each full raster image.
     */
    private static byte[] initCommand = {0x1B, 0x40};
    /**
     * Prints the graphics stored by the band before it; it follows each band.
     */
    private static byte[] printGraphicsCommand = {0x1d, 0x28, 0x4c, 0x02, 0x00, 0x30, 0x32};
    private static byte[] lineFeedCommand = {0x0A};
    /**
     * Each table maps a pixel value of 0 or 1 to its bit weight, so pixel bytes must be exactly 0
     * or 1 or the lookup throws.
     */
    private static int[] weight128 = { 0 , 128 }, weight64 = { 0 , 64 }, weight32 = { 0 , 32 },
            weight16 = { 0 , 16 }, weight8 = { 0 , 8 }, weight4 = { 0 , 4 }, weight2 = { 0 , 2 };
    private ConnectThread connectThread = null;
    private String ipAddress = "192.168.0.0";
    private int port = 9100;
    private int printerState;
    /**
     * Bytes build up here while buffering is on; the image senders also use it and clear it after
     * flushing.
     */
    private List<Byte> buffer = new ArrayList<>();
    private boolean bufferEnabled = false;
    private int printWidth = 384;
    private Socket socket;
    private int connectionState;
    private Context context;
    private SharedPreferences prefs;

    NetworkPrinter() {
        this.printerState = 0;
        resetState();
    }

    /**
     * This method initializes the class variables and receive buffers.
     */
    private void resetState() {
        PrinterLog.logCallerMessage("initClassMembers");
        printWidth = 384;
        bufferEnabled = false;
        connectionState = 0;
        context = null;
        printerState = 0;
    }

    /**
     * This method sets-up the Printer Service to the initialized state.
     * @param context - The application context necessary to work with the Network Connections
     */
    public void initialize(Context context) {
        PrinterLog.logCaller();
        String msg = "";
        if (printerState != 0){
            msg = "WiFi Printer is already initialized - " + printerState;
        } else {
            if (context != null) {
                this.context = context;
                printerState = 0;
                prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                this.connectionState = 0;
                msg = "USB Printer is initialized OK";
            } else {
                throw new IllegalArgumentException("Context cannot be Null");
            }
        }
        notifyInfo(msg);
    }

    /**
     * Attempts to make a connection to the POS printer via the Network in a background thread.
     */
    public void connect(String ipAddress, int port) {
        PrinterLog.logCaller();
        // Only dotted IPv4 text passes the check, so host names are refused before any thread
        // starts.
        if (!Patterns.IP_ADDRESS.matcher(ipAddress).matches()) {
            broadcastStatusMessage(4,"Invalid IP Address");
        } else if (port < 0 || port > 65535) {
            broadcastStatusMessage(4,"Invalid Port Number");
        } else {
            this.ipAddress = ipAddress;
            this.port = port;
            // An open connection is closed first. The earlier thread is dropped but not stopped;
            // each thread sets socket and outputStream together.
            if (socket != null) disconnect();
            connectThread = new ConnectThread();
            connectThread.start();
        }
    }


    /**
     * This class "ConnectThread" is a background thread for connecting to the Network Printer
     * (or) any device with an exposed ESC/POS Service through a Network Port.
     */
    private class ConnectThread extends Thread {

        @Override
        public void run() {
            try {
                // Formulate the Address
                broadcastStatus(2);
                notifyInfo(" Connecting to - " + ipAddress + " : " + port);
                InetAddress serverAddr = InetAddress.getByName(ipAddress);
                // Actually make the connection
                Socket connected = new Socket(serverAddr, port);
                BufferedOutputStream stream = new BufferedOutputStream(connected.getOutputStream());
                synchronized (INSTANCE) {
                    socket = connected;
                    outputStream = stream;
                }
                if (socket != null) {
                    // State 1 is what the image senders check before writing anything.
                    printerState = 1;
                    broadcastStatus(3);
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
                // Status 80 reports an unresolved host; any other failure is reported as status 4
                // with a message.
                broadcastStatus(80);
            } catch (IOException e) {
                e.printStackTrace();
                broadcastStatusMessage(4," Net/WiFi Printer I/O Exception");
            } catch (Exception e) {
                e.printStackTrace();
                broadcastStatusMessage(4,"Net/WiFi Printer Exception");
            }

        }
    }

    private String getSavedIp() {
        return prefs.getString("PRINTER_IP", "");
    }

    private int getSavedPort() {
        return prefs.getInt("PRINTER_PORT", 0);
    }

    public void clearSavedAddress() {
        prefs.edit().putString("PRINTER_IP", "").apply();
        prefs.edit().putInt("PRINTER_PORT", 0).apply();
    }

    public void reconnect() {
        connect(getSavedIp(), getSavedPort());
    }

    /**
     * Enables or disables the debug logging.
     */
    public void setDebug(boolean isDebug) {
        PrinterLog.setDebugEnabled(isDebug);
        PrinterLog.logCallerMessage(isDebug ? "Network Printer Service Debug - ON" : "Network Printer Service Debug - OFF");
    }

    public void print(byte[] data) {
        sendToPrinter(data);
    }

    /**
     * This is a method to set the print width in dots.
     */
    public boolean setPrintWidth(PrintWidth printWidth) {
        PrinterLog.logCaller();
        switch (printWidth) {
            case PRINT_WIDTH_48MM:
                // Eight dots per millimetre, so 48 mm gives 384 dots, 72 gives 576 and 104 gives
                // 832.
                this.printWidth = 48 * 8;
                break;
            case PRINT_WIDTH_72MM:
                this.printWidth = 72 * 8;
                break;
            case PRINT_WIDTH_104MM:
                this.printWidth = 104 * 8;
                break;
            default:
                return false;
        }
        BitmapProcessor.setMaxWidth(this.printWidth);
        return true;
    }

    /**
     * Feeds multiple lines to the POS printer.
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean feedLines(int lines) {
        PrinterLog.logCaller();
        PrinterLog.logCallerMessage(PrinterLog.toHexString(lineFeedCommand));
        // While buffering is on, the bytes wait in buffer and nothing is sent here.
        if (bufferEnabled) {
            for(int i = 0 ; i < lines; i++) {
                buffer.add(lineFeedCommand[0]);
            }
        } else {
            // A lines value of zero or less sends an empty array; a negative value throws.
            byte[] b = new byte[lines];
            for (int i = 0; i < lines; i++)
                b[i] = lineFeedCommand[0];
            sendToPrinter(b);
        }
        return true;
    }

    /**
     * This is the method to post the string to the printer.
     */
    public boolean printText(String text) {
        int strLength = text.length();
        if (strLength > 0) {
            // Characters outside Latin-1 turn into '?'. A text of length zero returns false and
            // sends nothing.
            byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
            for (int arrIndex = 0; arrIndex < b.length; arrIndex++) {
                // The Latin-1 pound sign byte 0xA3 is rewritten to 0x9C for the printer's code
                // page.
                if (b[arrIndex] == (byte) 0xA3) b[arrIndex] = (byte) 0x9C;
            }
            if (bufferEnabled) {
                for (byte a : b) {
                    buffer.add(a);
                }
            } else {
                sendToPrinter(b);
            }
            return true;
        } else return false;
    }

    /**
     * Disconnects from the Network Printer.
     */
    public void disconnect() {
        PrinterLog.logCaller();
        try {
            // The stream is closed first so that buffered bytes are flushed before the socket
            // closes.
            if (outputStream != null) {
                outputStream.close();
            }
            if (socket != null) {
                socket.close();
                outputStream = null;
                socket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastStatusMessage(4," Net/WiFi Printer I/O Exception");
        }
        PrinterLog.logCallerMessage("Net/WiFi Printer Disconnected");
        broadcastStatus(0);
        notifyInfo(" Net/WiFi Printer Connection Closed");
        printerState = 0;
    }

    /**
     * Closes the printer service by disconnecting from the printer.
     */
    public void close() {
        PrinterLog.logCaller();
        disconnect();
    }

    /**
     * This method restores the Device to Defaults.
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean resetPrinter() {
        if (bufferEnabled) {
            for (byte a : initCommand) {
                buffer.add(a);
            }
        } else {
            sendToPrinter(initCommand);
        }
        return true;
    }

    /**
     * This method converts and prints the images in BandedMode.
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean printBitmapBanded(Bitmap bitmap, int threshold) {
        Bitmap monochrome,scaled;
        byte[] monoBytes;
        monochrome = BitmapProcessor.toMonochrome(BitmapProcessor.toGrayscale(bitmap));
        scaled = BitmapProcessor.alignToWidth(monochrome, printWidth, threshold, false);
        monoBytes = toPixelBytes(scaled);
        return sendBandedImage(scaled.getWidth(), scaled.getHeight(), monoBytes);
    }

    /**
     * This method converts and prints the images in Column Format.
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean printBitmapColumn(Bitmap bitmap, int threshold) {
        Bitmap scaled = BitmapProcessor.alignToWidth(
                BitmapProcessor.toMonochrome(BitmapProcessor.toGrayscale(bitmap)), printWidth, threshold, false);
        int width = scaled.getWidth();
        int height = scaled.getHeight();
        byte[] monoBytes = toPixelBytes(scaled);
        PrinterLog.logCallerMessage("w : " + width + " ; h : " + height + " ; b : " + monoBytes);
        return sendColumnImage(width, height, monoBytes);
    }


    public boolean saveAddress(String ipAddress, int port) {
        String eMsg;
        if (!Patterns.IP_ADDRESS.matcher(ipAddress).matches()) {
            eMsg = "Invalid IP Address";
        } else if (port < 0 || port > 65535) {
            eMsg = "Invalid Port Number";
        } else {
            prefs.edit().putString("PRINTER_IP", ipAddress).apply();
            prefs.edit().putInt("PRINTER_PORT", port).apply();
            return true;
        }
        notifyError(eMsg);
        return false;
    }

    private synchronized void broadcastStatus(int connectionStatus) {
        // a status of 99 resets the stored connection state to 0
        PrinterLog.logCallerMessage("conn state" + connectionState + " -> " + connectionStatus);
        // Status 99 is broadcast as given, but the stored state goes back to 0.
        connectionState = connectionStatus != 99 ? connectionStatus : 0;
        Intent intent = new Intent("com.selneno.receiptprintermessages");
        intent.putExtra("RECEIPT_PRINTER_STATUS", connectionStatus);
        // context must be set by initialize, or every broadcast fails.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private synchronized void broadcastStatusMessage(int messageType, String messageText) {
        // a status of 99 resets the stored connection state to 0
        PrinterLog.logCallerMessage("conn state" + connectionState + " -> " + messageType);
        connectionState = messageType != 99 ? messageType : 0;
        Intent intent = new Intent("com.selneno.receiptprintermessages");
        intent.putExtra("RECEIPT_PRINTER_STATUS", messageType);
        intent.putExtra("RECEIPT_PRINTER_MSG", messageText);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void notifyError(String eMsg) {
        PrinterLog.logCaller();
        Intent intent = new Intent("com.selneno.receiptprintermessages");
        intent.putExtra("RECEIPT_PRINTER_STATUS", 95);
        intent.putExtra("RECEIPT_PRINTER_MSG", eMsg);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void notifyInfo(String iMsg) {
        PrinterLog.logCaller();
        Intent intent = new Intent("com.selneno.receiptprintermessages");
        intent.putExtra("RECEIPT_PRINTER_STATUS", 98);
        intent.putExtra("RECEIPT_PRINTER_MSG", iMsg);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * This method Sends the Bytes to the printer.
     */
    private void sendToPrinter(byte[] b) {
        // Without a connection the data is dropped and status 99 is broadcast instead.
        if (printerState == 0) {
            broadcastStatus(99);
        } else {
            try {
                // The data is written only while the socket is open for output; otherwise it is
                // skipped quietly.
                if (b != null && socket.isConnected() && !socket.isOutputShutdown()) {
                    outputStream.write(b);
                    //noinspection ConstantConditions
                    outputStream.flush();
                    notifyInfo("Print Completed");
                }
            } catch (IOException e) {
                e.printStackTrace();
                disconnect();
                // disconnect has reported the error already when the unsent bytes failed again
                if (socket == null) broadcastStatusMessage(4, " Net/WiFi Printer I/O Exception");
            }
        }
    }

    /**
     * This method prints the Grey Scale Image on the Printer.
     */
    public boolean printBitmap(Bitmap bitmap, int threshold) {
        PrinterLog.logCaller();
        bitmap = BitmapProcessor.toMonochrome(BitmapProcessor.toGrayscale(bitmap));
        PrinterLog.logCallerMessage("Width : "+this.printWidth);
        Bitmap scaled = BitmapProcessor.alignToWidth(bitmap, this.printWidth, threshold, false);
        int width = scaled.getWidth();
        int height = scaled.getHeight();
        byte[] b = toPixelBytes(scaled);
        PrinterLog.logCallerMessage("After compress");
        PrinterLog.logCallerMessage("b1 length : " + b.length);
        PrinterLog.logCallerMessage("b1 w : " + width);
        PrinterLog.logCallerMessage("b1 h : " + height);
        return sendRasterImage(width, height, b);
    }

    /**
     * This method gives bytes readable by the printer.
     */
    private static byte[] toPixelBytes(Bitmap data) {
        final int[] temp = new int[data.getWidth() * data.getHeight()];
        final byte[] b = new byte[data.getWidth() * data.getHeight()];
        // One int per pixel in row-major order; BitmapBitPacker.pack writes one 0/1 byte per pixel
        // into b.
        data.getPixels(temp, 0, data.getWidth(), 0 , 0, data.getWidth(), data.getHeight());
        BitmapBitPacker.pack(temp, data.getWidth(), data.getHeight(), b);
        return b;
    }

    /**
     * This method is used to transmit Bands of Raster BMP Data to the printer.
     */
    private boolean sendBandedImage(int w, int h, byte[] sb) {
        // Each band covers up to 128 rows, so a 384-wide image gives bands of 49152 pixels.
        int  bandedLen = w * 128;
        if(printerState != 1) {
            notifyError("Not connected to any USB printer");
            return false;
        } else {
            int i = sb.length;
            while (i > 0) {
                int l = Math.min(bandedLen, i);
                // Every band but the last holds full rows; a height that is not a multiple of 128
                // leaves a shorter final band.
                byte[] aChunk = Arrays.copyOfRange(sb, sb.length - i, sb.length - i + l);
                i -= l;
                if(l > 0) {
                    // The header goes after each band's data, so it lies between bands and also
                    // trails the last one.
                    for (byte a : buildGraphicsCommand(aChunk, w, l / w)) {
                        buffer.add(a);
                    }
                    for (byte a : printGraphicsCommand) {
                        buffer.add(a);
                    }
                }
            }
            // The band bytes go out as one write, and buffer is cleared afterwards.
            flushBuffer();
            buffer.clear();
            if (printerState != 1) return false;
            notifyInfo("Print Completed");
            return true;
        }
    }

    /**
     * This method sends the whole image in Raster Format to the printer.
     */
    private boolean sendRasterImage(int w, int h, byte[] sb) {
        PrinterLog.logCaller();
        PrinterLog.logCallerMessage("w  " + w);
        PrinterLog.logCallerMessage("h  " + h);
        if(printerState != 1) {
            notifyError("Not connected to any USB printer");
            return false;
        } else {
            byte[] imageCommand = buildRasterCommand(sb, w, 0);
            // The reset, the image and one line feed go out together in a single write.
            for (byte a : initCommand) {
                buffer.add(a);
            }
            for (byte a : imageCommand) {
                buffer.add(a);
            }
            for (byte aLineFeedCommand : lineFeedCommand) {
                buffer.add(aLineFeedCommand);
            }
            flushBuffer();
            buffer.clear();
            if (printerState != 1) return false;
            notifyInfo("Print Completed");
            return true;
        }
    }

    /**
     * This method sends the entire buffer data in a single transaction to the printer.
     * For a Large image, this print as multiple adjacent slices.
     */
    private void flushBuffer() {
        byte[] b = new byte[buffer.size()];
        for (int i = 0 ; i < buffer.size(); i++)
            b[i] = buffer.get(i);
        sendToPrinter(b);
    }

    /**
     * This method converts from the Bitmap data outflow format to the GS (Graphics Command) Format.
     */
    private static byte[] buildGraphicsCommand(byte[] aChunk, int w, int h) {
        // The length counts data bytes plus 10 parameter bytes; 6144 pixels give 768 + 10 = 778,
        // so pL=10 and pH=3.
        int pL = aChunk.length / 8 + 10, pH = pL / 256;
        pL = pL % 256;
        int dL = w % 256, dH = w / 256;
        int dK = h % 256, dJ = h / 256;
        int a = 0;
        // Fifteen header bytes come before the packed data.
        byte[] dr = new byte[aChunk.length / 8 + 15];
        dr[a++] = 0x1d; dr[a++] = 0x28; dr[a++] = 0x4c; dr[a++] = (byte)pL; dr[a++] = (byte)pH;
        dr[a++] = 0x30; dr[a++] = 0x70; dr[a++] = 0x30; dr[a++] = 0x01; dr[a++] = 0x01;
        dr[a++] = 0x31; dr[a++] = (byte)dL; dr[a++] = (byte)dH; dr[a++] = (byte)dK; dr[a++] = (byte)dJ;
        for (int d = a; d < dr.length; d++) {
            // a starts at 15, so a - 15 is the pixel offset of the first of the eight pixels
            // packed into this byte.
            dr[d] =  (byte) (weight128[aChunk[a - 15]] + weight64[aChunk[a - 14]] +
                    weight32[aChunk[a - 13]] + weight16[aChunk[a - 12]] + weight8[aChunk[a - 11]] +
                    weight4[aChunk[a - 10]] + weight2[aChunk[a - 9]] + aChunk[a - 8]);
            a += 8;
            // packs 8 one-bit pixels into one byte, first pixel in the high bit
        }
        return  dr;
    }

    /**
     * This method converts from the Bitmap data outflow format to the DL (DownLoadAndPrint Raster Graphics Format) Format.
     */
    private static byte[] buildRasterCommand(byte[] data, int width, int mode) {
        // The width must be a multiple of 8, or the width byte and the packing will not match.
        int height = data.length / width;
        byte[] rDat = new byte[data.length / 8 + 8];
        int pos = 0, p = 0;
        rDat[p++] = 0x1D; rDat[p++] = 0x76; rDat[p++] = 0x30; rDat[p++] = (byte)(mode&0x1); // m;
        // The width is given in bytes, so 384 dots become 48, sent as the pair 48, 0.
        rDat[p++] = (byte)((width/8) % 256); // width - Lower byte
        rDat[p++] = (byte)((width/8) / 256); // width - High byte
        rDat[p++] = (byte)(height % 256); // height - Lower byte
        rDat[p++] = (byte)(height / 256); // height - High byte
        for (int i = p; i < rDat.length; i++) {
            rDat[i] = (byte) (weight128[data[pos]] + weight64[data[pos + 1]] + weight32[data[pos + 2]] +
                    weight16[data[pos + 3]] + weight8[data[pos + 4]] + weight4[data[pos + 5]] +
                    weight2[data[pos + 6]] + data[pos + 7]);
            pos += 8;
            // packs 8 one-bit pixels into one byte, first pixel in the high bit
        }
        return rDat;
    }

    /**
     * This method is used to process and send Bands Data of the Bitmap to the printer (Column Format)
     */
    private boolean sendColumnImage(int w, int h, byte[] sb) {
        if (printerState != 1) {
            notifyError("Not connected to any USB printer");
            return false;
        } else {
            buffer.clear();
            for (byte a : initCommand) {
                buffer.add(a);
            }
            // Each column band holds up to 255 rows, because the row count is sent in a single
            // byte.
            int  bandedLen = w * 255;
            int i = sb.length;
            while (i > 0) {
                int l = Math.min(bandedLen, i);
                byte[] aChunk = Arrays.copyOfRange(sb, sb.length - i, sb.length - i + l);
                i -= l;
                if(l > 0) {
                    for (byte a : buildColumnCommand(aChunk, w, l / w)) {
                        buffer.add(a);
                    }
                }
            }
            flushBuffer();
            buffer.clear();
            if (printerState != 1) return false;
            notifyInfo("Print Completed");
            return true;
        }
    }

    /**
     * This method converts from the Bitmap data outflow format to the Column Format.
     */
    private static byte[] buildColumnCommand(byte[] data, int width, int height) {
        // Five header bytes, then the packed data, then the four-byte ESC X 2 trailer.
        byte[] c = new byte[(data.length / 8) + 9];
        PrinterLog.logCallerMessage("src L  : " + data.length + " ;;; " + data.length/8 );
        PrinterLog.logCallerMessage("Data   : " + c.length);
        PrinterLog.logCallerMessage("width  : " + width);
        PrinterLog.logCallerMessage("width/8  : " + width/8 );
        // The byte cast wraps when width/8 is over 127, so 832 dots give 104 but larger widths
        // turn negative.
        byte wL = (byte) (width/8);
        PrinterLog.logCallerMessage("width/8  : " + wL);
        PrinterLog.logCallerMessage("Height : " + height);
        byte wh = (byte)height;
        int pos = 0, p=0;
        c[p++] = 0x1B; c[p++] = 0x58; c[p++] = 0x34;
        c[p++] = wL;
        c[p++] = wh;
        // The loop stops four bytes short so the trailer fits after the data.
        for (int i = p; i < c.length-4; i++) {
            c[i] = (byte) (weight128[data[pos]] + weight64[data[pos + 1]] + weight32[data[pos + 2]] +
                    weight16[data[pos + 3]] + weight8[data[pos + 4]] + weight4[data[pos + 5]] +
                    weight2[data[pos + 6]] + data[pos + 7]);
            pos += 8;
            // p follows i so that the trailer begins right after the last data byte.
            p++;
            // packs 8 one-bit pixels into one byte, first pixel in the high bit
        }
        c[p++] = 0x1B; c[p++] = 0x58; c[p++] = 0x32;
        c[p++] = wh;
        return c;
    }

}
