/*
 * Decodes the pictures of picture shapes with ImageIO and draws them scaled to their bounds,
 * followed by an outline. bind() decodes early, and draw() reuses the cached image. The cache is
 * keyed weakly by the picture item, so a decoded image is held only while its item is still
 * referenced.
 */
package com.selnotia.render;

import com.selnotia.format.ShapeStyle;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

/**
 * Paints the pictures of a sheet's drawing: the image of a picture shape, decoded once from the
 * picture data of its store, scaled into its bounds.
 */
public class ImageRenderer extends CellPainter {

    /** the images decoded, by the picture they were decoded from */
    private final Map<ShapeItem, BufferedImage> images = new WeakHashMap<ShapeItem, BufferedImage>();

    public ImageRenderer(SheetView sheet) {
        super(sheet);
    }

    /** decodes the picture of the view, if not yet decoded */
    @Override
    public void bind(CellView view) {
        super.bind(view);
        // The result is discarded; this call only fills the cache before the first draw.
        imageOf(view);
    }

    private BufferedImage imageOf(CellView view) {
        if (!(view.getCell() instanceof PictureShape))
            return null;
        ShapeItem item = ((PictureShape) view.getCell()).getImage();
        if (item == null || item.getData() == null)
            return null;
        // containsKey() is used rather than a null test, so a picture that failed to decode is
        // cached as null and not decoded again.
        if (images.containsKey(item))
            return images.get(item);
        BufferedImage image;
        try {
            // ImageIO.read returns null for data it has no reader for; that null is cached like a
            // failed decode.
            image = ImageIO.read(new ByteArrayInputStream(item.getData()));
        } catch (IOException e) {
            image = null;
        }
        images.put(item, image);
        return image;
    }

    @Override
    protected void draw(CanvasContext dc, Graphics2D g, CellView view) {
        ShapeStyle b = view.getBounds();
        BufferedImage image = imageOf(view);
        if (image != null)
            g.drawImage(image, b.left, b.top, b.width(), b.height(), null);
        // The outline is drawn even when there is no image, with kind 0 and false as the last
        // argument.
        paintOutline(g, view, outlineOf(0, b), false);
    }
}
