/*
 * Lists six colour modifiers, each a key of ColorInfo's modifier map.
 */
package com.selnotia.font;

/** The changes a DrawingML colour element may make to its colour, each with a value in 1/1000 of a percent. */
public enum ColorModifier
{
	alpha, lumMod, lumOff, tint, shade, satMod
}
