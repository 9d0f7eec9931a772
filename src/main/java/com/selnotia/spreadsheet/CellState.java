/*
 * Carries only setters, so an implementation receives these values and the reader never reads them
 * back.
 */
package com.selnotia.spreadsheet;

/**
 * The state of a check box or option button as a drawing reader sets it: its 3-D look and its
 * checked state (0 unchecked, 1 checked, 2 mixed).
 */
public interface CellState {

    /** shows the control with a 3-D look, or flat */
    void setVisible(boolean threeD);

    void setBoolState(byte state);
}
