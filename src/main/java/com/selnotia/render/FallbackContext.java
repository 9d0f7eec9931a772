/*
 * Provides a draw target backed by its own 1 by 1 ARGB image, so that shapes can be measured when
 * the painter supplies none.
 */
package com.selnotia.render;

import com.selnotia.paint.Graphics2;

import java.awt.image.BufferedImage;

/**
 * A draw target used to measure drawing objects when the painter of a sheet gives none: it draws
 * into a small image of its own, with the fonts and metrics of an image surface.
 */
public class FallbackContext extends CanvasContext {

    public FallbackContext(Graphics2 device) {
        super();
        // Without a device, the locking context passed on is null.
        attach(null, new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics(), device, true,
                device != null ? device.getLockingContext() : null);
    }
}
