/*
 * Keeps a list of views and a list of those waiting to be painted. add and invalidate fill the
 * second list, and each paint empties it, even for views the clip skipped.
 */
package com.selnotia.font;

import com.selnotia.view.ControlView;

import java.util.ArrayList;
import java.util.List;

/**
 * The views painted over a panel, in the order they are painted; views refreshed since the last
 * paint are painted again by the next one.
 */
public class Layer
{
	private final List<ControlView> views = new ArrayList<ControlView>();
	private final List<ControlView> invalid = new ArrayList<ControlView>();

	public void add(ControlView view)
	{
		views.add(view);
		view.setLayer(this);
		invalidate(view);
	}

	public void remove(ControlView view)
	{
		views.remove(view);
		invalid.remove(view);
		view.setLayer(null);
	}

	/** Marks the view to be painted again. */
	public void invalidate(ControlView view)
	{
		// Views not in the layer, and views already marked, are ignored.
		if (views.contains(view) && !invalid.contains(view))
			invalid.add(view);
	}

	public boolean isValid()
	{
		return invalid.isEmpty();
	}

	/**
	 * Paints the views that cross the clip (x, y, width, height) of the panel, each with its
	 * corner as the origin; with <code>changedOnly</code> only those refreshed since the last paint.
	 */
	public void paint(Painter g, int x, int y, int width, int height, boolean changedOnly)
	{
		Rect clip = new Rect(x, y, width, height);
		// The loop runs over a copy, so views can be added or removed while painting.
		for (ControlView view : new ArrayList<ControlView>(views)) {
			Rect b = view.getBounds();
			if (changedOnly && !invalid.contains(view))
				continue;
			if (b.left >= clip.getRight() || b.top >= clip.getBottom() || b.getRight() <= clip.left || b.getBottom() <= clip.top)
				continue;
			g.translate(b.left, b.top);
			try {
				// For example, a view at (100,50) sized 40 by 30, under a clip at (120,60) sized
				// 200 by 100, paints from (20,10) with width 40 and height 30.
				view.paint(g, Math.max(0, x - b.left), Math.max(0, y - b.top), Math.min(b.width, clip.getRight() - b.left),
						Math.min(b.height, clip.getBottom() - b.top));
			} finally {
				// Restoring the origin in finally keeps the painter's origin correct even when a
				// view throws.
				g.translate(-b.left, -b.top);
			}
		}
		invalid.clear();
	}
}
