package com.selnotia.ss;

import com.selnotia.view.ControlView;

/**
 * The panel a sheet is shown in as its controls see it: the painters of its panes, the pane that
 * is current, and the panel's own view, whose layer the controls are painted in.
 */
public class SheetPanes {

    /** the view of the panel; the controls shown on it are painted in its layer */
    public final ControlView view;
    private final GridPainter[] panes;
    private int current;

    public SheetPanes(ControlView view, GridPainter... panes)
    {
        this.view = view;
        this.panes = panes;
    }

    /** the pane that has the active cell */
    public GridPainter getCurrent()
    {
        return panes[current];
    }

    public void setCurrent(int id)
    {
        for (int i = 0; i < panes.length; i++)
            if (panes[i].getId() == id)
                current = i;
    }

    /** the painter of pane id (the current one when there is no such pane), prepared with flags when it was not yet */
    public GridPainter getPainter(int id, int flags)
    {
        GridPainter pane = getCurrent();
        for (GridPainter p : panes)
            if (p.getId() == id)
                pane = p;
        if (pane.state == 0)
            pane.prepare(flags);
        return pane;
    }
}
