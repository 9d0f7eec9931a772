/*
 * Declares how a chart element's fill is read and changed: its name, its two colours, checks on
 * its picture, its opacity, and patterns picked by their index in the pattern catalog.
 * applyPattern writes a pattern with its colours, and clearFill empties the fill.
 */
package com.selnotia.format;

import com.selnotia.enums.FillSpec;

/**
 * The options of a chart element's fill as its format dialog and the public API see them: the
 * picture, the pattern and its colours, and the opacity.
 */
public interface FillOptions {

    void setName(String value);

    String getName();

    /** the gradient of a fill that shows a pattern picture, null for any other fill */
    FillSpec buildColor();

    Color2 foreColorValue();

    Color2 backColorValue();

    /** a gradient from value to the automatic background */
    void setColorPair(Color2 value);

    boolean isPictureOnly();

    boolean hasPictureFill();

    /** shows pattern patternIndex of the pattern catalog in the two colours */
    void applyPattern(int patternIndex, Color2 foreColor, Color2 backColor);

    /** the index of the pattern the fill's picture shows */
    int readPatternId();

    void clearFill();

    double getOpacityValue();

    void setOpacityValue(double value);

    boolean isSolidOnly();
}
