/*
 * Three paper sizes; unlike PrintWidth, the smallest is 58MM rather than 48MM.
 */
package com.selneno.printer.net;

public enum PrinterSize {
    PRINTER_SIZE_58MM, PRINTER_SIZE_72MM, PRINTER_SIZE_104MM;
}
