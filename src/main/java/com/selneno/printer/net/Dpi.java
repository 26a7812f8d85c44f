/*
 * Lists the two resolution choices, DPI_180 and DPI_203.
 */
package com.selneno.printer.net;

public enum Dpi {
    DPI_180, DPI_203;
}
