/*
 * Records, through three setters, whether a sheet's data validation prompts are disabled and the
 * prompt window's x and y position; all three start at false and 0.
 */
package com.selnotia.spreadsheet;

/**
 * The settings a sheet's list of data validations has as a whole: whether input prompts are
 * turned off, and where the prompt window was last shown (in pixels from the sheet window).
 */
public class DataValidationSettings {

    private boolean disablePrompts;
    private int windowX;
    private int windowY;

    public void setDisablePrompts(boolean disable) {
        disablePrompts = disable;
    }

    public void setWindowX(int x) {
        windowX = x;
    }

    public void setWindowY(int y) {
        windowY = y;
    }
}
