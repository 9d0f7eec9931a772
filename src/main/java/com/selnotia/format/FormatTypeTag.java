/*
 * A Tags.Tag subtype made from a name; it adds no members.
 */
package com.selnotia.format;

import com.selnotia.util.Tags;

/**
 * The tag of a slot that takes a text format.
 */
public class FormatTypeTag extends Tags.Tag {
    public FormatTypeTag(String name) {
        super(name);
    }
}
