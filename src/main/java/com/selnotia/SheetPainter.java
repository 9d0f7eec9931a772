package com.selnotia;

import com.selnotia.render.CellStyle;
import com.selnotia.render.CellModel;
import com.selnotia.paint.PrintRequest;
import com.selnotia.paint.PrintResult;
import com.selnotia.model.Palette;
import com.selnotia.format.ShapeStyle;
import com.selnotia.format.Paint;
import com.selnotia.format.DrawTarget;
import com.selnotia.util.LockingContext;
import com.selnotia.util.ObjectPool;
import com.selnotia.util.ObjectCache;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.print.PrinterJob;

import javax.swing.SwingUtilities;

/**
 * SheetPainter draws a sheet image onto an AWT container. Colors, drawing state,
 * dimensions and sizes are handled through the {@link com.selnotia.format.DrawTarget DrawTarget}
 * class.<br></br>
 *
 * Paint requests lock the painter's {@link com.selnotia.util.LockingContext LockingContext},
 * take a pooled {@link com.selnotia.format.DrawTarget DrawTarget} and paint onto the
 * container given through {@link #setContainer setContainer(c)}. The state set through
 * {@link #setActive setActive} is reported through {@link #syncActive syncActive}.
 */
public class SheetPainter extends com.selnotia.paint.Graphics2
{
	private transient boolean active, initialized, needsRefresh;
	private transient boolean lastActive, sizeDirty;
	private transient Container container;
	private transient Palette palette;
	private transient ObjectCache formatCache, colorCache;
	private transient FormatKey formatKey = new FormatKey();
	private transient ColorKey colorKey = new ColorKey();
	private transient DrawState drawState = new DrawState(this);
	private transient TextState textState = new TextState(this);
	private static String[] keyNames = null;
	private DrawTarget pool;
	
	/**
	 * @See com.selnotia.paint.Graphics2#createPrintResult(PrintRequest, java.awt.print.PrinterJob)
	 */
	@Override
	public PrintResult print(PrintRequest req, PrinterJob job)
	{
		return new SheetPrintResult(req, container, this, getLockingContext(), job);
	}
	
	/**
	 * @See com.selnotia.paint.Graphics2#createPaint()
	 */
	@Override
	public Paint newPaint()
	{
		return new SheetPaint();
	}
	
	/**
	 * @see com.selnotia.paint.Graphics2#dispose()
	 */
	@Override
	public void dispose()
	{
		// The context's pool is cleared before the superclass is disposed, and the local free list
		// is dropped after.
		LockingContext c = getLockingContext();
		if(c != null)
		{
			ObjectPool pool = c.getPool();
			if(pool != null)
				pool.clear();
		}

		super.dispose();
		pool = null;

		if(formatCache != null)
			formatCache.clear();
		if(colorCache != null)
			colorCache.clear();
		
		drawState.dispose();
		textState.dispose();
	}
	
	/**
	 * Marks the size of this sheet painter as invalid.<p>
	 * 
	 * The bounds of the container are read again the next time
	 * painting begins.
	 */
	public void markSizeDirty()
	{
		sizeDirty = true;
	}

	/**
	 * Returns the color for the specified 32-bit encoded ARGB value.<p>
	 *
	 * Values returned by this method are cached on a color basis
	 * and reused.
	 *
	 * @param argb the 32-bit encoded ARGB value
	 */
	public Color argbColor(int argb)
	{
		// The unsigned shift keeps alpha in 0..255 for negative ints, e.g. 0x80FF0000 gives a=128,
		// r=255, g=0, b=0.
		return colorOf(argb >>> 24, (argb >>> 16) & 0xFF, (argb >>> 8) & 0xFF, argb & 0xFF);
	}
	
	/**
	 * Returns the color for the specified channel values.<p>
	 * Values returned by this method are cached on a color basis and
	 * reused.<br></br>
	 *
	 * @param a the alpha channel value for the color
	 * @param r the red channel value for the color
	 * @param g the green channel value for the color
	 * @param b the blue channel value for the color
	 */	
	public Color colorOf(int a, int r, int g, int b)
	{
		// The shared colorKey is only a lookup probe. Note that set takes r, g, b, a while this
		// method takes a first.
		colorKey.set(r, g, b, a);
		ObjectCache cache = getColorCache();
		ColorKey c = (ColorKey)cache.get(colorKey);
		
		if(c == null)
		{
			//create cached copy
			c = new ColorKey(r, g, b, a);
			c.copyFrom(colorKey);
			cache.add(c);
		}

		return c;
	}

	/**
	 * Returns a color for the specified palette index or encoded color value.<p>
	 *
	 * Indices inside the palette are resolved through the current palette.
	 * Other values are read as an alpha byte above a 24-bit RGB value; an alpha
	 * of 1 on an RGB value that is also a palette index is taken as 0. Such
	 * colors are cached and reused.<br></br>
	 *
	 * @param index the palette index or encoded color value
	 */
	public Color paletteColor(int index)
	{
		// Palette indices give a new, uncached Color. The assignment inside the first argument
		// runs before green and blue are read, so all three channels use the resolved index.
		if(index >= 0 && index < Palette.size())
			return new Color(Palette.red(index = palette.getColor(index)),
					Palette.green(index), Palette.blue(index));

		// For example, 0x01000005 gives rgb 5 and alpha 1. If 5 is a palette index, alpha drops to
		// 0 below.
		int rgb = (index & 0xFFFFFF), alpha = index >>> 24;

		if(alpha == 1 && rgb >= 0 && rgb < Palette.size())
			--alpha;

		return colorOf(alpha,
				Palette.red(rgb),
				Palette.green(rgb),
				Palette.blue(rgb));
	}
	
	/**
	 * Returns whether the container of this painter is displayable.
	 * 
	 * @see com.selnotia.paint.Graphics2#isDisplayable()
	 */
	@Override
	public boolean isDisplayable()
	{
		return container.isDisplayable();
	}
	
	/**
	 * @see com.selnotia.paint.Graphics2#obtainContainerState()
	 */ 
	@Override
	public DrawTarget beginDraw()
	{
		// Component.getGraphics returns null for a container that is not displayable, and
		// acquireState then returns null.
		return obtainStateIn(container, container.getGraphics(), this, true);
	}
	
	/**
	 * Returns a DrawTarget for this painter's container and the given
	 * Graphics object.<p>
	 *
	 * Targets are pooled; acquired DrawTargets should be released through the 
	 * {@link #release(com.selnotia.format.DrawTarget)
	 * release} method of this painter.
	 */
	public DrawTarget obtainState(Graphics g)
	{
		return obtainStateIn(container, g, this, false);
	}
	
	/**
	 * Returns a DrawTarget for the given canvas and Graphics object, or null
	 * if the Graphics object is null. Targets are pooled; acquired DrawTargets
	 * should be released through the 
	 * {@link #release(com.selnotia.format.DrawTarget)
	 * release} method of this painter.<br></br>
	 *
	 * @param c the canvas for which this target is provided
	 * @param g the Graphics object for which this target is provided
	 * @param gm the painter manager handed to the target
	 * @param inactive the flag handed to the target
	 */
	public DrawTarget obtainStateIn(Container c, Graphics g, com.selnotia.paint.Graphics2 gm, boolean inactive)
	{
		return acquireState(c, g, gm, inactive, getLockingContext());
	}
	
	public synchronized DrawTarget acquireState(Component c, Graphics g,
			com.selnotia.paint.Graphics2 gm, boolean inactive, LockingContext cx)
	{
		if(g != null)
		{
			// The pool is a singly linked free list threaded through DrawTarget.next. The head is
			// popped, and its link is cleared so the handed-out target does not keep the rest of
			// the list.
			DrawTarget state = pool;
			if(state != null)
			{
				pool = state.next;
				state.next = null;
			}
			else
				state = new PanelSizer();
			
			//To be restored after we're done with the context...
			state.attach(c, g, gm, inactive, cx);
			return state;
		}

		return null;
	}
	
	/**
	 * Returns the palette that this painter should use.
	 */
	public Palette currentPalette()
	{
		return (getOwner().getPalette());
	}
	
	/**
	 * Returns the object cache this paint manager uses for
	 * formatting requests, created lazily.
	 */
	private ObjectCache getFormatCache()
	{
		if(formatCache == null)
			formatCache = new ObjectCache(getLockingContext());
		
		return formatCache;
	}
	
	/**
	 * Returns the object cache this paint manager uses for
	 * color requests, created lazily.
	 */
	private ObjectCache getColorCache()
	{
		if(colorCache == null)
			colorCache = new ObjectCache(getLockingContext());
		
		return colorCache;
	}
	
	/**
	 * A system method. For internal use only.<p>
	 *
	 * Returns the draw state companion to this painter.
	 */
	DrawState getDrawState()
	{
		return drawState;
	}
	
	/**
	 * A system method. For internal use only.<p>
	 *
	 * Returns the text state companion to this painter.
	 */
	TextState getTextState()
	{
		return textState;
	}
	
	/**
	 * Adopts the current palette if it has changed and is not null.
	 */
	public void refreshPalette()
	{
		Palette p = currentPalette();
		// A null palette keeps the previous one.
		if(p == palette)
			return;
		else if(p != null)
			palette = p;
	}
	
	/**
	 * Returns the current activity status of the SheetPainter.
	 */
	public boolean isActive()
	{
		return active;
	}
	
	/**
	 * Paints this painter's sheet canvas on the given graphics within its
	 * clip bounds, holding the container's tree lock while painting.
	 * 
	 * @param g the Graphics environment for drawing this container
	 */
	public void paint(Graphics g)
	{
		if(isReady())
		{
			Rectangle r = g.getClipBounds();
			Object lk = container.getTreeLock();
			DrawTarget target;

			synchronized(lk)
			{
				try
				{
					// checkInterrupted in finally runs whether beginPaint fails or rendering
					// throws.
					if(beginPaint())
					{						
						renderer.invalidate();
						target = obtainStateIn(container, g, this, false);
						renderer.paint(target, r.x, r.y, r.width, r.height);
						release(target);
					}
				}
				finally {checkInterrupted();} 
			}
		}
	}

	/**
	 * Prints this painter's sheet canvas on the given graphics within its
	 * clip bounds, holding the container's tree lock while printing.
	 * 
	 * @param g the Graphics environment for drawing this container
	 */
	public void printGraphics(Graphics g)
	{
		if(!isReady())
			return;
		
		Rectangle r = g.getClipBounds();
		Object lk = container.getTreeLock();
		DrawTarget target;

		synchronized(lk)
		{
			try
			{
				if(beginPaint())
				{						
					renderer.invalidate();
					target = obtainStateIn(container, g, this, false);
					renderer.print(target, r.x, r.y, r.width, r.height);
					release(target);
				}
			}
			finally {checkInterrupted();} 
		}
	}
	
	/**
	 * Releases a previously acquired DrawTarget.
	 *
	 * @param target the target being reset
	 * @see #release(com.selnotia.format.DrawTarget)
	 */
	@Override
	public void endDraw(DrawTarget target)
	{
		release(target);
	}	
	
	/**
	 * Releases a previously acquired DrawTarget.<p>
	 *
	 * The DrawTarget is reset and returned to this painter's pool,
	 * from which later requests for a target are served.<p>
	 *
	 * @param target the target being reset
	 */
	public synchronized void release(DrawTarget target)
	{
		// Pushes the target back as the new head. Releasing the same target twice makes it point
		// to itself, so each acquired target must be released exactly once.
		target.reset();
		target.next = pool;
		pool = target;
	}

	/**
	 * Repaints the given region of the container.
	 *
	 * @param x the target x
	 * @param y the target y
	 * @param width the target width
	 * @param height the target height
	 */
	@Override
	public void repaint(int x, int y, int width, int height)
	{
		container.repaint(x, y, width, height);
	}
	
	/**
	 * Adopts a new value for this painter's on ("active") property.
	 * @param a the new active state
	 */
	public void setActive(boolean a)
	{
		this.active = a;
	}	
	
	/**
	 * Sets the container this painter draws on.<br></br>
	 *
	 * @param container the new container
	 */
	public void setContainer(Container container)
	{
		if(this.container != container)
			this.container = container;
	}

	@Override
	public void refresh()
	{
		//No action
	}
	
	/**
	 * Locks the current LockingContext for painting. Retries while the
	 * context is replaced during locking, and returns false if the painter
	 * is disposed or has no context.<p>
	 */
	boolean beginPaint()
	{										
		// Loops because the context can be replaced while this thread waits for its lock. On true,
		// the lock of the current context is held by this thread; a context that was swapped out
		// is unlocked before retrying.
		while(!disposed)
		{
			LockingContext c = getLockingContext();
			if(c == null)
				return false;
			
			c.lockCurrentThread();
	
			//Check if we've been reassigned or poisoned.
			if(c == getLockingContext() && !disposed)
			{
				c.ensurePool();
				// Order matters. canPaint is only tried until it first succeeds, and a pending
				// refresh runs only on the call that first sets initialized.
				if(!initialized && (initialized = canPaint()) && needsRefresh)
				{
					needsRefresh = false;
					refresh();
				}
				
				checkResize();
				return true;
			}
			else
				c.unlockCurrentThread();
		}
		
		return false;
	}
	
	public void syncActive()
	{
		// Calls refresh only when the active flag differs from the last synced value.
		if(active != lastActive)
		{
			lastActive = active;
			refresh();
		}
	}

	private void checkResize()
	{
		if(sizeDirty)
		{
			sizeDirty = false;
			// The flag is cleared first, so a failed bounds read is not retried until
			// markSizeDirty is called again.
			try
			{
				Rectangle r = container.getBounds();
				// Only a real change in size triggers sizeChanged and a renderer invalidation.
				if(width != r.width || height != r.height)
				{
					width = r.width;
					height = r.height;
					sizeChanged();
					renderer.invalidate();
				}
			}
			catch(Throwable thr) {/***/}
		}
	}
	
	private boolean canPaint()
	{
		// Painting is considered possible only with a positive size and a showing container, on
		// the event dispatch thread.
		return (width > 0 && height > 0 && container != null && 
				container.isShowing() && SwingUtilities.isEventDispatchThread());
	}
	
	/**
	 * Returns a format for the provided range and overlay. If an equivalent
	 * format was already derived previously, the cached format is returned
	 * instead.<p>
	 * 
	 * @param range the range defining the format
	 * @param overlay the shape style defining the format
	 */
	@Override
	public CellStyle getCellStyle(CellModel range, ShapeStyle overlay)
	{
		// Kind 1 keys on its base as well as the range itself.
		if(range.kind == 1)
			formatKey.set(range.base, range, overlay);
		else
			formatKey.set(range, overlay);
		
		ObjectCache cache = getFormatCache();
		CellStyle fmt = (CellStyle)cache.get(formatKey);
		if(fmt == null)
			cache.add(fmt = new CellStyle(range, overlay));
		
		// The shared key is cleared so it holds no reference to the range or overlay between
		// calls.
		formatKey.clear();
		return fmt;
	}
}
