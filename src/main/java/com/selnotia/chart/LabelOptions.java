/*
 * Holds one data label's settings in public fields. getName and setName read and write the label's
 * own text, and a null text means that own text is hidden.
 */
package com.selnotia.chart;

/**
 * What a data label shows: the parts (flags 1 series name, 2 category, 4 value, 8 percentage, 16
 * bubble size; 10 category and percentage), its number format choice and its own text.
 */
public class LabelOptions {

    public short showFlags;
    public short labelFormat;
    public String customText;
    /** the text between the parts of a label, null for the default */
    public String separator;
    /** where the label stands by its point: 0 automatic, 1 left ... 9 best fit */
    public short position;

    /** The label's own text, as the file names it. */
    public String getName()
    {
        return customText;
    }

    public void setName(String name)
    {
        customText = name;
    }

    public boolean isNameHidden()
    {
        // Hidden exactly while no own text is set, so setName(null) hides it again.
        return customText == null;
    }
}
