package com.selnotia.format;

/**
 * The owner of a format: the chart element or shape whose look the format describes.
 */
public interface FormatSource {
}
