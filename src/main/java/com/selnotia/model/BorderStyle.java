package com.selnotia.model;

/**
 * The borders of a cell format: a line style (0 for none) and a color for each edge and for the
 * diagonals, and which diagonals are drawn.
 */
public class BorderStyle
{
	public int leftStyle, rightStyle, topStyle, bottomStyle, diagonalStyle;
	public ColorRef leftColor, rightColor, topColor, bottomColor, diagonalColor;
	public boolean diagonalDown, diagonalUp;
	/** inner borders between the cells of a range (table styles) */
	public int horizontalStyle, verticalStyle;
	public ColorRef horizontalColor, verticalColor;

	public BorderStyle()
	{
		ColorRef auto = new ColorRef(ColorRef.AUTO_FOREGROUND);
		leftColor = rightColor = topColor = bottomColor = diagonalColor = auto;
		horizontalColor = verticalColor = auto;
	}

	public BorderStyle(BorderStyle other)
	{
		set(other);
	}

	public final void set(BorderStyle other)
	{
		leftStyle = other.leftStyle;
		rightStyle = other.rightStyle;
		topStyle = other.topStyle;
		bottomStyle = other.bottomStyle;
		diagonalStyle = other.diagonalStyle;
		leftColor = other.leftColor;
		rightColor = other.rightColor;
		topColor = other.topColor;
		bottomColor = other.bottomColor;
		diagonalColor = other.diagonalColor;
		diagonalDown = other.diagonalDown;
		diagonalUp = other.diagonalUp;
		horizontalStyle = other.horizontalStyle;
		verticalStyle = other.verticalStyle;
		horizontalColor = other.horizontalColor;
		verticalColor = other.verticalColor;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof BorderStyle))
			return false;
		BorderStyle b = (BorderStyle) o;
		return leftStyle == b.leftStyle && rightStyle == b.rightStyle && topStyle == b.topStyle
				&& bottomStyle == b.bottomStyle && diagonalStyle == b.diagonalStyle && leftColor.equals(b.leftColor)
				&& rightColor.equals(b.rightColor) && topColor.equals(b.topColor) && bottomColor.equals(b.bottomColor)
				&& diagonalColor.equals(b.diagonalColor) && diagonalDown == b.diagonalDown && diagonalUp == b.diagonalUp;
	}

	@Override
	public int hashCode()
	{
		return ((leftStyle * 31 + rightStyle) * 31 + topStyle) * 31 + bottomStyle;
	}
}
