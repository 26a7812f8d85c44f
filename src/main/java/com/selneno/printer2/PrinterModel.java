/*
 * Six printer families. toCode fixes each code in the switch, from TVS_E_PRINTER 1 to
 * COINEL_PRINTER 6, so reordering the constants keeps the codes; no constant reaches the 0
 * default.
 */
package com.selneno.printer2;

public enum PrinterModel
{
	TVS_E_PRINTER,
	EPSON_PRINTER,
	STAR_PRINTER,
	NGX_PRINTER,
	GENERIC_PRINTER,
	COINEL_PRINTER,
	;


	public static int toCode(PrinterModel model)
	{
		int code;

		switch (model)
		{
			case TVS_E_PRINTER:
				code = 1;
				break;
			case EPSON_PRINTER:
				code = 2;
				break;
			case STAR_PRINTER:
				code = 3;
				break;
			case NGX_PRINTER:
				code = 4;
				break;
			case GENERIC_PRINTER:
				code = 5;
				break;
			case COINEL_PRINTER:
				code = 6;
				break;
			default:
				code = 0;
				break;
		}

		return code;
	}
}
