/*
 * Declares what a selection edit must offer: a type code and bounds that tell how it shapes the
 * selection, plus hooks to refresh, clear, apply, commit and deactivate it.
 */
package com.selnotia.spreadsheet;

/**
 * An edit that works on a selection: its type tells how its bounds take part in the selection's
 * bounds (0 none, 2 the only bounds, others one among several).
 */
public interface Edit {
    short getType();

    Bounds getBounds();

    /** Brings the edit's bounds up to the selection's current state. */
    void update();

    /** Drops what the edit holds for the selection. */
    void clear();

    /** Applies the pending change to the sheets. */
    void apply();

    /** Finishes the edit and keeps its change. */
    void commit();

    /** Called when the edit stops being the active one. */
    void deactivate();
}
