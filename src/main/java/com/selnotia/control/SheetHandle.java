/*
 * Gathers, in one interface that is also a ViewHandle and Shared, what the object-drawing code
 * asks of a sheet view: host, render settings, panes by index, model, cache, frame, drawing,
 * editors for drawn objects and an edit check. SheetCache holds one of these and calls its repaint
 * when flushed.
 */
package com.selnotia.control;

import com.selnotia.drawing.DrawingContainer;
import com.selnotia.graphics.RenderSettings;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Shared;
import com.selnotia.view.ViewHandle;
import com.selnotia.view.ViewHost;

/**
 * The handle a sheet view gives to the code that draws and edits the objects over its cells.
 */
public interface SheetHandle extends ViewHandle, Shared
{
    ViewHost getHost();

    RenderSettings getRenderSettings();

    void beginUpdate();

    void endUpdate();

    void checkEdit(DrawObject object, short mode) throws InvalidArgumentException;

    Pane getPane(int pane);

    SheetModel getModel();

    SheetCache getSheetCache();

    int getMaxRow();

    ContainerFrame getFrame();

    boolean isPaneVisible(int pane);

    ObjectEditor createEditor(DrawObject object, ViewHost host);

    boolean hasDrawing();

    DrawingContainer getDrawing();
}
