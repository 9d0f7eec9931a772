package com.selnotia.format;

/**
 * The text properties of a chart text as a binary file stores them: alignment, line style and
 * orientation codes and the wrap flag. The orientation flag is set while the orientation comes
 * from elsewhere (the default) rather than from the code.
 */
public class FormatRecord {
    private int horizontalAlignmentCode = 1;
    private int verticalAlignmentCode;
    private int lineStyleCode;
    private int orientationCode;
    private boolean orientationFlag = true;
    private boolean wrapText;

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
}
