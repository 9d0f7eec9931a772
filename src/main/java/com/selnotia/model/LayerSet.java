/*
 * Holds two axis layers and one chart group slot per chart type, indexed by the type number 0 to
 * 13. getGroup creates a group on first use and marks the set as changed; findGroup looks without
 * creating anything or marking. set copies the axes, groups and mark from another set, giving this
 * set its own group objects.
 */
package com.selnotia.model;

/**
 * An axis set of a chart: its category and value axes and a chart group per chart type; a marked
 * set has been changed from its defaults.
 */
public class LayerSet {
    private final PrimaryLayer primary = new PrimaryLayer();
    private final SecondaryLayer secondary = new SecondaryLayer();
    /**
     * MAX_TYPE + 1 slots, so every valid type 0 to 13 has one.
     */
    private final LayerGroup[] groups = new LayerGroup[ChartFlags.MAX_TYPE + 1];
    boolean marked;

    public PrimaryLayer getPrimary() {
        return primary;
    }

    public SecondaryLayer getSecondary() {
        return secondary;
    }

    /** The chart group of a chart type, made on first use. */
    public LayerGroup getGroup(short type) {
        if (!ChartFlags.isValidType(type))
            throw new IllegalArgumentException("chart type " + type);
        if (groups[type] == null)
            groups[type] = new LayerGroup(type);
        // Marks the set even when the group already existed, so any call of getGroup counts as a
        // change.
        marked = true;
        return groups[type];
    }

    /** The chart group of a chart type when it was ever used, else null. */
    public LayerGroup findGroup(short type) {
        return ChartFlags.isValidType(type) ? groups[type] : null;
    }

    public boolean isMarked() {
        return marked;
    }

    void set(LayerSet other) {
        primary.set(other.primary);
        secondary.set(other.secondary);
        for (int i = 0; i < groups.length; i++) {
            if (other.groups[i] == null)
                groups[i] = null;
            else {
                // A new group per slot keeps the two sets from sharing group objects, although
                // their formats are still shared through LayerGroup.set.
                groups[i] = new LayerGroup((short) i);
                groups[i].set(other.groups[i]);
            }
        }
        marked = other.marked;
    }
}
