package com.selnotia.chart;

/**
 * What a data label shows: the parts (flags 1 series name, 2 category, 4 value, 8 percentage, 16
 * bubble size; 10 category and percentage), its number format choice, its own text, and the
 * name and whether it is hidden.
 */
public class LabelOptions {

    public short showFlags;
    public short labelFormat;
    public String customText;
    /** the text between the parts of a label, null for the default */
    public String separator;
    /** where the label stands by its point: 0 automatic, 1 left ... 9 best fit */
    public short position;
    private String name;
    private boolean nameHidden = true;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
        nameHidden = name == null;
    }

    public boolean isNameHidden()
    {
        return nameHidden;
    }
}
