/*
 * Pairs a sheet with the control view of the panel showing it; both references are final, set once
 * by the constructor and taken as given, without null checks.
 */
package com.selnotia.ss;

import com.selnotia.view.ControlView;

/**
 * The panel a sheet is shown in as its controls see it: the sheet view that paints its panes, and
 * the panel's own view, whose layer the controls are painted in.
 */
public class SheetPanes {

    /** the view of the panel; the controls shown on it are painted in its layer */
    public final ControlView view;
    public final WorkbookSheet sheet;

    public SheetPanes(ControlView view, WorkbookSheet sheet)
    {
        this.view = view;
        this.sheet = sheet;
    }
}
