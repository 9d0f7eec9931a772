/*
 * Holds a rectangle by its four edges as long values, with the right and bottom edges outside it.
 * It is empty when either extent is zero or negative, and intersects needs a real overlap. It can
 * grow to cover other rectangles and is copied through the MutableConst copy methods.
 */
package com.selnotia.font;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;

public class Bounds extends MutableConst
{

	public long left;
			
	public long top;
			
	public long right;
	
	public long bottom;
	
	public Bounds()
	{
	}
	
	public Bounds(long l, long t, long r, long b) {
		left = l;
		top = t;
		right = r;
		bottom = b;
	}
	
	public Bounds(Region r) {
		super();
		setFromRegion(r);
	}
	
	@Override
	public Mutable newInstance(CopyContext copyinfo)
	{
		return new Bounds();
	}
	
	public boolean contains(Bounds b)
	{
		return b.left >= left && b.right <= right
				&& b.top >= top && b.bottom <= bottom;
	}
	
	@Override
	public void copy(Const const1, CopyContext copyinfo)
	{
		Bounds bounds = (Bounds)const1;
		assign(bounds);
	}
	
	public void assign(Bounds b) {
		left = b.left;
		top = b.top;
		right = b.right;
		bottom = b.bottom;
	}
	
	public long getHeight()
	{
		return bottom - top;
	}
	
	public long getWidth()
	{
		return right - left;
	}
	
	@Override
	public boolean isEmpty()
	{
		return left >= right || top >= bottom;
	}

	public void set(long l, long t, long r, long b) {
		left = l;
		top = t;
		right = r;
		bottom = b;
	}
	
	public void setFromRegion(Region r) {
		left = r.left;
		top = r.top;
		// The region's width and height become the right and bottom edges: left 10 and width 5
		// give right 15.
		right = r.left + r.width;
		bottom = r.top + r.height;
	}
	
	@Override
	public String toString()
	{
		return super.toString();
	}
	
	public void union(Bounds b) {
		expandTo(b.left, b.top, b.right, b.bottom);
	}
	
	public void expandTo(long l, long t, long r, long b) {
		// Edges only move outward: (0,0,10,10) expanded by (5,-3,20,4) becomes (0,-3,20,10).
		if (l < left)
			left = l;
		if (r > right)
			right = r;
		if (t < top)
			top = t;
		if (b > bottom)
			bottom = b;
	}
	
	public long getArea() {
		return getHeight() * getWidth();
	}
	
	public boolean intersects(Bounds b) {
		// Touching edges do not count: (0,0,10,10) and (10,0,20,10) do not intersect.
		return (b.left < right) && (b.top < bottom) && (b.right > left) && (b.bottom > top);
	}
}
