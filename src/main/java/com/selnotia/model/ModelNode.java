package com.selnotia.model;

/**
 * The chart a data model belongs to, as the model sees it: its entries (one per series, kept in
 * step with the model's series), their text elements, and what the chart allows of its data.
 */
public interface ModelNode {

    /** The number of entries, one per series. */
    int getEntryCount();

    /** Removes entry <code>i</code>, as the model removed series <code>i</code>. */
    void removeEntry(int i);

    /** The text element <code>i</code> of kind <code>subtype</code>. */
    TextElement getTextElement(short subtype, int i);

    /** The name series <code>i</code> has when nothing names it. */
    com.selnotia.util.CharBuffer getName(int i);

    /** The most values a series may have. */
    int getPointLimit();

    /** The number of points the chart shows. */
    int getPointCount();

    /** Throws InvalidState when the chart does not allow the features of <code>mask</code>. */
    void checkFeature(int mask) throws com.selnotia.util.InvalidArgumentException;
}
