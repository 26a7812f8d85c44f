/*
 * Two print resolutions; toFactor maps DPI_180 to 1 and DPI_203 to 2.
 */
package com.selneno.printer2;

public enum Dpi
{
	DPI_180,
	DPI_203,
	;


	public static int toFactor(Dpi dpi)
	{
		int factor;

		switch (dpi)
		{
			case DPI_180 :
				factor = 1;
				break;
			case DPI_203 :
				factor = 2;
				break;
			default:
				factor = 0;
				break;
		}

		return factor;
	}
}
