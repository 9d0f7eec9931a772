/*
 * Wraps one private AffineTransform that is changed in place and never replaced; the methods
 * compose it, copy it, and apply it to the points and extents of a PaintGroup.
 */
package com.selnotia.format;

import java.awt.geom.AffineTransform;

/**
 * The transform that a draw target applies to what is drawn on it: translation, rotation and
 * scaling, in the target's coordinates.
 */
public class Paint
{
	private final AffineTransform transform = new AffineTransform();

	public Paint()
	{
	}

	/** A new paint with the same transform. */
	public Paint copy()
	{
		Paint p = new Paint();
		p.copyFrom(this);
		return p;
	}

	public void copyFrom(Paint other)
	{
		// Copies the values, so later changes to either paint do not affect the other.
		transform.setTransform(other.transform);
	}

	/** Takes the transform of <code>other</code>. */
	public void set(Paint other)
	{
		copyFrom(other);
	}

	/** Follows this paint's transform by <code>other</code>, in the coordinates it maps into. */
	public void concatenate(Paint other)
	{
		// Points now pass through the old transform first, then through other.
		transform.preConcatenate(other.transform);
	}

	/** Applies <code>other</code> after this paint's transform, in this paint's coordinates. */
	public void setTransform(Paint other)
	{
		// Nothing is replaced here: points now pass through other first, then through the old
		// transform.
		transform.concatenate(other.transform);
	}

	public void translate(int dx, int dy)
	{
		transform.translate(dx, dy);
	}

	public void rotate(double theta)
	{
		transform.rotate(theta);
	}

	public void rotate(double theta, int x, int y)
	{
		transform.rotate(theta, x, y);
	}

	public void scale(double sx, double sy)
	{
		transform.scale(sx, sy);
	}

	public void reset()
	{
		transform.setToIdentity();
	}

	public boolean isIdentity()
	{
		return transform.isIdentity();
	}

	/** Moves the point through this transform, in place. */
	public void transform(PaintGroup p)
	{
		double[] pt = {p.x, p.y};
		transform.transform(pt, 0, pt, 0, 1);
		// Coordinates round to the nearest int: with translate(5, 5), point (1, 1) moves to (6,
		// 6), and 1.5 rounds to 2.
		p.x = (int) Math.round(pt[0]);
		p.y = (int) Math.round(pt[1]);
	}

	/** Turns the extent of the group (width, height), as a distance, through this transform into its move (dx, dy). */
	public void deltaTransform(PaintGroup g)
	{
		double[] v = {g.width, g.height};
		// Translation is ignored, and width and height stay unchanged: after scale(2, 3), a 10 by
		// 5 group gets dx 20 and dy 15.
		transform.deltaTransform(v, 0, v, 0, 1);
		g.dx = (int) Math.round(v[0]);
		g.dy = (int) Math.round(v[1]);
	}

	/** The transform as an AWT transform (a copy). */
	public AffineTransform toAffineTransform()
	{
		return new AffineTransform(transform);
	}
}
