/*
 * Positions and paints the chart title. layout picks the text, sets the title font and measures
 * the widest line and the line count. Unless the title is placed manually, it then centres a box
 * of that size at the top of the chart area. paint draws the frame and the wrapped text inside
 * that box, shrunk by one small metric on each side. show and hide only gate paint, not layout.
 */
package com.selnotia.chart;

import com.selnotia.format.DrawTarget;
import com.selnotia.graphics.Rect;
import com.selnotia.util.CharBuffer;

/**
 * Lays out and paints the title of a chart: its text centred above the plot, in the title's
 * font, with the title's frame around it.
 */
public class BorderRenderer extends ShapePainter {
    /** the room kept above and below the title */
    public int margin;
    private boolean shown = true;

    public BorderRenderer(ChartPainter host) {
        super(host);
        // Registers this renderer as the owner of the chart settings it reads the title from.
        host.getHost().getSettings().setOwner(this);
    }

    @Override
    protected SheetModel getModel() {
        return host.getHost().getSettings();
    }

    @Override
    protected ModelBase getStyleModel() {
        return title();
    }

    @Override
    protected RenderOptions getOptions() {
        return title().options;
    }

    private ChartTitle title() {
        return host.getHost().getSettings().getTitle();
    }

    /** The text shown: the title's own, or for an automatic title the name of the only series, else "Chart Title". */
    String getText() {
        String text = title().getText();
        if (text != null && text.length() > 0) {
            return text;
        }
        ChartHost chart = host.getHost();
        // A single series gives an automatic title its name only when a reader is there to read
        // it.
        if (chart.getConfig().getSeriesCount() == 1 && chart.getReader() != null) {
            return chart.getReader().readName(chart.getConfig().getSeries(0).getIndex());
        }
        return "Chart Title";
    }

    @Override
    public boolean isPaintable() {
        ChartSettings settings = host.getHost().getSettings();
        // Read as (enabled and not overlay) or title visible, so a visible title is paintable even
        // when the settings are disabled.
        return settings.isEnabled() && !settings.overlay || title().isVisible();
    }

    /** Measures the title and places it at the top of the chart, centred, no wider than the chart. */
    public void layout(DrawTarget target) {
        Rect area = host.getArea();
        margin = host.metricY144;
        String text = getText();
        applyFont(target);
        // Each line is clipped to the area width before the widest is taken, and the padded width
        // is capped again, so w never exceeds area.width.
        int w = Math.min(measure(target, text, area.width) + 2 * host.metricX72, area.width);
        int h = lines(target, text, area.width) * target.getFontHeight() + 2 * host.metricY72;
        // A manually placed title keeps its stored position; the size just measured is not
        // applied.
        if (getOptions().isManual()) {
            updateLayout();
            return;
        }
        setBounds(area.left + (area.width - w) / 2, area.top + margin / 2, w, h);
    }

    private void applyFont(DrawTarget target) {
        ChartTitle title = title();
        // Bold at six fifths of the target's font scale, with integer division: 10 becomes 12.
        target.setFont(title.getFont() != null ? title.getFont() : host.getHost().getDefaultFont(), java.awt.Font.BOLD, target.getFontScale() * 6 / 5);
        target.setTextColor(title.getColor());
    }

    private static int measure(DrawTarget target, String text, int max) {
        int w = 0;
        for (String line : text.split("\\n")) {
            w = Math.max(w, Math.min(target.getTextWidth(line), max));
        }
        return w;
    }

    private static int lines(DrawTarget target, String text, int max) {
        return text.split("\\n").length;
    }

    public void show() {
        shown = true;
    }

    public void hide() {
        shown = false;
    }

    /** Paints the frame of the title and its text. */
    public void paint(DrawTarget target) {
        if (!shown || target == null || !isPaintable() || width <= 0) {
            return;
        }
        ChartTitle title = title();
        // The frame is skipped when the title has the default frame.
        if (!title.isDefaultFrame(true)) {
            drawBox(target, this);
        }
        applyFont(target);
        CharBuffer text = host.getTextBuffer();
        text.append(getText());
        Rect inner = host.copyRect(this);
        inner.grow(-host.metricX72, -host.metricY72);
        title.format.setWordWrap(true);
        target.drawText(text, inner, title.format);
        // Hands back the rectangle borrowed by copyRect; each copyRect here is paired with one
        // release.
        host.releaseRect();
    }
}
