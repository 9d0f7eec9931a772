/*
 * Pairs a drawing shape's text content with a lock flag that starts set and a record offset that
 * starts unassigned.
 */
package com.selnotia.ss;

import com.selnotia.model.TextContent;

/**
 * The text of a drawing shape and its lock flag. offset is where the shape's text record goes in
 * the serialized drawing, -1 when it has none.
 */
public class TextInfo {

    public int offset = -1;
    public TextContent content;
    public boolean locked = true;

    public TextInfo(TextContent content)
    {
        this.content = content;
    }
}
