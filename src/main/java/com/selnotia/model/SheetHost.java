package com.selnotia.model;

import com.selnotia.drawing.DrawingContext;
import com.selnotia.drawing.DrawingEvent;
import com.selnotia.font.PageSetup;
import com.selnotia.util.Workbook;

/**
 * The owner of a chart model: the shape or chart sheet that shows it, with the book and data it
 * reads.
 */
public interface SheetHost {
    void setRepaintPending(boolean pending);

    SheetInfo getSheetInfo();

    DrawingContext getDrawingContext();

    Workbook getWorkbook();

    PageSetup getPageSetup();

    /** True while the host is being edited and changes arrive one by one. */
    boolean isBusy();

    boolean isResizable();

    void addEvent(DrawingEvent listener);

    void removeEvent(DrawingEvent listener);

    void addListener(DrawingEvent listener);

    void removeListener(DrawingEvent listener);

    void notifyListener(DrawingEvent listener);
}
