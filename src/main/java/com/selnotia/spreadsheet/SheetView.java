package com.selnotia.spreadsheet;

/**
 * The view of a sheet as its host shows it: the engine that paints it, reached through the host.
 */
public class SheetView {
    private final SheetHost host;

    public SheetView(SheetHost host) {
        this.host = host;
    }

    public SheetHost getHost() {
        return host;
    }

    public SheetPainter getEngine() {
        return host.getHost();
    }
}
