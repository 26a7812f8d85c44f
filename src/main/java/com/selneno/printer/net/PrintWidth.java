/*
 * Paper widths that NetworkPrinter.setPrintWidth turns into dots at 8 per mm: 384, 576 or 832.
 */
package com.selneno.printer.net;

public enum PrintWidth {
    PRINT_WIDTH_48MM, PRINT_WIDTH_72MM, PRINT_WIDTH_104MM;
}
