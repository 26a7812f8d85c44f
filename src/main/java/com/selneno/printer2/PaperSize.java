/*
 * Three paper widths; toScale maps them to 1, 2 and 3 through an explicit switch, so reordering
 * the constants keeps each value.
 */
package com.selneno.printer2;

public enum PaperSize
{
	PRINTER_SIZE_58MM,
	PRINTER_SIZE_72MM,
	PRINTER_SIZE_104MM,
	;


	public static int toScale(PaperSize paperSize)
	{
		int scale;

		switch (paperSize)
		{
			case PRINTER_SIZE_58MM :
				scale = 1;
				break;
			case PRINTER_SIZE_72MM :
				scale = 2;
				break;
			case PRINTER_SIZE_104MM :
				scale = 3;
				break;
			default:
				scale = 0;
				break;
		}

		return scale;
	}
}
