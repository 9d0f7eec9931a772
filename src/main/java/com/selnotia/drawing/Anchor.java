package com.selnotia.drawing;

/**
 * Where a drawing item sits on its host; the host maps it to bounds.
 */
public interface Anchor {
    /** The anchor data that describes this anchor for storage. */
    AnchorData getData();
}
