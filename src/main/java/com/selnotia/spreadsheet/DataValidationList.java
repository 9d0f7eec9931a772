/*
 * Stores the prompt switch and prompt window position shared by a sheet's data validations through
 * setters only; the fields start as false and 0 until set.
 */
package com.selnotia.spreadsheet;

/**
 * The settings the data validations of a sheet share: whether their input prompts are shown,
 * and where the prompt window was last placed (left and top, in pixels).
 */
public class DataValidationList {
    private boolean promptsDisabled;
    private int left;
    private int top;

    public void setPromptsDisabled(boolean disabled) {
        promptsDisabled = disabled;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public void setTop(int top) {
        this.top = top;
    }
}
