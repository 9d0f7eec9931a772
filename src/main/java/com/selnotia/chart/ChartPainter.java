/*
 * Lays out and paints a chart inside its own bounds (the left, top, width and height it inherits
 * from ShapePainter) and hands out pooled helper objects to the parts that draw it. drawFrame
 * picks a main renderer through initRenderer and converts twip distances for the target through
 * loadMetrics. It then lays out the plot, the border part and the legend part. paintChart applies
 * the painter's zoom and render mode to the target, paints the background, the three renderers and
 * the border line, and then puts the target's settings back. Points, margins, rectangles, sizes
 * and lists come from stack-like pools driven by index counters, so releases must undo obtains in
 * reverse order. The geometry helpers work on the inner area by shrinking the bounds with
 * pushOffset and growing them back with popOffset before they return.
 */
package com.selnotia.chart;

import com.selnotia.chart.engine.EngineFallback;
import com.selnotia.chart.engine.EngineRenderer;
import com.selnotia.format.DrawTarget;
import com.selnotia.format.FontFormat;
import com.selnotia.format.FormatRecord;
import com.selnotia.format.LineStyle;
import com.selnotia.format.PaintGroup;
import com.selnotia.format.PathGeometry;
import com.selnotia.format.ShapeStyle;
import com.selnotia.graphics.Rect;
import com.selnotia.drawing.Anchor;
import com.selnotia.model.ChartAnchor;
import com.selnotia.render.ScaledDrawTarget;
import com.selnotia.render.SheetPage;
import com.selnotia.ss.Workbook;
import com.selnotia.util.ObjectArray;
import com.selnotia.util.Mutable;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ScratchBuffer;

import java.awt.Dimension;

public class ChartPainter extends ShapePainter implements SheetPage {

    /**
     * The data source is invalidated when a part asks to be repainted, and its presence is
     * required before a paint target is wrapped for scaling.
     */
    private DataSource                              dataSource;
    /**
     * The host supplies the config, settings, styles, renderer type, sheet model, options,
     * visibility and data state on each use.
     */
    private ChartHost                               host2;
    private ChartConfig                             config;
    private ChartSettings                           settings;
    private ChartStyles                             styles;
    /**
     * initRenderer sets this and replaces it only when it is missing or does not support the
     * host's requested renderer type.
     */
    private PlotRenderer                            mainRenderer;
    private BorderRenderer                          borderRenderer;
    private LegendRenderer                          legendRenderer;
    /**
     * Set to the target's clip during a paint, or to a very large rectangle when painting without
     * a target; isInView tests parts against it.
     */
    private Rect                                     viewport;
    /**
     * Created on the first call to getScratch and kept afterwards.
     */
    private ScratchBuffer                           scratchBuffer;
    /**
     * There is one shared buffer, and getTextBuffer clears it on every call, so text held by one
     * caller is lost when another caller asks for it.
     */
    private CharBuffer                              textBuffer;
    // Object pools; every obtain call is paired with a release call.
    private ObjectArray                               pointPool;
    private ObjectArray                               insetsPool;
    private ObjectArray                               listPool;
    private ObjectArray                               rectPool;
    private ObjectArray                               sizePool;
    /**
     * A percentage that starts at 100 and is pushed onto the target for the length of paintChart.
     */
    private int                                     zoom;
    /**
     * Holds the value of pixelsToX(1) from the last loadMetrics, which getOffsetX returns.
     */
    private int                                     resolutionX;
    private int                                     resolutionY;
    /**
     * Both anchors stay at -1 until setAnchor is called, and wrapping is skipped while either one
     * is -1; their values are passed to the wrapper as its DPI.
     */
    private int                                     anchorX;
    private int                                     anchorY;
    /**
     * Holds the target's logical DPI, which toDeviceX uses to turn twips into device units.
     */
    private int                                     offsetX;
    private int                                     offsetY;
    /**
     * Each index is the next free slot of its pool: an obtain call reads the slot and increments
     * the index, and a release call subtracts a count from it.
     */
    private int                                     listIndex;
    private int                                     pointIndex;
    private int                                     insetsIndex;
    private int                                     rectIndex;
    private int                                     sizeIndex;
    /**
     * A single scaling wrapper is created lazily and reused across paints, pointing at whichever
     * real target is being painted.
     */
    private ScaledDrawTarget                        wrapper;
    /**
     * Copied from the host by refreshEnabled at the start of each drawFrame, and it picks the show
     * or hide branch of the layout.
     */
    public boolean                                  visible;
    /**
     * Twip distances converted to target units by loadMetrics, each clamped to at least 1; the 72
     * pair is also the margin that pushOffset strips off.
     */
    public int                                      metricX18;
    public int                                      metricY18;
    public int                                      metricX36;
    public int                                      metricY36;
    public int metricX72, metricY72, metricX144, metricY144, metricX360, metricY360;
    /** the room between a point and its label */
    public int gapX, gapY;
    /**
     * When true, the next paintIfNeeded runs drawFrame before painting and then clears the flag.
     */
    boolean                                         needsRefresh;
    boolean                                         layoutDirty;
    boolean                                         legendDirty;
    boolean                                         spareFlag;
    boolean                                         resetFlag;
    /**
     * loadMetrics recomputes the converted distances only while this is true, and it clears the
     * flag when it is done.
     */
    boolean                                         metricsDirty;
    /**
     * Set when initRenderer swaps an existing main renderer for a new one.
     */
    boolean                                         rendererReplaced;

    public ChartPainter( ChartHost host, DataSource dataSource ) {
        super( null );
        wrapper = null;
        this.host2 = host;
        this.dataSource = dataSource;
        // Anchors of -1 keep wrapIfNeeded from wrapping until setAnchor provides real values.
        zoom = 100;
        anchorX = ( anchorY = -1 );
        // The legend and border renderers must exist before resetState runs, because resetState
        // invalidates the legend and later layout reads both of them.
        legendRenderer = new LegendRenderer( this );
        borderRenderer = new BorderRenderer( this );
        viewport = new Rect();
        textBuffer = new CharBuffer();
        pointPool = new ObjectArray( PaintGroup.class );
        insetsPool = new ObjectArray( ShapeStyle.class );
        rectPool = new ObjectArray( Rect.class );
        listPool = new ObjectArray( ObjectArray.class );
        sizePool = new ObjectArray( Dimension.class );
        // initRenderer reads host2, so the host must be assigned before this call.
        initRenderer();
        resetState();
        // Starting with metricsDirty set makes the first drawFrame convert every metric.
        markMetricsDirty();
    }

    public ObjectArray obtainDefaultList() {
        return obtainList( 0 );
    }

    /**
     * Grows the pool by one list when the index has reached its end, so the pool only ever holds
     * as many lists as the deepest nesting has needed. For example, with an empty pool the first
     * call adds a list, returns slot 0 and leaves listIndex at 1. The list's old contents are not
     * cleared here; only its capacity is ensured.
     */
    public ObjectArray obtainList( final int size ) {
        if ( listIndex >= listPool.size() ) {
            listPool.add( new ObjectArray( Mutable.class ) );
        }
        final ObjectArray list = (ObjectArray)listPool.get( listIndex++ );
        list.ensureCapacity( size, false );
        return list;
    }

    /**
     * Hands out the next pooled point reset to (0, 0), adding a new one when every pooled point is
     * in use.
     */
    public PaintGroup obtainPoint() {
        if ( pointIndex >= pointPool.size() ) {
            pointPool.add( new PaintGroup() );
        }
        final PaintGroup point = (PaintGroup)pointPool.get(pointIndex++);
        point.set( 0, 0 );
        return point;
    }

    /**
     * The returned style has all four insets reset to 0, whatever an earlier user left in it.
     */
    public ShapeStyle obtainMargins() {
        if ( insetsIndex >= insetsPool.size() ) {
            insetsPool.add( new ShapeStyle() );
        }
        final ShapeStyle margins = (ShapeStyle)insetsPool.get( insetsIndex++ );
        margins.setInsets( 0, 0, 0, 0 );
        return margins;
    }

    /**
     * The returned rectangle has zero bounds; it stays owned by the pool and must be given back
     * with releaseRect.
     */
    public Rect obtainRect() {
        if ( rectIndex >= rectPool.size() ) {
            rectPool.add( new Rect() );
        }
        final Rect rect = (Rect)rectPool.get( rectIndex++ );
        rect.setBounds( 0, 0, 0, 0 );
        return rect;
    }

    /**
     * Counts as one obtainRect, so the caller must release one rectangle for each copy it takes.
     */
    public Rect copyRect( final Rect other ) {
        final Rect rect = obtainRect();
        rect.copyFrom( other );
        return rect;
    }

    /**
     * Pooled sizes come back as 0 by 0 so that callers such as drawTextBlock can fill in only the
     * fields they need.
     */
    public Dimension obtainSize() {
        if ( sizeIndex >= sizePool.size() ) {
            sizePool.add( new Dimension() );
        }
        final Dimension size = (Dimension)sizePool.get( sizeIndex++ );
        size.setSize( 0, 0 );
        return size;
    }

    /**
     * Gives back one list whatever size was requested when it was obtained.
     */
    public void releaseDefaultList() {
        releaseList( 1 );
    }

    /**
     * Only moves the index back; the objects stay in the pool for reuse. If count differs from the
     * number obtained since the matching point, later obtains return the wrong slots.
     */
    public void releaseList(final int count) {
        listIndex -= count;
    }

    public void releasePoint() {
        releasePoints( 1 );
    }

    public void releasePoints(final int count) {
        pointIndex -= count;
    }

    public void releaseMargin() {
        releaseMargins( 1 );
    }

    public void releaseMargins(final int count) {
        insetsIndex -= count;
    }

    public void releaseRect() {
        releaseRects( 1 );
    }

    public void releaseRects(final int count) {
        rectIndex -= count;
    }

    public void releaseSize() {
        releaseSizes( 1 );
    }

    public void releaseSizes(final int count) {
        sizeIndex -= count;
    }

    /**
     * The buffer is created on first use and the same instance is returned afterwards, without
     * being cleared.
     */
    public ScratchBuffer getScratch() {
        if ( scratchBuffer == null ) {
            scratchBuffer = new ScratchBuffer();
        }
        return scratchBuffer;
    }

    public CharBuffer getTextBuffer() {
        textBuffer.clear();
        return textBuffer;
    }

    /**
     * Reports the width and height of the bounds while they are shrunk by the margin, so the
     * result is the inner area's extent.
     */
    public void fillExtent(final PaintGroup point) {
        pushOffset();
        point.width = width;
        point.height = height;
        popOffset();
    }

    /**
     * Treats size as percentages of the inner extent, with integer division truncating the result.
     * For example, an extent 4000 wide with size.width 25 gives 4000 * 25 / 100 = 1000.
     */
    public void scaleSize(final Dimension size) {
        final PaintGroup extent = obtainPoint();
        fillExtent( extent );
        size.width = extent.width * size.width / 100;
        size.height = extent.height * size.height / 100;
        releasePoint();
    }

    public int getZoom() {
        return zoom;
    }

    /**
     * The part is enabled only when the host made it visible and the host's options do not mark it
     * hidden.
     */
    public boolean isEnabled() {
        return visible && !host2.getOptions().isHidden();
    }

    /**
     * Changes only the font and keeps the target's current font style and scale.
     */
    public void paintItem(final DrawTarget target, final FontFormat format) {
        target.setFont( format, target.getFontStyle(), target.getFontScale() );
    }

    /**
     * Overrides the size on the shared FontFormat only for the setFont call and then restores it,
     * so other users of the format still see its stored size.
     */
    public void paintItemAt(final DrawTarget target, final FontFormat format, final int resolution) {
        final int storedResolution = format.fontSize;
        format.fontSize = resolution;
        target.setFont( format, target.getFontStyle(), target.getFontScale() );
        format.fontSize = storedResolution;
    }

    public void paintLayerAt(final DrawTarget target, final SheetModel model, final int resolution) {
        paintItemAt( target, model.getFont(), resolution );
    }

    public void paintLayer(final DrawTarget target, final SheetModel model) {
        paintItem( target, model.getFont() );
    }

    /**
     * Passing -1 for either coordinate turns scaling through the wrapper off again.
     */
    public void setAnchor(final int x, final int y) {
        anchorX = x;
        anchorY = y;
    }

    /**
     * A new zoom changes how twips map to the target, so the metrics are marked for conversion on
     * the next loadMetrics.
     */
    public void setZoom(final int zoom) {
        this.zoom = zoom;
        markMetricsDirty();
    }

    void refreshEnabled() {
        visible = host2.isVisible();
    }

    /**
     * Checks only the vertical extent against the inner area: the area fits when its top is not
     * above the inner top and its bottom is not below the inner bottom, whatever its horizontal
     * position.
     */
    public boolean isWithin(final Rect area) {
        pushOffset();
        final boolean fits = area.top >= top && area.bottom() <= bottom();
        popOffset();
        return fits;
    }

    /**
     * Moves and, where allowed, shrinks area so that it lies inside the inner area. With
     * horizontal set, an area wider than the inner width is pinned to the left edge and cut to
     * that width. Otherwise the area is shifted left until its right edge fits and then pinned so
     * it does not start before the inner left. For example, with an inner area running from 100 to
     * 1100, an area at 900 that is 400 wide is moved to 700.
     */
    void clampRect(final Rect area, final boolean horizontal, final boolean vertical) {
        pushOffset();
        if ( horizontal && area.width > width ) {
            area.left = left;
            area.width = width;
        } else {
            if ( area.right() > right() ) {
                area.left -= area.right() - right();
            }
            if ( area.left < left ) {
                area.left = left;
            }
        }
        int limitTop;
        // Without vertical, the usable space starts one margin below the border renderer's bottom,
        // so the area cannot be pushed over the border part.
        if ( vertical ) {
            limitTop = top;
        } else {
            limitTop = getBorderRenderer().bottom();
            limitTop += metricY72;
        }
        // If the area is taller than the space below limitTop, it is placed at limitTop and cut to
        // fit; otherwise it is shifted up to the inner bottom and held at the inner top, not at
        // limitTop.
        final int available = height - (limitTop - top);
        if ( area.height > available ) {
            area.top = limitTop;
            area.height = available;
        } else {
            if ( area.bottom() > bottom() ) {
                area.top -= area.bottom() - bottom();
            }
            if ( area.top < top ) {
                area.top = top;
            }
        }
        popOffset();
    }

    /** The view of the chart that its labels are laid out in. */
    ChartHost getView() {
        return host2;
    }

    /** The area inside the chart's margins. */
    Rect getArea() {
        // Returns a fresh rectangle rather than a pooled one, so the caller does not release it.
        final Rect area = new Rect();
        area.set( this );
        area.grow( -metricX72, -metricY72 );
        return area;
    }

    /** Paints the chart area's fill, white while it is automatic. */
    void paintBackground(final DrawTarget target, final Rect bounds) {
        final SheetModel model = getModel();
        // A missing sheet model is treated the same as an automatic fill.
        if ( model == null || model.fill.isAuto() ) {
            target.setFillColor( java.awt.Color.WHITE );
            target.fillRect( bounds.left, bounds.top, bounds.width, bounds.height );
        } else {
            drawBackground( target, bounds );
        }
    }

    /** Paints the chart area's border over the parts of the chart. */
    void paintForeground(final DrawTarget target, final Rect bounds) {
        if ( getModel() != null && !getModel().line.isNone() ) {
            drawBorder( target, bounds );
        }
    }

    /** Marks a part changed: with <code>layout</code> the chart is laid out again, with <code>paint</code> painted again. */
    void repaintShape(final ShapePainter shape, final boolean layout, final boolean paint) {
        // A layout change also sets needsRefresh, so the next paintIfNeeded runs drawFrame again.
        if ( layout ) {
            markLayoutDirty();
            needsRefresh = true;
        }
        if ( paint && dataSource != null ) {
            dataSource.invalidate();
        }
    }

    /**
     * Paints the text of a part's model into its content area; with <code>debugRender</code> the
     * area is outlined, with <code>debugActive</code> the part is drawn as selected.
     */
    void paintShape(final DrawTarget target, final SheetModel model, final ShapePainter shape, final Rect tray, final int z, final int groupIndex, final int formCount, final boolean debugActive, final boolean debugRender) {
        final String text = model.getText();
        // Text is drawn only when there is some; the text font and colour are set on the target
        // before the text goes into the tray.
        if ( text != null && text.length() > 0 ) {
            drawLayer( target, model );
            final CharBuffer buffer = getTextBuffer();
            buffer.append( text );
            target.drawText( buffer, tray, model.getTextFormat() );
        }
        if ( debugRender ) {
            target.beginStroke();
            // The debug outline is drawn without the one-pixel widening that drawRect can add.
            drawRect( target, tray, false );
        }
        if ( debugActive ) {
            shape.drawOutline( target );
        }
    }

    /**
     * Lays out the chart at most once for each request, because the flag is cleared after
     * drawFrame.
     */
    void paintIfNeeded(final DrawTarget target) {
        if ( needsRefresh ) {
            drawFrame( target );
            needsRefresh = false;
        }
    }

    void handleDataChange(final DataSource source) {
        // The change is consumed only while the metrics are dirty, so a change seen while the
        // metrics are current stays flagged on the source.
        if ( metricsDirty && source.isChanged() ) {
            loadMetrics( source.target );
            source.clearChanged();
        }
    }

    // Shifts segments off the legend and the border, rearranges overlapping right-hand segments,
    // then shifts left-hand segments off the right-hand ones as well.
    public void paintGroups(final DrawTarget target, final ObjectArray left, final ObjectArray right) {
        final int leftSize = left.size();
        final int rightSize = right.size();
        // Each right-hand segment is shifted while it overlaps the legend or the border.
        // overlapsAny collects the shift amount into the point, and the point is reset to zero
        // before the next check.
        for ( int i = 0; i < rightSize; ++i ) {
            final Segment segment = (Segment)right.get(i);
            final PaintGroup point = obtainPoint();
            while ( overlapsAny( segment, point ) ) {
                segment.shift( target, point );
                point.set( 0, 0 );
            }
            releasePoint();
        }
        // Collects, once each by identity, every right-hand segment that overlaps another
        // right-hand segment. Each pair is checked in both orders.
        final ObjectArray group = obtainDefaultList();
        for ( int i = 0; i < rightSize; ++i ) {
            final Segment rightSeg = (Segment)right.get(i);
            for ( int j = 0; j < rightSize; ++j ) {
                final Segment rightSeg2 = (Segment)right.get(j);
                if ( i != j && overlapsRect( rightSeg, rightSeg2, null ) ) {
                    if ( group.indexOfIdentity( rightSeg ) == -1 ) {
                        group.add( rightSeg );
                    }
                    if ( group.indexOfIdentity( rightSeg2 ) == -1 ) {
                        group.add( rightSeg2 );
                    }
                }
            }
        }
        for ( int i = 0, groupSize = group.size(); i < groupSize; ++i ) {
            final Segment item = (Segment)group.get(i);
            item.rearrange( target );
        }
        // The group list is released before the left-hand pass, which obtains only points.
        releaseDefaultList();
        for ( int i = 0; i < leftSize; ++i ) {
            final Segment leftSeg = (Segment)left.get(i);
            final PaintGroup leftPoint = obtainPoint();
            while ( true ) {
                boolean leftLoop = false;
                // The |= runs every check, so leftPoint gathers the extent from each overlap with
                // a right-hand segment.
                for ( int j = 0; j < rightSize; ++j ) {
                    leftLoop |= overlapsRect( leftSeg, (Segment)right.get(j), leftPoint );
                }
                // The single | always runs overlapsAny as well, so overlaps with the legend and
                // the border add to the same shift before the segment moves.
                if ( !( leftLoop | overlapsAny( leftSeg, leftPoint ) ) ) {
                    // Exactly one point is released for each left-hand segment, matching the
                    // obtain made before the loop.
                    releasePoint();
                    break;
                }
                leftSeg.shift( target, leftPoint );
                leftPoint.set( 0, 0 );
            }
        }
    }

    /**
     * Copies the segment into a pooled rectangle and tests it against other. When they intersect
     * and a point is given, the point grows to the segment's own height for vertical layouts, or
     * to its width otherwise. The maximum is taken, so a segment 300 tall that overlaps two items
     * still sets the height to 300, not 600.
     */
    private boolean overlapsRect(final Segment shape1, final Rect other, final PaintGroup point) {
        final Rect shape1Rect = obtainRect();
        shape1Rect.assign( shape1 );
        boolean loaded = false;
        if ( shape1Rect.intersects( other ) ) {
            loaded = true;
            if ( point != null ) {
                if ( shape1.layout.vertical ) {
                    point.height = Math.max( point.height, shape1Rect.height );
                } else {
                    point.width = Math.max( point.width, shape1Rect.width );
                }
            }
        }
        releaseRect();
        return loaded;
    }

    private boolean overlapsAny(final Segment shape1, final PaintGroup point) {
        boolean loaded = false;
        // Only renderers that are paintable can push a segment away; |= keeps the border check
        // running even when the legend already overlaps.
        if ( legendRenderer.isPaintable() ) {
            loaded |= overlapsRect( shape1, legendRenderer, point );
        }
        if ( borderRenderer.isPaintable() ) {
            loaded |= overlapsRect( shape1, borderRenderer, point );
        }
        return loaded;
    }

    /**
     * Moves the position of fromRect into the inner area along a line of the given slope and
     * offsets toRect by the same amount, leaving fromRect unchanged. With left at 100, x at 60, y
     * at 400 and slope 0.5, the new y is (int)(400 - 0.5 * (60 - 100) + 0.5) = 420 and the new x
     * is 100. The horizontal correction runs first, then the vertical one. It returns whether the
     * position moved.
     */
    public boolean clipRect(final double slope, final Rect fromRect, final Rect toRect) {
        int x = fromRect.left;
        int y = fromRect.top;
        int adjustedX = x;
        int adjustedY = y;
        pushOffset();
        if ( adjustedX < left ) {
            adjustedY = (int)( adjustedY - slope * ( adjustedX - left ) + 0.5 );
            adjustedX = left;
        } else if ( adjustedX + fromRect.width > left + width ) {
            adjustedY = (int)( adjustedY - slope * ( adjustedX - ( left + width - fromRect.width ) ) + 0.5 );
            adjustedX = left + width - fromRect.width;
        }
        if ( adjustedY < top ) {
            adjustedX = (int)( adjustedX - ( adjustedY - top ) / slope + 0.5 );
            adjustedY = top;
        } else if ( adjustedY + fromRect.height > top + height ) {
            adjustedX = (int)( adjustedX - ( adjustedY - ( top + height - fromRect.height ) ) / slope + 0.5 );
            adjustedY = top + height - fromRect.height;
        }
        final boolean shifted = adjustedX != x || adjustedY != y;
        if ( shifted ) {
            toRect.offset( adjustedX - fromRect.left, adjustedY - fromRect.top );
        }
        popOffset();
        return shifted;
    }

    /**
     * Makes the rectangle a square centred inside it, using the shorter side. A rectangle 300 wide
     * and 100 high at left 0 becomes 100 by 100 at left 100. A rectangle 100 wide and 300 high at
     * top 0 becomes 100 by 100 at top 100.
     */
    static void fitSquare(final Rect rect) {
        final int squareSize = rect.height;
        if ( rect.width > squareSize ) {
            rect.left += ( rect.width - squareSize ) / 2;
            rect.height = squareSize;
            rect.width = squareSize;
        } else {
            rect.top += ( rect.height - rect.width ) / 2;
            final int n = rect.width;
            rect.width = n;
            rect.height = n;
        }
    }

    boolean isInView(final Rect area) {
        return viewport.overlaps( area );
    }

    public void paintChart(DrawTarget target) {
        // A value of -1 marks a target setting that was not changed, so it is not restored at the
        // end.
        int previousZoom = -1;
        short previousFlags = -1;
        target = wrapIfNeeded( target );
        final short state = host2.getDataState();
        final boolean content = state == 1;
        if ( target == null ) {
            // Without a target the renderers are still called, and this oversized viewport lets
            // every part count as in view.
            viewport.setBounds( -100000, -100000, 200000, 200000 );
        } else {
            previousZoom = target.getZoom();
            previousFlags = target.getRenderMode();
            target.setZoom( zoom );
            // Render mode 1 is used when the host is monochrome and 0 otherwise.
            target.setRenderMode( host2.isMonochrome() ? ((short)1) : 0 );
            // Any data state other than 1 draws a message instead of the chart. That path restores
            // the zoom and render mode and releases the wrapper itself, because it returns early.
            if ( !content ) {
                String message;
                if ( state == 0 && host2.getOptions().isLinear() ) {
                    message = "Linear";
                } else {
                    message = "No data (yet) ...";
                }
                drawMessage( target, message );
                target.setZoom( previousZoom );
                target.setRenderMode( previousFlags );
                flushWrapper();
                return;
            }
            viewport.assign( target.getClip() );
            // The layout is brought up to date before anything is painted, so the background and
            // the renderers use the current positions.
            paintIfNeeded( target );
            paintBackground( target, this );
        }
        // The plot is painted first, then the border part and the legend on top of it. The chart's
        // border line is drawn last of all.
        mainRenderer.paint( target );
        borderRenderer.paint( target );
        legendRenderer.paint( target );
        if ( target != null ) {
            paintForeground( target, this );
        }
        if ( previousZoom != -1 ) {
            target.setZoom( previousZoom );
        }
        if ( previousFlags != -1 ) {
            target.setRenderMode( previousFlags );
        }
        // Runs on the normal path as well, so the wrapper lets go of the real target after every
        // paint.
        flushWrapper();
    }

    @Override
    protected RenderOptions getOptions() {
        // Read from the host's sheet model on every call rather than stored here.
        return host2.getSheetModel().getRenderOptions();
    }

    @Override
    protected ModelBase getStyleModel() {
        return getModel();
    }

    @Override
    protected SheetModel getModel() {
        return host2.getSheetModel();
    }

    LegendRenderer getLegendRenderer() {
        return legendRenderer;
    }

    PlotRenderer getMainRenderer() {
        return mainRenderer;
    }

    BorderRenderer getBorderRenderer() {
        return borderRenderer;
    }

    ChartHost getHost() {
        return host2;
    }

    ChartConfig getConfig() {
        return config;
    }

    ChartSettings getSettings() {
        return settings;
    }

    ChartStyles getStyles() {
        return styles;
    }

    DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Refreshes the config, settings and styles on every call but rebuilds the main renderer only
     * when it is missing or unsupported. In 3D, an enabled engine gives EngineRenderer, text mode
     * gives TextRenderer, and any other case gives FallbackRenderer. In 2D, an enabled engine
     * gives EngineFallback and otherwise BasicRenderer.
     */
    void initRenderer() {
        config = host2.getConfig();
        settings = host2.getSettings();
        styles = host2.getStyles();
        final short requestedRendererMode = host2.getRendererType();
        if ( mainRenderer == null || !mainRenderer.supports( requestedRendererMode ) ) {
            if ( mainRenderer != null ) {
                rendererReplaced = true;
            }
            if ( host2.is3D() ) {
                if ( config.isEngineEnabled() ) {
                    try {
                        // If construction throws, the fallback renderer is used instead.
                        mainRenderer = new EngineRenderer( this );
                    } catch ( Exception ex ) {
                        mainRenderer = new FallbackRenderer( this );
                    }
                } else if ( host2.isTextMode() ) {
                    mainRenderer = new TextRenderer( this );
                } else {
                    mainRenderer = new FallbackRenderer( this );
                }
            } else if ( config.isEngineEnabled() ) {
                // A failure while building the 2D engine renderer falls back to BasicRenderer.
                try {
                    mainRenderer = new EngineFallback( this );
                } catch ( Exception ex2 ) {
                    mainRenderer = new BasicRenderer( this );
                }
            } else {
                mainRenderer = new BasicRenderer( this );
            }
        }
    }

    /**
     * Each distance is clamped to at least 1, so a coarse target still gets non-zero gaps. For
     * example, if 18 twips converts to 0, the stored value is 1.
     */
    void loadMetrics(final DrawTarget target) {
        if ( metricsDirty ) {
            metricX18 = Math.max( target.twipsToX( 18 ), 1 );
            metricY18 = Math.max( target.twipsToX( 18 ), 1 );
            metricX36 = Math.max( target.twipsToX( 36 ), 1 );
            metricY36 = Math.max( target.twipsToY( 36 ), 1 );
            metricX72 = Math.max( target.twipsToX( 72 ), 1 );
            metricY72 = Math.max( target.twipsToY( 72 ), 1 );
            metricX144 = Math.max( target.twipsToX( 144 ), 1 );
            metricY144 = Math.max( target.twipsToY( 144 ), 1 );
            metricX360 = Math.max( target.twipsToX( 360 ), 1 );
            metricY360 = Math.max( target.twipsToY( 360 ), 1 );
            resolutionX = target.pixelsToX( 1 );
            resolutionY = target.pixelsToY( 1 );
            offsetX = target.getLogicalDpiX();
            offsetY = target.getLogicalDpiY();
            // The label gap is reset to the 36-twip distance every time the metrics are converted,
            // replacing any value set before.
            gapX = metricX36;
            gapY = metricY36;
            metricsDirty = false;
        }
    }

    /**
     * Returns the one-pixel size in X stored by loadMetrics.
     */
    public final int getOffsetX() {
        return resolutionX;
    }

    public final int getOffsetY() {
        return resolutionY;
    }

    static void resizeList(final ObjectArray list, final int count) {
        final int current = list.size();
        // Growing fills the new slots with fresh Rect objects, while shrinking just drops the tail.
        if ( current != count ) {
            list.ensureCapacity( count, true );
            for ( int i = current; i < count; ++i ) {
                list.set( i, new Rect() );
            }
        }
    }

    /**
     * Requests a new layout and a legend refresh; the actual work happens on the next
     * paintIfNeeded.
     */
    void resetState() {
        needsRefresh = true;
        resetFlag = true;
        markLayoutDirty();
        invalidateLegend();
    }

    /**
     * Also marks the metrics dirty, so the next drawFrame converts them again for the current
     * target before laying out.
     */
    public void refresh() {
        getMainRenderer().invalidate();
        markMetricsDirty();
        resetState();
    }

    void invalidateLegend() {
        legendDirty = true;
        // The legend renderer is invalidated as well, so it rebuilds its own content.
        legendRenderer.invalidate();
    }

    void markLayoutDirty() {
        layoutDirty = true;
    }

    void markMetricsDirty() {
        metricsDirty = true;
    }

    /**
     * The renderer is checked and the metrics are converted before anything is laid out, and the
     * host is told the chart's size in twips.
     */
    public void drawFrame(final DrawTarget target) {
        initRenderer();
        loadMetrics( target );
        refreshEnabled();
        host2.setSize( target.toTwipsX( width ), target.toTwipsY( height ) );
        if ( visible ) {
            // The main renderer is laid out first, then the border and the legend, and the plot
            // area is placed last so it can use the space they leave. The top inset is the border
            // height plus twice its margin minus metricY144; for example, a height of 400, a
            // margin of 50 and metricY144 of 144 give 356.
            mainRenderer.layout( target );
            if ( borderRenderer.isPaintable() ) {
                borderRenderer.layout( target );
                mainRenderer.setTopInset( borderRenderer.height + borderRenderer.margin * 2 - metricY144 );
                borderRenderer.show();
            }
            if ( legendRenderer.isPaintable() ) {
                legendRenderer.layout( target );
            }
            mainRenderer.layoutPlot( target );
            mainRenderer.show();
        } else {
            // A hidden chart still lays out any paintable border and legend after hiding them.
            mainRenderer.hide();
            if ( borderRenderer.isPaintable() ) {
                borderRenderer.layout( target );
                borderRenderer.hide();
            }
            if ( legendRenderer.isPaintable() ) {
                legendRenderer.hide();
                legendRenderer.layout( target );
            }
        }
    }

    /**
     * Sets the font at the given size and the model's text colour. The size is overridden only for
     * the setFont call, and the model's format keeps its stored size.
     */
    public void drawLayerWithLevel(final DrawTarget target, final SheetModel model, final int level) {
        final FontFormat format = model.getFont();
        final int previousLevel = format.fontSize;
        format.fontSize = level;
        target.setFont( format, target.getFontStyle(), target.getFontScale() );
        target.setTextColor( model.getTextColor() );
        format.fontSize = previousLevel;
    }

    void drawLayer(final DrawTarget target, final SheetModel model) {
        target.setFont( model.getFont(), target.getFontStyle(), target.getFontScale() );
        target.setTextColor( model.getTextColor() );
    }

    void drawEdge(final DrawTarget target, final LineStyle style, final int gridW, final int gridH) {
        // A default style draws a line of width 1 from the two grid values; any other style is
        // passed to the target as it is.
        if ( style.isDefault() ) {
            target.setLine( 1, gridH, gridW );
        } else {
            target.setLineStyle( style );
        }
    }

    /**
     * Measures and draws text into rect, which is also the output: after the call rect holds the
     * drawn box, or 0 by 0 when builder is null or empty. With clip set, size and size2 are
     * percentages of the inner extent, scaled through scaleSize.
     */
    void drawTextBlock(final DrawTarget target, final SheetModel model, final Rect rect, final CharBuffer builder, final int size, final int size2, final int scale, final boolean clip, final boolean clipToRect) {
        if ( builder != null && builder.length() > 0 ) {
            final FormatRecord record = model.getTextFormat();
            boolean clip2 = clipToRect;
            final Options options = host2.getOptions();
            // Auto-fit is turned off on the record while the text is drawn and turned back on at
            // the end whenever the host's options ask for it.
            if ( options.isAutoFit() ) {
                record.setAutoFit( false );
            }
            if ( record.hasRotation() ) {
                record.setRotation( 0 );
            }
            int maxWidth = size;
            int maxHeight = size2;
            if ( clip ) {
                final Dimension size3 = obtainSize();
                size3.width = maxWidth;
                size3.height = maxHeight;
                scaleSize( size3 );
                maxWidth = size3.width;
                maxHeight = size3.height;
                releaseSize();
            }
            long renderFlags;
            // Orientation code 0 uses one render flag and codes 1 to 3 another. Any other code
            // uses the second flag and also turns off the clipping redraw.
            switch ( record.getOrientationCode() ) {
                case 0: {
                    renderFlags = 32768L;
                    break;
                }
                case 1:
                case 2:
                case 3: {
                    renderFlags = 8192L;
                    break;
                }
                default: {
                    renderFlags = 8192L;
                    clip2 = false;
                    break;
                }
            }
            final boolean wrapText = record.isWrapText();
            // Word wrap is copied from the record unless the record wraps and the model does not
            // allow wrapping.
            if ( !wrapText || model.allowsWrap() ) {
                record.setWordWrap( wrapText );
            }
            record.setShrinkToFit( model.allowsShrink() && record.isShrinkToFit() );
            record.setMultiLine( wrapText );
            // A scale of -1 means the model's own font size is used.
            if ( scale != -1 ) {
                paintLayerAt( target, model, scale );
            } else {
                paintLayer( target, model );
            }
            rect.width = maxWidth;
            rect.height = maxHeight;
            target.drawTextBox( builder, rect, record, renderFlags );
            // The check relies on drawTextBox having written the measured size into rect. When the
            // text overflows and clipping is allowed, the box is cut to the maximum size, and
            // wrapped text is drawn again into it.
            if ( clip2 && ( rect.width > maxWidth || rect.height > maxHeight ) ) {
                rect.width = Math.min( rect.width, maxWidth );
                rect.height = Math.min( rect.height, maxHeight );
                if ( wrapText ) {
                    target.drawTextBox( builder, rect, record, 67108864L );
                }
            }
            if ( options.isAutoFit() ) {
                record.setAutoFit( true );
            }
        } else {
            rect.height = 0;
            rect.width = 0;
        }
    }

    static void drawRect(final DrawTarget target, final Rect area, final boolean contract) {
        drawRectAt( target, area.left, area.top, area.width, area.height, contract );
    }

    /**
     * Draws at the origin of a translated target and translates back afterwards. With adjust, the
     * rectangle grows by one pixel in each direction.
     */
    static void drawRectAt(final DrawTarget target, final int x, final int y, final int w, final int h, final boolean adjust) {
        int width = w;
        int height = h;
        target.translate( x, y );
        if ( adjust ) {
            width += target.pixelsToX( 1 );
            height += target.pixelsToY( 1 );
        }
        target.drawRectangle( 0, 0, width, height );
        target.translate( -x, -y );
    }

    /**
     * Draws a line between two points relative to their top-left corner. With adjust, the larger
     * coordinate on each axis is extended by one unit; for example, x1 = 10 and x2 = 20 become 10
     * and 21.
     */
    static void drawPairedRect(final DrawTarget target, int x1, int y1, int x2, int y2, final int layer1, final int layer2, final boolean adjust) {
        final int x3 = Math.min( x1, x2 );
        final int y3 = Math.min( y1, y2 );
        target.translate( x3, y3 );
        if ( adjust ) {
            if ( x2 >= x1 ) {
                ++x2;
            } else {
                ++x1;
            }
            if ( y2 >= y1 ) {
                ++y2;
            } else {
                ++y1;
            }
        }
        target.drawLine( x1 - x3, y1 - y3, x2 - x3, y2 - y3, layer1, layer2 );
        target.translate( -x3, -y3 );
    }

    /**
     * Moves the path to the origin to fill it and then moves it back, so the caller's path keeps
     * its coordinates afterwards.
     */
    static void drawTransformed(final DrawTarget target, final PathGeometry path) {
        final Rect bounds = path.getBounds();
        final int dx = bounds.left;
        final int dy = bounds.top;
        target.translate( dx, dy );
        path.translate( -dx, -dy );
        target.fillPath( path );
        path.translate( dx, dy );
        target.translate( -dx, -dy );
    }

    static void drawSegment(final DrawTarget target, final PieSlice slice) {
        final Rect rect = slice.bounds;
        // The arc starts at the negated end angle: a slice starting at 30 with a sweep of 60 is
        // drawn from -90 with a sweep of 60.
        target.drawArc( rect.left, rect.top, rect.width, rect.height, -( slice.start + slice.sweep ), slice.sweep );
    }

    /**
     * Converts twips to device units at 1440 twips per inch; at 96 DPI, 720 twips gives 720 * 96 /
     * 1440 = 48.
     */
    int toDeviceX(final int value) {
        return value * offsetX / 1440;
    }

    int toDeviceY(final int value) {
        return value * offsetY / 1440;
    }

    private DrawTarget wrapIfNeeded(DrawTarget real) {
        // Wraps only a real target, only while a data source exists and the anchors call for
        // scaling, and never a target that is already wrapped.
        if ( real != null && dataSource != null && needsWrap( real ) && !real.isWrapped() ) {
            if ( wrapper == null ) {
                wrapper = new ScaledDrawTarget();
            }
            wrapper.setTarget( real );
            wrapper.setDpi( anchorX, anchorY );
            real = wrapper;
        }
        return real;
    }

    private boolean needsWrap(final DrawTarget real) {
        // True when both anchors are set and, on each axis, the anchor differs from the target's
        // DPI or the target's DPI is not 96.
        return anchorX != -1 && anchorY != -1 && ( anchorX != real.getDpiX() || real.getDpiX() != 96 ) && ( anchorY != real.getDpiY() || real.getDpiY() != 96 );
    }

    private void flushWrapper() {
        if ( wrapper != null ) {
            wrapper.release();
        }
    }

    private void drawMessage(final DrawTarget target, final String message) {
        // The message is drawn over the whole chart bounds, with the target clipped to them, in
        // the model's text font and colour.
        target.setTextAlignment( 1 );
        target.setClip( this );
        final CharBuffer text = getTextBuffer();
        text.append( message );
        final SheetModel model = getModel();
        drawLayer( target, model );
        target.drawText( text, this, model.getTextFormat() );
    }

    // Shrinks the bounds by the 72-point margins; popOffset restores them.
    private void pushOffset() {
        // Every method here that calls pushOffset calls popOffset before it returns, so the bounds
        // are back to normal between calls.
        this.grow( -metricX72, -metricY72 );
    }

    private void popOffset() {
        this.grow( metricX72, metricY72 );
    }

    /**
     * Lets the style write its values onto this painter's bounds.
     */
    public void accept(final ShapeStyle on) {
        on.applyTo( this );
    }

    /**
     * Relative anchors are in 1/4000ths of the inner extent, rounded with +2000 and offset by the
     * margin. For an extent 8000 wide and a left of 1000, (1000 * 8000 + 2000) / 4000 = 2000, plus
     * metricX72. Absolute anchors are copied unchanged. The anchor must be a ChartAnchor.
     */
    public void computeBounds(final Anchor anchor, final ShapeStyle out) {
        final ChartAnchor anchorInsets = (ChartAnchor)anchor;
        if ( anchorInsets.isRelative() ) {
            final PaintGroup extent = obtainPoint();
            fillExtent( extent );
            final int extentWidth = extent.width;
            final int extentHeight = extent.height;
            releasePoint();
            out.left = metricX72 + ( anchorInsets.left * extentWidth + 2000 ) / 4000;
            out.top = metricY72 + ( anchorInsets.top * extentHeight + 2000 ) / 4000;
            out.right = metricX72 + ( anchorInsets.right * extentWidth + 2000 ) / 4000;
            out.bottom = metricY72 + ( anchorInsets.bottom * extentHeight + 2000 ) / 4000;
        } else {
            out.left = anchorInsets.left;
            out.top = anchorInsets.top;
            out.right = anchorInsets.right;
            out.bottom = anchorInsets.bottom;
        }
    }

    /**
     * Every event is accepted, whatever the anchor, id or depth.
     */
    public boolean acceptsEvent(final Anchor anchor, final int id, final double z) {
        return true;
    }

    public void onOverlay(final DrawTarget target, final Workbook book, final ShapeStyle anchor) {
    }
}
