package com.selnotia.model;

/**
 * One axis of a chart with its line, gridlines, labels, scale, fill and the place where the other
 * axis crosses it (crossMode 0 automatic, 3 at the maximum, 4 at a set value).
 */
public class AxisLayer {
    public final LineSpec lineStyle = new LineSpec();
    public final GridLine majorGrid = new GridLine();
    public final GridLine minorGrid = new GridLine();
    public final FillSpec fillStyle = new FillSpec();
    public boolean autoCross = true;
    public int crossMode;
    public boolean visible = true;
    private final AxisLabels labels = new AxisLabels();
    private final AxisScale scale = new AxisScale();

    public AxisLabels getLabels() {
        return labels;
    }

    public AxisScale getScale() {
        return scale;
    }

    void set(AxisLayer other) {
        lineStyle.set(other.lineStyle);
        majorGrid.line.set(other.majorGrid.line);
        minorGrid.line.set(other.minorGrid.line);
        fillStyle.set(other.fillStyle);
        autoCross = other.autoCross;
        crossMode = other.crossMode;
        visible = other.visible;
        labels.visible = other.labels.visible;
        labels.rotation = other.labels.rotation;
        scale.reversed = other.scale.reversed;
        scale.autoMin = other.scale.autoMin;
        scale.autoMax = other.scale.autoMax;
        scale.min = other.scale.min;
        scale.max = other.scale.max;
        scale.logScale = other.scale.logScale;
    }
}
