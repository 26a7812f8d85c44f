/*
 * Six print widths that pair 48, 72 or 104 mm with 203 or 180 dpi.
 */
package com.selneno.printer2;

public enum UsbPrintWidth
{
	PRINT_WIDTH_48MM_203DPI,
	PRINT_WIDTH_72MM_203DPI,
	PRINT_WIDTH_104MM_203DPI,
	PRINT_WIDTH_48MM_180DPI,
	PRINT_WIDTH_72MM_180DPI,
	PRINT_WIDTH_104MM_180DPI,
}
