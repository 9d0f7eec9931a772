/*
 * A SheetModel for the own format of a single chart entry. duplicate gives a fresh model of the
 * same host and kind, and accept hands the model to a ModelVisitor.
 */
package com.selnotia.chart;

/**
 * The own format of one entry of a chart group, made from the group's format when the entry is
 * first given one.
 */
public class ShapeModel extends SheetModel {

    public ShapeModel(ChartHost host, short kind)
    {
        super(host, kind);
    }

    @Override
    public com.selnotia.util.Mutable duplicate(com.selnotia.util.CopyContext copyinfo)
    {
        // Only host and kind carry over to the new model. The CopyContext is not used.
        return new ShapeModel(host, getKind());
    }

    /** Hands the format to <code>visitor</code>. */
    public void accept(com.selnotia.util.ModelVisitor visitor)
    {
        visitor.visit(this);
    }
}
