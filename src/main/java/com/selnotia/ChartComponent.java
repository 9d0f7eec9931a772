/*
 * Paints a chart through a DataSource built around the chart host. create fixes the component
 * size, and paint renders the chart at that size with antialiasing on. write reuses paint on an
 * offscreen image, optionally cut to a region, then encodes it with the first ImageIO writer for
 * the format. The resolution goes in through the standard metadata tree.
 */
package com.selnotia;

import com.selnotia.chart.ChartHost;
import com.selnotia.chart.DataSource;
import com.selnotia.render.CanvasContext;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * A chart as a component: painted at the component's size, and written as an image file (PNG,
 * JPEG, BMP, GIF) of that size with the resolution it is to be shown at.
 */
public class ChartComponent extends Component {

    private final transient DataSource source;

    private ChartComponent(ChartHost chart)
    {
        source = new DataSource(chart, null);
    }

    /** A component showing <code>chart</code>, <code>width</code> by <code>height</code> pixels. */
    public static ChartComponent create(ChartHost chart, int width, int height)
    {
        ChartComponent component = new ChartComponent(chart);
        // Sizes below 1 are raised to 1 so paint and write never work on an empty area;
        // create(chart, 0, 300) gives a 1 by 300 component.
        component.setSize(Math.max(1, width), Math.max(1, height));
        return component;
    }

    public ChartHost getChart()
    {
        // getChart reads the host back from the DataSource built in the constructor.
        return source.getChart();
    }

    @Override
    public void paint(Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The chart is laid out at the component's current size, so resizing the component
        // rescales the drawing.
        source.render(new CanvasContext(g2), getWidth(), getHeight());
    }

    /**
     * Writes the chart as an image file of format <code>format</code> ("png", "jpg", ...), of the
     * component's size or of the part <code>region</code> (x, y, width, height) of it, marked
     * with the resolution <code>dpiX</code> by <code>dpiY</code> where the format keeps one.
     */
    public void write(String format, int[] region, OutputStream out, int dpiX, int dpiY) throws IOException
    {
        // With a region, region[0..3] are x, y, width and height in component pixels; without one
        // the whole component is drawn from its origin.
        int x = region == null ? 0 : region[0];
        int y = region == null ? 0 : region[1];
        int w = region == null ? getWidth() : region[2];
        int h = region == null ? getHeight() : region[3];
        // Only PNG and GIF get an ARGB image; every other format gets plain RGB.
        boolean alpha = "png".equalsIgnoreCase(format) || "gif".equalsIgnoreCase(format);
        BufferedImage image = new BufferedImage(Math.max(1, w), Math.max(1, h),
                alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            // The white fill runs before painting, so areas the chart leaves unpainted come out
            // white, not clear, even in PNG.
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            // Shifting by minus the region's corner puts that corner at the image origin: region
            // {50, 20, 100, 80} draws component pixels 50 to 149 across and 20 to 99 down into a
            // 100 by 80 image.
            g.translate(-x, -y);
            paint(g);
        }
        finally {
            g.dispose();
        }
        // Only the first writer registered for the name is used; when there is none, an
        // IOException is thrown before anything reaches out.
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(format);
        if (!writers.hasNext())
            throw new IOException("No writer for " + format);
        ImageWriter writer = writers.next();
        ImageOutputStream stream = ImageIO.createImageOutputStream(out);
        try {
            writer.setOutput(stream);
            IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
            // The metadata is built from the finished image's type so the writer accepts it, and
            // the resolution is merged in before the write.
            setResolution(metadata, dpiX, dpiY);
            writer.write(new IIOImage(image, null, metadata));
        }
        finally {
            // Both the writer and the image stream are released even when writing fails.
            writer.dispose();
            stream.close();
        }
    }

    /** Puts the resolution into the standard metadata of the image, where the format takes it. */
    private static void setResolution(IIOMetadata metadata, int dpiX, int dpiY)
    {
        // Nothing is set when there is no metadata, when it is read-only, when it lacks the
        // standard tree, or when either resolution is zero or below.
        if (metadata == null || metadata.isReadOnly() || !metadata.isStandardMetadataFormatSupported() || dpiX <= 0 || dpiY <= 0)
            return;
        IIOMetadataNode horizontal = new IIOMetadataNode("HorizontalPixelSize");
        // The standard tree takes millimetres per pixel, so 96 dpi becomes 25.4 / 96, about
        // 0.2646.
        horizontal.setAttribute("value", Double.toString(25.4 / dpiX));
        IIOMetadataNode vertical = new IIOMetadataNode("VerticalPixelSize");
        vertical.setAttribute("value", Double.toString(25.4 / dpiY));
        IIOMetadataNode dimension = new IIOMetadataNode("Dimension");
        dimension.appendChild(horizontal);
        dimension.appendChild(vertical);
        IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
        root.appendChild(dimension);
        try {
            metadata.mergeTree("javax_imageio_1.0", root);
        }
        catch (IIOInvalidTreeException e) {
            // a format without a resolution field keeps its default
        }
    }
}
