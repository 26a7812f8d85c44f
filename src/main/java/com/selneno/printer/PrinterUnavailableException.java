package com.selneno.printer;

/**
 * Thrown when the device has no Bluetooth.
 */
public class PrinterUnavailableException extends Exception
{
    public PrinterUnavailableException()
    {
        super("Bluetooth is not supported on this device");
    }
}
