/*
 * Keeps an ordered list of rectangular RowTarget areas tied to a sheet, and supports adding areas
 * with optional merging, subtracting areas by splitting them, containment and overlap queries, and
 * copying. mergeInto does the merging: it repeatedly unions the incoming range into a stored range
 * until nothing more changes. The add methods first try to merge a shared scratch range, and they
 * allocate a stored range only if no merge happened. getBounds returns that same scratch object,
 * so a later add or getBounds overwrites a result the caller still holds.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.ss.WorksheetImpl;

import java.util.Iterator;

public class RangeCollection extends com.selnotia.util.MutableConst implements AreaSet {
    /**
     * Order matters, because sameAreas compares ranges position by position.
     */
    private final RowTarget.RowList ranges;
    public WorksheetImpl sheet;
    /**
     * Shared by addAreaWithMode and getBounds; being transient, it is not serialized.
     */
    private final transient RowTarget scratchRange;

    /**
     * Compared by identity; normalize uses REMOVE.
     */
    public static final class MergeMode {
        public static final MergeMode NONE = new MergeMode();
        public static final MergeMode MERGE = new MergeMode();
        public static final MergeMode REMOVE = new MergeMode();
    }

    public RangeCollection() {
        this.scratchRange = new RowTarget();
        this.ranges = new RowTarget.RowList();
    }

    public RangeCollection(WorksheetImpl sheet) {
        this();
        this.sheet = sheet;
    }

    /**
     * Areas are added without merging, and the sheet reference is shared, not copied.
     */
    public RangeCollection(RangeCollection other) {
        this();
        this.sheet = other.sheet;
        this.addAll(other);
    }

    public RangeCollection(RowTarget range) {
        this();
        this.addRangeCopy(range);
    }

    @Override
    public Mutable newInstance(com.selnotia.util.CopyContext copyinfo) {
        return new RangeCollection();
    }

    @Override
    public void copy(Const source, com.selnotia.util.CopyContext copyinfo) {
        super.copy(source, copyinfo);
        com.selnotia.ss.CopyContext sheetContext = (com.selnotia.ss.CopyContext)copyinfo;
        RangeCollection other = (RangeCollection)source;
        // clear() also nulls the sheet, so it is set again only when the source has one.
        this.clear();
        if (other.sheet != null) {
            // Without a target sheet in the context, the copy keeps pointing at the source's
            // sheet.
            this.sheet = !sheetContext.hasTargetSheet() ? other.sheet : sheetContext.getTargetSheet();
        }

        int count = other.size();

        for(int i = 0; i < count; ++i) {
            RowTarget range = other.ranges.getRange(i);
            // Created through createRange so subclasses can supply their own RowTarget type.
            RowTarget copied = this.createRange();
            copied.copy(range, copyinfo);
            this.ranges.add(copied);
        }

    }

    protected RowTarget createRange() {
        return new RowTarget();
    }

    private RowTarget addNewRange() {
        RowTarget range = this.createRange();
        this.ranges.add(range);
        return range;
    }

    public RowTarget.RowList getRanges() {
        return this.ranges;
    }

    private static boolean isAdjacentVertically(RowTarget range1, RowTarget range2) {
        // True when both share the same column span and range2 meets the band from one row above
        // to one row below range1, clamped to 0 and 1073741823; for example, rows 5..9 and rows
        // 10..12 over columns 2..4 give intersects(4, 2, 10, 4), which is true, and overlapping
        // ranges also pass.
        return range1.getMinColumn() == range2.getMinColumn() && range1.getMaxColumn() == range2.getMaxColumn() && range2.intersects(Math.max(0, range1.getMinRow() - 1), range1.getMinColumn(), Math.min(range1.getMaxRow() + 1, 1073741823), range1.getMaxColumn());
    }

    private static boolean isAdjacentHorizontally(RowTarget range1, RowTarget range2) {
        // Same test across columns: equal row spans, and range1 is widened by one column on each
        // side within 0..32767.
        return range1.getMinRow() == range2.getMinRow() && range1.getMaxRow() == range2.getMaxRow() && range2.intersects(range1.getMinRow(), Math.max(0, range1.getMinColumn() - 1), range1.getMaxRow(), Math.min(range1.getMaxColumn() + 1, 32767));
    }

    // Merges the range into an existing one that contains it, is contained by it or, unless mode is MERGE, touches it.
    public boolean mergeInto(RowTarget range, MergeMode mode) {
        boolean merged = false;
        // With NONE or an empty list, nothing is merged and false is returned.
        if (this.size() > 0 && mode != MergeMode.NONE) {
            RowTarget current = range;
            boolean changed = true;
            // Repeats after each union, because the grown range may now contain or touch ranges it
            // did not before.
            while (changed) {
                changed = false;
                Iterator iterator = this.ranges.iterator();
                while (iterator.hasNext()) {
                    RowTarget other = (RowTarget)iterator.next();
                    // Skips current itself when it is already one of the stored ranges.
                    if (other != current) {
                        if (other.containsRange(current)) {
                            if (this.ranges.contains(current)) {
                                // current lies wholly inside a stored range, so it is dropped from
                                // the list if it was there; when it is the scratch range, nothing
                                // is removed.
                                this.removeRange(current);
                            }

                            // With changed still false the outer loop ends, and null differs from
                            // range, so the call reports a merge.
                            current = null;
                            break;
                        }

                        if (!current.containsRange(other) && (mode == MergeMode.MERGE || !isAdjacentVertically(current, other) && !isAdjacentHorizontally(current, other))) {
                            continue;
                        }

                        // other grows to cover current, current leaves the list if present, and
                        // the search restarts from the grown range.
                        other.union(current);
                        if (this.ranges.contains(current)) {
                            this.removeRange(current);
                        }

                        current = other;
                        changed = true;
                        break;
                    }
                }
            }
            // True when range was absorbed or folded into a stored range, so the caller must not
            // add it; for example, with rows 0..4 of column 0 stored, adding rows 5..9 of column 0
            // in REMOVE mode grows the stored range to rows 0..9 and returns true.
            merged = current != range;
        }
        return merged;
    }

    public void mergeAllWithMode(MergeMode mode) {
        if (this.size() > 1 && mode != MergeMode.NONE) {
            // size() is re-read each pass because merges remove entries.
            for(int i = 0; i < this.size(); ++i) {
                this.mergeInto(this.getRangeAtIndex(i), mode);
            }
        }

    }

    public void normalize() {
        this.mergeAllWithMode(MergeMode.REMOVE);
    }

    public void addRange(RowTarget range) {
        this.ranges.add(range);
    }

    public RowTarget addAreaWithMode(int minRow, int minCol, int maxRow, int maxCol, MergeMode mode) {
        // Merging is tried with the scratch range so that no range is allocated when the area
        // merges; null is then returned.
        this.scratchRange.setBounds(minRow, minCol, maxRow, maxCol);
        if (this.mergeInto(this.scratchRange, mode)) {
            return null;
        } else {
            RowTarget range = this.addNewRange();
            range.setBounds(minRow, minCol, maxRow, maxCol);
            return range;
        }
    }

    public RowTarget addArea(int minRow, int minCol, int maxRow, int maxCol) {
        // NONE skips merging, so the area is always appended, even when it is a duplicate.
        return this.addAreaWithMode(minRow, minCol, maxRow, maxCol, MergeMode.NONE);
    }

    public RowTarget addCellWithMode(int cellRow, int cellCol, MergeMode mode) {
        return this.addAreaWithMode(cellRow, cellCol, cellRow, cellCol, mode);
    }

    public RowTarget addCell(int cellRow, int cellCol) {
        return this.addCellWithMode(cellRow, cellCol, MergeMode.NONE);
    }

    public RowTarget addRangeWithMode(RowTarget range, MergeMode mode) {
        return this.addAreaWithMode(range.getMinRow(), range.getMinColumn(), range.getMaxRow(), range.getMaxColumn(), mode);
    }

    /**
     * Copies the bounds into a new stored range; the argument itself is not kept.
     */
    public RowTarget addRangeCopy(RowTarget range) {
        return this.addArea(range.getMinRow(), range.getMinColumn(), range.getMaxRow(), range.getMaxColumn());
    }

    public void addAllWithMode(RangeCollection collection, MergeMode mode) {
        int count = collection.size();

        for(int i = 0; i < count; ++i) {
            this.addRangeWithMode(collection.getRangeAt(i), mode);
        }

    }

    public void addAll(RangeCollection collection) {
        this.addAllWithMode(collection, MergeMode.NONE);
    }

    /**
     * An exact match is removed and ends the scan. Otherwise, when containedOnly is false, each
     * intersecting range is removed and replaced by its split pieces, except the piece equal to
     * the intersection. i is stepped back so the entry shifted into the freed slot is visited.
     */
    protected void subtractRange(RowTarget sel, boolean containedOnly) {
        RowTarget scratch = new RowTarget();

        for(int i = 0; i < this.size(); ++i) {
            RowTarget other = this.getRangeAtIndex(i);
            if (sel.sameArea(other)) {
                this.removeRange(other);
                break;
            }

            if (!containedOnly && scratch.setIntersection(sel, other)) {
                this.removeRange(other);
                // A range lying wholly inside sel is dropped without adding pieces.
                if (!sel.containsRange(other)) {
                    RowTarget.RowList pieces = other.split(scratch.getMinRow(), scratch.getMinColumn(), scratch.getMaxRow(), scratch.getMaxColumn());
                    int count = pieces.size();

                    for(int p = 0; p < count; ++p) {
                        RowTarget piece = pieces.getRange(p);
                        if (!piece.sameArea(scratch)) {
                            this.addRangeCopy(piece);
                        }
                    }
                }

                --i;
            }
        }

    }

    public void subtract(RowTarget range) {
        this.subtractRange(range, false);
    }

    public final void clearRanges() {
        this.ranges.clear();
    }

    @Override
    public void clear() {
        this.clearRanges();
        // Unlike clearRanges, this also forgets the sheet.
        this.sheet = null;
    }

    /**
     * True only when a single stored range covers the whole area; an area split across two ranges
     * gives false.
     */
    public boolean containsArea(int minRow, int minCol, int maxRow, int maxCol) {
        int count = this.size();

        for(int i = 0; i < count; ++i) {
            if (this.ranges.getRange(i).contains(minRow, minCol, maxRow, maxCol)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tests that one stored range contains the whole given range, not just that they intersect.
     */
    public boolean overlapsRange(RowTarget range) {
        return this.containsArea(range.getMinRow(), range.getMinColumn(), range.getMaxRow(), range.getMaxColumn());
    }

    public boolean containsCell(int cellRow, int cellCol) {
        return this.containsArea(cellRow, cellCol, cellRow, cellCol);
    }

    public void copyFrom(RangeCollection collection) {
        this.clear();
        this.sheet = collection.sheet;
        this.addAll(collection);
    }

    public boolean sameAreas(RangeCollection collection) {
        int count = this.size();
        // Same areas in a different order compare as unequal.
        if (count != collection.size()) {
            return false;
        } else {
            for(int i = 0; i < count; ++i) {
                if (!this.ranges.getRange(i).sameArea(collection.ranges.getRange(i))) {
                    return false;
                }
            }

            return true;
        }
    }

    public final int size() {
        return this.ranges.size();
    }

    public final RowTarget getRangeAtIndex(int index) {
        return this.ranges.getRange(index);
    }

    public final RowTarget getRangeAt(int index) {
        return this.ranges.getRange(index);
    }

    protected void removeRange(RowTarget range) {
        this.ranges.remove(range);
    }

    protected boolean hasRange(RowTarget range) {
        return this.ranges.indexOf(range) >= 0;
    }

    public boolean containsRange(RowTarget range) {
        return this.ranges.find(range) >= 0;
    }

    /**
     * Replaces every range with a single range and rebinds the sheet.
     */
    public final RowTarget resetTo(WorksheetImpl sheet, int minRow, int minCol, int maxRow, int maxCol) {
        this.sheet = sheet;
        this.ranges.clear();
        RowTarget range = this.addNewRange();
        range.setBounds(minRow, minCol, maxRow, maxCol);
        return range;
    }

    public final RowTarget setArea(int minRow, int minCol, int maxRow, int maxCol) {
        return this.resetTo(this.sheet, minRow, minCol, maxRow, maxCol);
    }

    public boolean overlapsArea(int minRow, int minCol, int maxRow, int maxCol) {
        int count = this.size();

        for(int i = 0; i < count; ++i) {
            if (this.ranges.getRange(i).intersects(minRow, minCol, maxRow, maxCol)) {
                return true;
            }
        }

        return false;
    }

    public RowTarget getBounds() {
        // An empty collection yields the single cell 0,0.
        this.scratchRange.setCell(0, 0);
        int count = this.size();

        for(int i = 0; i < count; ++i) {
            RowTarget range = this.getRangeAt(i);
            if (i == 0) {
                this.scratchRange.setTo(range);
            } else {
                this.scratchRange.union(range);
            }
        }

        return this.scratchRange;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        int count = this.size();

        for(int i = 0; i < count; ++i) {
            if (i > 0) {
                buffer.append(";");
            }

            buffer.append(this.getRangeAtIndex(i));
        }

        if (buffer.length() == 0) {
            // The marker text shown for a collection with no ranges.
            buffer.append("EMPTY REGION");
        }

        return buffer.toString();
    }
}
