/*
 * Holds a chart text's properties: each getter returns its field, and each setter stores its
 * argument with no check or conversion. No field is derived from another, so whoever changes one,
 * such as the rotation, must update related ones, such as the orientation code or flags, as well.
 */
package com.selnotia.format;

/**
 * The text properties of a chart text as a binary file stores them: alignment, line style and
 * orientation codes and the wrap flag. The orientation flag is set while the orientation comes
 * from elsewhere (the default) rather than from the code.
 */
public class FormatRecord {
    /**
     * A new record starts with horizontal code 1 and every other code at 0.
     */
    private int horizontalAlignmentCode = 1;
    private int verticalAlignmentCode;
    private int lineStyleCode;
    private int orientationCode;
    /**
     * Starts true, like autoRotate, so a new record takes its orientation from elsewhere until the
     * flag is cleared.
     */
    private boolean orientationFlag = true;
    /**
     * wrapText and wordWrap are separate fields; setting one leaves the other as it was.
     */
    private boolean wrapText;
    private int rotation;
    /**
     * Independent of rotation: setting a rotation does not clear this flag.
     */
    private boolean autoRotate = true;
    private int readingOrder;
    private boolean wordWrap;
    private boolean shrinkToFit;
    private boolean multiLine;
    /**
     * autoFit, shrinkToFit and multiLine all start false and are not tied to each other.
     */
    private boolean autoFit;
    private FontFormat font;

    public int getHorizontalAlignmentCode() {
        return horizontalAlignmentCode;
    }

    public void setHorizontalAlignmentCode(int code) {
        this.horizontalAlignmentCode = code;
    }

    public int getVerticalAlignmentCode() {
        return verticalAlignmentCode;
    }

    public void setVerticalAlignmentCode(int code) {
        this.verticalAlignmentCode = code;
    }

    public int getLineStyleCode() {
        return lineStyleCode;
    }

    public void setLineStyleCode(int code) {
        this.lineStyleCode = code;
    }

    /** The font the text is drawn in; null for the font the target has. */
    public FontFormat getFont() {
        return font;
    }

    public void setFont(FontFormat font) {
        this.font = font;
    }

    public int getOrientationCode() {
        return orientationCode;
    }

    public void setOrientationCode(int code) {
        this.orientationCode = code;
    }

    public boolean getOrientationFlag() {
        return orientationFlag;
    }

    public void setOrientationFlag(boolean flag) {
        this.orientationFlag = flag;
    }

    public boolean isWrapText() {
        return wrapText;
    }

    public void setWrapText(boolean wrapText) {
        this.wrapText = wrapText;
    }

    /** Whether the text is broken into lines at word ends when drawn (the wrap flag where the element allows wrapping). */
    public boolean isWordWrap() {
        return wordWrap;
    }

    public void setWordWrap(boolean wordWrap) {
        this.wordWrap = wordWrap;
    }

    /** Whether the text is drawn smaller to fit its box. */
    public boolean isShrinkToFit() {
        return shrinkToFit;
    }

    public void setShrinkToFit(boolean shrinkToFit) {
        this.shrinkToFit = shrinkToFit;
    }

    /** Whether the text may take more than one line. */
    public boolean isMultiLine() {
        return multiLine;
    }

    public void setMultiLine(boolean multiLine) {
        this.multiLine = multiLine;
    }

    /** Whether the box of the text grows to the size of the text. */
    public boolean isAutoFit() {
        return autoFit;
    }

    public void setAutoFit(boolean autoFit) {
        this.autoFit = autoFit;
    }

    /** The rotation in degrees, -90 to 90, or 91 for text stacked letter by letter. */
    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        // There is no range check, so values outside -90 to 90, other than 91, are stored as
        // given.
        this.rotation = rotation;
    }

    public boolean hasRotation() {
        // Only 0 counts as unrotated, so stacked text (91) reports a rotation.
        return rotation != 0;
    }

    /** True while the text is rotated as the chart decides rather than by the set rotation. */
    public boolean isAutoRotate() {
        return autoRotate;
    }

    public void setAutoRotate(boolean autoRotate) {
        this.autoRotate = autoRotate;
    }

    /** 0 from the context, 1 left to right, 2 right to left. */
    public int getReadingOrder() {
        return readingOrder;
    }

    public void setReadingOrder(int readingOrder) {
        // Stored unchecked; codes other than 0, 1 and 2 are kept as given.
        this.readingOrder = readingOrder;
    }
}
