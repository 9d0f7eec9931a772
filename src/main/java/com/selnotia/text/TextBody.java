/*
 * Holds one TextProperties for its whole life, while the rich text and the runs can be swapped
 * through setters; getText reads the characters from the current rich text.
 */
package com.selnotia.text;

/**
 * The text of a shape as a text body holds it: body and paragraph properties, the text with its
 * runs.
 */
public class TextBody {

    private final TextProperties properties = new TextProperties();
    private RichTextUtil richText = new RichTextUtil();
    /**
     * Stays null until setRuns is called, and is kept apart from the runs field of the rich text.
     */
    private RichTextRuns runs;

    public TextProperties getProperties() {
        return properties;
    }

    public String getText() {
        return richText.toString();
    }

    public RichTextUtil getRichText() {
        return richText;
    }

    public void setRichText(RichTextUtil richText) {
        this.richText = richText;
    }

    /** the runs of the text, or null when it has none of its own */
    public RichTextRuns getRuns() {
        return runs;
    }

    public void setRuns(RichTextRuns runs) {
        this.runs = runs;
    }
}
