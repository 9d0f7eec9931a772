/*
 * Pairs a presence flag with a format for a chart text element. A new element does not exist and
 * has an automatic format, and its font object stays the same for the element's lifetime while its
 * contents can change.
 */
package com.selnotia.model;

/**
 * A text element of a chart (a title, a label of a series), as the chart's data model sees it:
 * whether the chart has it, and its format with the font it is drawn in.
 */
public class TextElement {

    /** The format of a text element: automatic, or its own with its own font. */
    public static class Format {
        public final com.selnotia.style.FontFormat font = new com.selnotia.style.FontFormat();
        private boolean automatic = true;

        public boolean isAutomatic() {
            return automatic;
        }

        public void setAutomatic(boolean automatic) {
            this.automatic = automatic;
        }
    }

    public final Format format = new Format();
    private boolean present;

    public boolean exists() {
        return present;
    }

    public void setExists(boolean present) {
        this.present = present;
    }
}
