/*
 * Base for single drawing shapes, built from an anchor, from stored content, or from a ShapeImpl
 * whose geometry, properties and text it takes over. ShapeImpl is a concrete variant that keeps an
 * index and has no renderer. ShapeDelegate wraps another Graphics2 and forwards calls to it. It
 * shifts bounds by the bound view's left and top, and between beginDraw and endDraw it swaps in a
 * paint that carries the view's transform, restoring the earlier paint afterward.
 */
package com.selnotia.render;

import com.selnotia.paint.Graphics2;
import com.selnotia.view.PaintEngine;
import com.selnotia.print.PrintHints;
import com.selnotia.paint.PrintRequest;
import com.selnotia.paint.PrintResult;
import com.selnotia.h.PrintSurface;
import com.selnotia.format.DrawTarget;
import com.selnotia.format.Paint;
import com.selnotia.format.ShapeStyle;
import com.selnotia.util.ContentSource;
import com.selnotia.util.CopyContext;
import com.selnotia.util.StringUtil;

import java.awt.print.PrinterJob;

/**
 * 代表绘图中的形状。 */
public abstract class ShapeObject extends CellModel {

    protected ShapeObject(ShapeObject copy, CopyContext copyinfo) {
        super(copy, copyinfo);
    }


    public ShapeObject(Workbook book, Anchor anchor, boolean textOnly) {
        super(book, book.getState().getDefaults(), book.getTable(), (short) 2, textOnly);
        setAnchor((Anchor) anchor.clone(null));
    }


    protected ShapeObject(Anchor anchor) {
        super(null, anchor, (short) 2);
    }


    public ShapeObject(Workbook book, int index, ShapeGroup group, ContentSource src) {

        super(book, index, group, (short) 2, false);
    }


    public ShapeObject(ShapeImpl shape) {
        // The new shape takes the source's book, id and parent group.
        super(shape.book, shape.getId(), shape.getParentGroup(), (short) 2, false);

        setLeft(shape.getLeft());
        setTop(shape.getTop());
        setWidth(shape.getWidth());
        setHeight(shape.getHeight());
        setExtent(shape.getExtent());
        props.copyFrom(shape.props);

        // Defaults are applied after props are copied, so the three values in applyDefaults
        // replace copied ones; applyShape runs after that.
        applyDefaults();
        applyShape(shape);

        String text = shape.getText();

        // Blank text is replaced with this object's label for the source's index.
        if (StringUtil.isBlank(text, true)) {
            text = label(shape.getIndex());
        }

        setText(text);
    }


    /** 设置默认的形状属性。 */
    public void applyDefaults() {
        putBool((short) 119, true);
        putBool((short) 125, true);
        putBool((short) 188, true);
    }


    @Override
    public boolean hasText() { return false; }

    /**
     * Because hasLine is false, LineFormat's readFrom, writeTo and syncWith skip the line part for
     * these shapes unless a subclass overrides it.
     */
    @Override
    public boolean hasLine() { return false; }


    public abstract PrintSurface createRenderer();


    public static final class ShapeImpl extends ShapeObject {

        private int index;


        @Override
        public PrintSurface createRenderer() {
            return null;
        }


        public ShapeImpl(Workbook book, int index, ShapeGroup group, ContentSource src)
                throws Exception {
            super(book, index, group, src);
        }


        public void setIndex(int index, ContentSource objectStore) {
            // Only the index is stored; the content source argument is not used.
            this.index = index;
        }


        public int getIndex() {
            return index;
        }


        @Override
        public String label(int index) {
            return "";
        }
    }



    public static class ShapeDelegate extends Graphics2 {

        Graphics2 delegate;
        CellView owner;
        /**
         * The paint that was in place before beginDraw; it is set only when the owner has a
         * transform.
         */
        Paint savedPaint = null;
        Paint headPaint = null;


        ShapeDelegate(Graphics2 delegate) {
            this.delegate = delegate;
        }


        /**
         * This setOrigin does nothing; bindView reaches the base version through super.
         */
        @Override
        public void setOrigin(PaintEngine renderer, PrintHints origin) {
        }


        void copyBounds(ShapeStyle props) {
            width = props.getWidth();
            height = props.getHeight();
        }


        public void bindView(CellView shape) {
            // bindView must run before drawing, because beginDraw and setBounds read owner.
            super.setOrigin(shape.getShape(), shape.getOverlay());
            owner = shape;
            copyBounds(shape.getBounds());
        }


        // Graphics2 methods

        @Override
        public boolean isBusy() {
            return delegate.isBusy();
        }


        @Override
        public void setBusy(boolean flip) {
            delegate.setBusy(flip);
        }


        @Override
        public PrintResult print(PrintRequest printer, PrinterJob pj) {
            return delegate.print(printer, pj);
        }


        @Override
        public boolean isReady() {
            return delegate.isReady();
        }


        @Override
        public DrawTarget beginDraw() {
            if (headPaint == null) {
                headPaint = newPaint();
            }

            DrawTarget target = delegate.beginDraw();
            // Without a transform the target keeps its paint and savedPaint stays null, so endDraw
            // restores nothing.
            if (owner.getTransform() != null) {
                savedPaint = target.getPaint();
                headPaint.copyFrom(savedPaint);
                headPaint.setTransform(owner.getTransform());
                target.setPaint(headPaint);
            }
            return target;
        }


        @Override
        public Paint newPaint() {
            return delegate.newPaint();
        }


        @Override
        public void endDraw(DrawTarget requested) {
            // The saved paint goes back onto the target before the delegate ends drawing.
            if (savedPaint != null) {
                requested.setPaint(savedPaint);
                savedPaint = null;
            }
            delegate.endDraw(requested);
        }


        @Override
        public void setBounds(int x, int y, int width, int height) {
            // Coordinates become relative to the owner's bounds: x 5 with a left of 100 is passed
            // on as 105.
            x += owner.getBounds().left;
            y += owner.getBounds().top;

            delegate.setBounds(x, y, width, height);
        }


        @Override
        public void reset() {
            delegate.reset();
        }
    }
}
