/*
 * An AffineTransform with no members of its own; a new one is the identity.
 */
package com.selnotia.format;

import java.awt.geom.AffineTransform;

/**
 * The transform from the coordinates of a sheet's drawing to those of the surface it is shown on.
 */
public class Matrix extends AffineTransform
{
	public Matrix()
	{
	}
}
