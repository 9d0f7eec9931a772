package com.selnotia.format;

import com.selnotia.model.Palette;

/**
 * The owner of a format: the chart element or shape whose look the format describes.
 */
public interface FormatSource {
    /** The palette of the book the owner belongs to; the format colors resolve their indexes through it. */
    Palette getPalette();
}
