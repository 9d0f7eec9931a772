/*
 * Gives a GraphicsContext a surface without a window. The public constructor makes a one-pixel
 * ARGB image, and the private one draws through that image's Graphics2D. The image is kept, so
 * getImage returns the surface that was drawn on.
 */
package com.selnotia.control;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import com.selnotia.graphics.GraphicsContext;

/**
 * Graphics that draw into an image of their own, for measuring text and laying out a view when
 * it has no window to draw in.
 */
public class OffscreenGraphics extends GraphicsContext
{
    private final BufferedImage image;

    public OffscreenGraphics(com.selnotia.util.Workbook environment)
    {
        this(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
    }

    private OffscreenGraphics(BufferedImage image)
    {
        super((Graphics2D) image.getGraphics(), 96, 96);
        this.image = image;
    }

    public BufferedImage getImage()
    {
        return image;
    }
}
