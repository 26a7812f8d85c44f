package com.selneno.printer.api;

/**
 * Listener for the events that occur when using a printer.
 */
@SuppressWarnings("EmptyMethod")
public interface PrinterListener {

}
