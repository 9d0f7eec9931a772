/*
 * Form-control shape of shape type 201, always locked, whose settings are held through an EditLink
 * in the inherited info.textLink. The nested Settings type adds list and drop-down fields on top
 * of TextProps and routes its CellState calls to the 3-D and checked setters.
 */
package com.selnotia.drawing;

import com.selnotia.ss.EditLink;
import com.selnotia.ss.TextProps;

/**
 * A form control on a sheet (check box, spinner, list box, drop-down ...), drawn as a shape and
 * registered by its name; its control settings hang on its object data.
 */
public class ControlShape extends Shape {

    /** the settings of a list or drop-down control */
    public static class Settings extends TextProps implements com.selnotia.spreadsheet.CellState {

        /**
         * Each Settings owns its own edit link, made with a null target.
         */
        private final EditLink editLink = new EditLink(null);
        private int dropStyle;
        private boolean filtered;
        /**
         * An open drop-down shows 8 lines until set otherwise.
         */
        private int dropLines = 8;
        private int minWidth;

        /**
         * The flag CellState passes as visible sets the 3-D look.
         */
        @Override
        public void setVisible(boolean threeD)
        {
            setThreeD(threeD);
        }

        @Override
        public void setBoolState(byte state)
        {
            setCheckedState(state);
        }

        /** the edit box the list is tied to */
        public EditLink getEditLink()
        {
            return editLink;
        }

        /** 0 combo, 1 combo edit, 2 simple, 3 simple edit */
        public int getDropStyle()
        {
            return dropStyle;
        }

        public void setDropStyle(int dropStyle)
        {
            // Only the low two bits are kept, so 5 becomes 1 and -1 becomes 3.
            this.dropStyle = dropStyle & 3;
        }

        public boolean isFiltered()
        {
            return filtered;
        }

        public void setFiltered(boolean filtered)
        {
            this.filtered = filtered;
        }

        /** the number of lines the open drop-down shows */
        public int getDropLines()
        {
            return dropLines;
        }

        public void setDropLines(int dropLines)
        {
            this.dropLines = dropLines;
        }

        public int getMinWidth()
        {
            return minWidth;
        }

        public void setMinWidth(int minWidth)
        {
            this.minWidth = minWidth;
        }
    }

    public ControlShape(short objectType, ObjectData anchor, TextProps settings)
    {
        super(objectType, 201, anchor);
        // Every control is locked when made.
        info.locked = true;
        // Without settings no text link is made, which isUnlinked then reports.
        if (settings != null)
            info.textLink = new EditLink(settings);
    }

    /** the settings of the control, or null without any */
    public TextProps getSettings()
    {
        // The cast expects the link's target to be a TextProps, as the constructor sets it.
        return info.textLink == null ? null : (TextProps) info.textLink.getTarget();
    }

    /** true when the control has no settings, so no cell link is written for it */
    public boolean isUnlinked()
    {
        return info.textLink == null || info.textLink.getTarget() == null;
    }
}
