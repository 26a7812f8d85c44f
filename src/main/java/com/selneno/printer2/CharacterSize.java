/*
 * Four character size choices: normal, double width, double height, or both.
 */
package com.selneno.printer2;

public enum CharacterSize
{
	NORMAL,
	DOUBLE_WIDTH,
	DOUBLE_HEIGHT,
	DOUBLE_WIDTH_HEIGHT,
}
