package com.selnotia.render;

import com.selnotia.format.FormatSource;

/**
 * The owner of the line and fill formats of a shape or chart element, whose palette their colours
 * resolve against.
 */
public interface LineFormatHost extends FormatSource {
}
