/*
 * Three darkness levels, from faded through normal to strong.
 */
package com.selneno.printer2;

public enum PrintDarkness
{
	FADE,
	NORMAL,
	STRONG
}
