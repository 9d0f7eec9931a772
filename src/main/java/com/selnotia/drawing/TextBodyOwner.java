/*
 * TextBox implements this: it turns the text set here into its shape's text and keeps the default
 * font only for itself.
 */
package com.selnotia.drawing;

import com.selnotia.text.TextFontProperties;
import com.selnotia.text.TextProperties;

/**
 * What a text body is read into: its body properties, its text and the font of runs that set none.
 */
public interface TextBodyOwner {

    TextProperties getBodyProperties();

    void setText(String text);

    TextFontProperties getDefaultFontProperties();

    void setDefaultFontProperties(TextFontProperties properties);
}
