/*
 * Holds an icon set's options and one threshold slot per icon. The slot array is resized whenever
 * the icon type changes, keeping the leading thresholds, and getThresholds exposes it for filling
 * in place. duplicate sizes the copy's array first and then duplicates each threshold.
 */
package com.selnotia.spreadsheet;

/**
 * The icon set of a conditional format: which icons (types 0 to 7 have three, 8 to 12 four,
 * 13 and up five) and the thresholds between them.
 */
public class IconSet {
    private int iconType;
    private boolean percent = true;
    private boolean reverse;
    private boolean showValue = true;
    private Threshold[] thresholds = new Threshold[3];

    public IconSet() {
        setIconType(3);
    }

    /** The number of icons of an icon type. */
    public static int iconCount(int iconType) {
        // For example, type 10 gives 4 icons and type 13 gives 5; a negative type counts as 3.
        return iconType < 8 ? 3 : iconType < 13 ? 4 : 5;
    }

    public int getIconType() {
        return iconType;
    }

    /** Sets the icons; the thresholds are kept as far as the new count allows. */
    public void setIconType(int iconType) {
        this.iconType = iconType;
        int n = iconCount(iconType);
        // Going from 3 to 5 slots keeps the three thresholds and leaves two null, and going from 5
        // to 3 drops the last two; an array taken earlier from getThresholds is no longer the one
        // in use.
        if (thresholds.length != n) {
            Threshold[] t = new Threshold[n];
            System.arraycopy(thresholds, 0, t, 0, Math.min(n, thresholds.length));
            thresholds = t;
        }
    }

    public boolean isPercent() {
        return percent;
    }

    public void setPercent(boolean percent) {
        this.percent = percent;
    }

    public boolean isReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public boolean isShowValue() {
        return showValue;
    }

    public void setShowValue(boolean showValue) {
        this.showValue = showValue;
    }

    /** One threshold per icon, filled in place. */
    public Threshold[] getThresholds() {
        return thresholds;
    }

    public IconSet duplicate() {
        IconSet copy = new IconSet();
        // Sizing the copy's array first makes it match thresholds.length, so the loop below stays
        // in bounds.
        copy.setIconType(iconType);
        copy.percent = percent;
        copy.reverse = reverse;
        copy.showValue = showValue;
        for (int i = 0; i < thresholds.length; i++)
            copy.thresholds[i] = thresholds[i] == null ? null : thresholds[i].duplicate();
        return copy;
    }
}
