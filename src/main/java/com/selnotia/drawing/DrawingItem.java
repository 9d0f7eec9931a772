/*
 * Mutable pane shape with anchor, name and id, where id 0 means none yet and DrawingModel.add
 * gives one.
 */
package com.selnotia.drawing;

/**
 * One shape of a drawing pane, placed on the host by its anchor.
 */
public class DrawingItem {
    private Anchor anchor;
    public String name;
    public int id;

    public DrawingItem(Anchor anchor) {
        this.anchor = anchor;
    }

    public Anchor getAnchor() {
        return anchor;
    }

    public void setAnchor(Anchor anchor) {
        this.anchor = anchor;
    }
}
