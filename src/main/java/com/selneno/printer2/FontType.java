/*
 * Two font choices, A and B, as plain constants.
 */
package com.selneno.printer2;

public enum FontType
{
	FONT_A,
	FONT_B
}
