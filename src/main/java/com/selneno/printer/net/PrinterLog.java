package com.selneno.printer.net;

import android.util.Log;

/**
 * This class provides the logging functionality to the other classes of the library
 * This class defines the convenience methods for the logger and not for the logging format. The
 * format can be changed in here.
 */

public class PrinterLog {
    @SuppressWarnings("WeakerAccess")
    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static boolean debugEnabled = false;

    /**
     * Writes each byte as two upper-case hex digits and a space, so {0x1B, 0x40} gives "1B 40 ".
     */
    public static String toHexString(byte[] value) {
        char[] hexChars = new char[value.length * 3];
        for (int i = 0; i < value.length; i++) {
            // The mask stops negative bytes from sign-extending past index 15.
            int v = value[i] & 0xFF;
            hexChars[i * 3] = HEX_DIGITS[v >>> 4];
            hexChars[i * 3 + 1] = HEX_DIGITS[v & 0x0F];
            hexChars[i * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }

    public static void logCaller(){
        if(debugEnabled) {
            final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            // Index 3 skips getStackTrace, this method and the logging method's own frame, leaving
            // the method that called the logger.
            Log.d(ste[3].getClassName(), ste[3].getMethodName());
        }
    }

    public static void logCallerMessage(String s){
        if(debugEnabled) {
            final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            Log.d(ste[3].getClassName(), ste[3].getMethodName() + " --- " + s);
        }
    }

    public static void logError(Throwable error) {
        logError("", error);
    }

    /**
     * Errors are logged whether debugging is on or not.
     */
    public static void logError(String message, Throwable error) {
        Log.e("PrinterLog", message, error);
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setDebugEnabled(boolean debugEnabled) {
        PrinterLog.debugEnabled = debugEnabled;
    }
}
