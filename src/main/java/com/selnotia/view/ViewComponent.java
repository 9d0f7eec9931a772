/*
 * Base for views painted inside a host, with bounds, child views kept in an array indexed by slot,
 * and per-view settings made by createSettings. Bounds flow down through updateBounds and layout,
 * repaint requests flow up to the host, and markChanged reports to the container. In copying,
 * resolve makes a view's copy once, registers it under the view's stamp and only then fills it, so
 * every reference to the view within one copy gets the same object. changed is set by changes and
 * copies and is cleared only by paint.
 */
package com.selnotia.view;

import com.selnotia.base.BookObject;
import com.selnotia.control.ContainerFrame;
import com.selnotia.font.Rect;
import com.selnotia.graphics.Box;
import com.selnotia.graphics.GraphicsContext;
import com.selnotia.graphics.RenderSettings;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;
import com.selnotia.util.SharedConst;
import com.selnotia.util.SharedLink;

/**
 * A view of a book shown in a host component: it has bounds in the host, child views in
 * numbered slots, and paints itself through graphics the host gives. A view is copied once per
 * copy context; references to it within the same copy resolve to that one copy.
 */
public abstract class ViewComponent extends MutableConst implements SharedLink
{
    /** The container the view is placed in, or null. */
    protected ViewContainer container;

    private BookObject book;
    private ViewHost host;
    private final Rect bounds = new Rect();
    private Object[] children = new Object[4];
    private ViewSettings settings;
    private boolean active;
    private boolean changed;
    /** Set while the whole view waits to be painted again, so parts need not be invalidated one by one. */
    protected boolean forceRefresh;
    /**
     * Key of this view's registration in a copy context; it is -1 until the view is first
     * registered.
     */
    private long stamp = -1;

    protected ViewComponent(BookObject book, ViewHost host)
    {
        this.book = book;
        this.host = host;
        settings = createSettings();
    }

    protected ViewComponent(ViewComponent other, CopyContext copyinfo)
    {
        // Only book and host are taken here; copyFrom sets the rest.
        book = other.book;
        host = other.host;
        settings = createSettings();
    }

    /** A new, empty view of the same kind, to be copied into. */
    protected abstract Mutable createInstance(CopyContext copyinfo);

    /** Copies the state of <code>other</code> into this view. */
    protected void copyFrom(Const other, CopyContext copyinfo)
    {
        // Requires other to be a ViewComponent. Copies bounds, the active flag and three settings
        // fields one by one into this view's own settings object; book, children, container and
        // stamp are not copied, and the copy is marked changed so that it gets painted.
        ViewComponent view = (ViewComponent) other;
        host = view.host;
        bounds.set(view.bounds);
        active = view.active;
        settings.horizontalDpi = view.settings.horizontalDpi;
        settings.verticalDpi = view.settings.verticalDpi;
        settings.opaque = view.settings.opaque;
        changed = true;
    }

    @Override
    public final Mutable newInstance(CopyContext copyinfo)
    {
        return createInstance(copyinfo);
    }

    @Override
    public final void copy(Const other, CopyContext copyinfo)
    {
        copyFrom(other, copyinfo);
    }

    /** Whether this view already has its copy in the context. */
    public boolean isShared(CopyContext copyinfo)
    {
        // A null context counts as not shared.
        return copyinfo != null && copyinfo.contains(stamp);
    }

    /** The copy of this view in the context, made and registered on the first call. */
    public SharedConst resolve(CopyContext copyinfo)
    {
        // Unlike isShared and getCopy, this method requires a non-null copyinfo.
        if (copyinfo.contains(stamp))
            return copyinfo.lookup(stamp, this);
        ViewComponent copy = (ViewComponent) newInstance(copyinfo);
        // Registering before copy means that if filling the copy reaches this view again, the
        // lookup returns the copy being filled instead of starting a second copy.
        stamp = copyinfo.register(this, copy);
        copy.copy(this, copyinfo);
        return copy;
    }

    @Override
    public SharedConst resolveShared(SharedConst copy, CopyContext copyinfo)
    {
        return resolve(copyinfo);
    }

    @Override
    public SharedConst getEmptyConst()
    {
        return null;
    }

    @Override
    public boolean hasSharedCopy(CopyContext copyinfo)
    {
        return isShared(copyinfo);
    }

    @Override
    public SharedConst getCopy(CopyContext copyinfo)
    {
        // Without a context, the view stands for itself.
        return copyinfo != null ? copyinfo.lookup(stamp, this) : this;
    }

    @Override
    public void linkCopy(SharedConst copy, CopyContext copyinfo)
    {
        // Registers a copy made elsewhere, so later resolve calls in the same context return that
        // copy.
        stamp = copyinfo.register(this, copy);
    }

    /** The book this view was made with when it was given none. */
    protected BookObject createDefaultBook()
    {
        return book;
    }

    /** Shows another book; the view is painted anew. */
    public void setBook(BookObject book)
    {
        this.book = book;
        markChanged();
    }

    /** The book shown. */
    public BookObject getBook()
    {
        return book;
    }

    /** The context of the book shown: the lock that every change to the book and its views holds. */
    public com.selnotia.util.Workbook getEnvironment()
    {
        return getBook().getContext();
    }

    public ViewHost getHost()
    {
        return host;
    }

    /** Shows the view in <code>host</code>, which may be made after the view. */
    public void attachHost(ViewHost host)
    {
        this.host = host;
        invalidateView();
    }

    public ViewSettings getSettings()
    {
        return settings;
    }

    protected ViewSettings createSettings()
    {
        return new ViewSettings();
    }

    public RenderSettings getRenderSettings()
    {
        return new RenderSettings();
    }

    public void beginUpdate()
    {
        // beginUpdate and endUpdate must be paired, since they lock and unlock the environment of
        // the book currently shown.
        getEnvironment().lock();
    }

    public void endUpdate()
    {
        getEnvironment().unlock();
    }

    public void setContainer(ViewContainer container)
    {
        this.container = container;
    }

    /** The frame the view is placed in, or null when its container is none. */
    public ContainerFrame getFrame()
    {
        // Any container that is not a ContainerFrame yields null.
        return container instanceof ContainerFrame ? (ContainerFrame) container : null;
    }

    /** Puts <code>child</code> in slot <code>slot</code>; a child view is placed in this view's container. */
    public void registerChild(int slot, Object child)
    {
        if (slot >= children.length)
            children = java.util.Arrays.copyOf(children, slot + 4);
        children[slot] = child;
    }

    public Object getChild(int slot)
    {
        // A slot beyond the array reads as empty.
        return slot < children.length ? children[slot] : null;
    }

    /** Empties slot <code>slot</code>; a child view in it is disposed. */
    public void removeChild(int slot)
    {
        if (slot < children.length && children[slot] != null)
        {
            // Disposing a child view in turn empties that child's own slots, so the whole subtree
            // is released.
            if (children[slot] instanceof ViewComponent)
                ((ViewComponent) children[slot]).dispose();
            children[slot] = null;
        }
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public boolean isActive()
    {
        return active;
    }

    /** On screen: active and shown by a host that is showing. */
    public boolean isShowing()
    {
        // A view without a host is never showing, whatever its own flag says.
        return active && host != null && host.isShowing();
    }

    /** Whether the view can be shown at all. */
    public boolean isViewEnabled()
    {
        return true;
    }

    /** Gets the view ready to be painted. */
    public void prepareView()
    {
    }

    public void getBounds(Rect rect)
    {
        rect.set(bounds);
    }

    /** Moves the view to <code>rect</code> and lays it out again when it changed. */
    public void updateBounds(Rect rect)
    {
        // Setting equal bounds does nothing, so layout runs only on a real change.
        if (!bounds.equals(rect))
        {
            bounds.set(rect);
            layout();
        }
    }

    /** Lays out the child views within the bounds. */
    public void layout()
    {
        // Each child gets this view's whole rectangle and passes it on to its own children through
        // updateBounds.
        for (Object child : children)
            if (child instanceof ViewComponent)
                ((ViewComponent) child).updateBounds(bounds);
    }

    public void markChanged()
    {
        changed = true;
        // Without a container, only the flag is set.
        if (container != null)
            container.childChanged(this);
    }

    public boolean isChanged()
    {
        return changed;
    }

    /** What is shown is out of date: the whole view is painted again. */
    public void invalidateView()
    {
        changed = true;
        forceRefresh = true;
        repaint();
    }

    /** Paints the view again once the host gets to it. */
    public void invalidateLater()
    {
        // Unlike invalidateView, this leaves changed as it is.
        forceRefresh = true;
        repaint();
    }

    /** Takes the area the host gives the view as its bounds. */
    public void syncSize()
    {
        // Nothing happens when there is no host or the host gives no rectangle.
        Rect rect = host != null ? host.getViewBounds() : null;
        if (rect != null)
            updateBounds(rect);
    }

    public void repaint()
    {
        // A view with no host, or with an empty size, requests no repaint.
        if (host != null && bounds.getWidth() > 0 && bounds.getHeight() > 0)
            host.repaint(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
    }

    public void repaintBox(Box box)
    {
        if (host != null)
            host.repaint(box.left, box.top, box.width(), box.height());
    }

    public GraphicsContext createGraphics()
    {
        return host != null ? host.createGraphics() : null;
    }

    public void releaseGraphics(GraphicsContext context)
    {
        if (context != null)
            context.dispose();
    }

    /** Paints the child views that overlap the area (x, y, width, height). */
    public void paint(GraphicsContext context, int x, int y, int width, int height)
    {
        // The area becomes a box with corners (x, y) and (x + width, y + height) for the overlap
        // test.
        Box area = new Box(x, y, x + width, y + height);
        for (Object child : children)
            if (child instanceof ViewComponent)
            {
                ViewComponent view = (ViewComponent) child;
                Box box = new Box(view.bounds.left, view.bounds.top, view.bounds.getRight(), view.bounds.getBottom());
                // Each overlapping child receives the same whole area, not an area cut to its own
                // bounds.
                if (box.intersects(area))
                    view.paint(context, x, y, width, height);
            }
        // Clearing both flags marks the view as painted; a later markChanged or invalidate starts
        // the cycle again.
        changed = false;
        forceRefresh = false;
    }

    /** Paints the child views over one pane of the view, within <code>box</code>. */
    protected void paintPane(GraphicsContext context, com.selnotia.control.Pane pane, Box box)
    {
        // Every child view is painted within the box under the clip, with no overlap test, and the
        // clip is restored afterwards.
        context.setClip(box);
        for (Object child : children)
            if (child instanceof ViewComponent)
                ((ViewComponent) child).paint(context, box.left, box.top, box.width(), box.height());
        context.restoreClip();
    }

    @Override
    public void dispose()
    {
        // Empties every slot, disposing child views, then drops container and host, after which
        // repaint does nothing and createGraphics returns null; the book is kept.
        for (int i = 0; i < children.length; i++)
            removeChild(i);
        container = null;
        host = null;
    }
}
