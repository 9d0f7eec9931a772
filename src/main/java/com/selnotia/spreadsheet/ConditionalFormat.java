/*
 * Keeps one set of conditional formatting on a worksheet: a list of FormatCondition rules and the
 * cell rectangles they cover. Each rectangle is a ConditionalRange node that is attached to the
 * sheet and found again through the sheet's spatial index, so adding or removing area changes both
 * the RangeSet and the sheet. Adding an area merges it with the ranges it touches, and removing
 * part of a range adds back what is left; both work by taking the affected nodes away and adding
 * fresh ones. Copy, duplicate and resize hooks on the nodes build formats on the same or another
 * sheet, and onDetached drops the whole format from the sheet once it covers no cells.
 */
package com.selnotia.spreadsheet;

import com.selnotia.format.RTree;
import com.selnotia.util.ObjectArray;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;
import com.selnotia.ss.WorksheetImpl;

import java.util.Iterator;

public class ConditionalFormat extends MutableConst {
    /**
     * Typed list of formats that can also fold formats with equal rules into one and mark every
     * format for evaluation.
     */
    public static class ConditionalFormatArray extends ObjectArray {
        private ConditionalFormat[] items;

        @Override
        public Mutable newInstance(CopyContext copyinfo) {
            return new ConditionalFormatArray();
        }

        /**
         * Keeps a typed view of the array the base class stores each time it changes, so get
         * indexes it without a cast; an array of another element type makes the cast throw
         * ClassCastException.
         */
        @Override
        protected void setArray(Object[] arr) {
            super.setArray(arr);
            this.items = ((ConditionalFormat[]) (ConditionalFormat[]) arr);
        }

        public ConditionalFormat get(int index) {
            return this.items[index];
        }

        // merges formats with equal rules into the first of them
        protected void removeDuplicates() {
            // count() is read on every pass because removeRange below shrinks the list.
            for (int i = 0; i < count(); i++) {
                ConditionalFormat process = get(i);

                boolean removed = false;
                for (int j = i + 1; j < count(); j++) {
                    ConditionalFormat check = get(j);
                    if (process.equals(check)) {

                        // The ranges are copied before removeAreas runs, because that call empties
                        // check.ranges and may detach its nodes.
                        RangeCollection ranges = new RangeCollection(check.ranges);
                        check.removeAreas(ranges);

                        removeRange(j, 1);
                        // Steps back so the element that moved into slot j after the removal is
                        // checked too.
                        j--;

                        process.addAreas(ranges);
                        removed = true;
                    }
                }
                // Only process gained ranges, so only its set is normalized, and only when at
                // least one merge happened.
                if (removed) {
                    process.ranges.normalize();
                }
            }
        }

        public ConditionalFormatArray() {
            super(ConditionalFormat.class);
        }

        /** The sheet's cells changed: every format has to be evaluated again. */
        public void fireChanged() {
            for (int i = 0; i < count(); i++)
                get(i).setDirty(true);
        }
    }

    /**
     * Walks the sheet's spatial index over nodes of REGION_TYPE and yields those owned by this
     * format, one step ahead: nextRange holds the node next() will return, or null at the end. The
     * pooled search has to be given back with release() once iteration stops, as
     * collectIntersecting does.
     */
    private class RuleCursor {
        private final RTree.PooledSearch search = ConditionalFormat.this.sheet.spatialIndex.newSearch(ConditionalFormat.ConditionalRange.REGION_TYPE);
        /**
         * Field initializers run in textual order, so search is set before this call to findNext;
         * moving this field above search would make findNext meet a null search.
         */
        private ConditionalRange nextRange = findNext();

        private ConditionalFormat.ConditionalRange findNext() {
            while (this.search.hasNext()) {
                ConditionalFormat.ConditionalRange found = (ConditionalFormat.ConditionalRange) this.search.current();
                // REGION_TYPE is static, so nodes of every ConditionalFormat on the sheet come up
                // in the search and ownership is checked by identity.
                if (found.getOwner() == ConditionalFormat.this) {
                    return found;
                }
            }
            return null;
        }

        protected boolean hasNext() {
            return this.nextRange != null;
        }


        protected ConditionalFormat.ConditionalRange next() {
            ConditionalFormat.ConditionalRange range = this.nextRange;
            this.nextRange = findNext();
            return range;
        }

        protected void release() {
            this.search.release();
        }
    }

    /**
     * One rectangle of a format, living on the sheet as a node; its copy and resize hooks decide
     * whether a copy stays with this format's sheet or builds rules on another sheet.
     */
    class ConditionalRange extends ChartSheetNode {
        static final SheetNode.Variant REGION_TYPE = new SheetNode.Variant();
        private ConditionalFormat getOwner() {
            return ConditionalFormat.this;
        }

        @Override
        protected Const duplicateNode(CopyContext copyinfo) {
            com.selnotia.ss.CopyContext ctx = ((com.selnotia.ss.CopyContext) copyinfo);
            // Without a target sheet in the context, the copy goes to the owner's own sheet.
            WorksheetImpl dstSheet = !ctx.hasTargetSheet() ? getOwner().getSheet() : ctx.getTargetSheet();

            // On the same sheet the copy becomes a new format holding the owner's rules,
            // registered on the sheet and given only this node's rectangle; for another sheet this
            // method yields null.
            if (dstSheet == getOwner().getSheet()) {
                ConditionalFormat newFormat = ConditionalFormat.create(dstSheet);
                newFormat.copy(getOwner(), copyinfo);

                dstSheet.addFormatSet(newFormat);

                return newFormat.setRegion(getFirstRow(), getFirstCol(), getLastRow(), getLastCol());
            } else {
                return null;
            }
        }

        @Override
        public SheetNode duplicateWithSize(CopyContext copyinfo, int newRows, int newCols) {
            com.selnotia.ss.CopyContext ctx = ((com.selnotia.ss.CopyContext) copyinfo);
            WorksheetImpl dstSheet = !ctx.hasTargetSheet() ? getOwner().getSheet() : ctx.getTargetSheet();

            if (dstSheet == getOwner().getSheet()) {
                return super.duplicateWithSize(copyinfo, newRows, newCols);
            } else {
                // On another sheet the rules are cloned into the target's context and applied to
                // the resized rectangle through setConditionalFormats; scratch is shared with
                // other methods of the format, so its value lasts only until the next of them
                // runs.
                ConditionalFormat.this.scratch.set(getRange());
                ConditionalFormat.this.scratch.setSize(newRows, newCols);

                RowTarget[] ranges = {ConditionalFormat.this.scratch};
                dstSheet.setConditionalFormats(ConditionalFormat.this.cloneRules(ctx), ranges);

                // The node that call created is found again through the format covering scratch
                // and detached from the target sheet before it is returned.
                ConditionalRange range2 = dstSheet.findFormatSetCovering(ConditionalFormat.this.scratch).findContainingRange(ConditionalFormat.this.scratch);
                range2.detach(dstSheet, true);
                return range2;
            }
        }

        @Override
        public SheetNode duplicate(CopyContext copyinfo) {
            com.selnotia.ss.CopyContext ctx = ((com.selnotia.ss.CopyContext) copyinfo);
            RowTarget area = getRange();
            WorksheetImpl dstSheet = !ctx.hasTargetSheet() ? getOwner().getSheet() : ctx.getTargetSheet();
            // No node is built here: the copy is the node already on the destination sheet whose
            // rectangle equals this one, so a format set for this area must already exist there.
            return dstSheet.findFormatSet(area).findMatchingRange(area);
        }

        /**
         * Grouping needs both the base class's answer and bit 4 of setting; for example setting 4
         * passes this bit and setting 3 does not.
         */
        @Override
        public boolean isGrouped(short setting) {
            return (super.isGrouped(setting)) && ((setting & 4) != 0);
        }

        /**
         * Linking needs both the base answer and the low bit of setting; setting 5 passes this
         * bit, setting 4 does not.
         */
        @Override
        public boolean isLinked(short setting) {
            return (super.isLinked(setting)) && ((setting & 0x1) != 0);
        }

        @Override
        protected void onAttached() {
        }

        @Override
        protected void onDetached() {
            // The check keeps this harmless when the RangeSet has already taken the node out
            // before detaching it.
            if (ConditionalFormat.this.ranges.containsRange(this)) {
                ConditionalFormat.this.ranges.removeRange(this);
            }

            // A format that covers no cells is removed from the sheet as a whole.
            if (getOwner().isEmpty()) {
                getOwner().getSheet().removeFormatSet(getOwner());
            }
        }

        /**
         * Splits this node's rectangle at the given box, takes the original out of the format's
         * ranges and adds each piece as a new node of the owner, returning the new nodes in the
         * order split gave them.
         */
        @Override
        protected RowTarget.RowList createRegion(int row1, int col1, int row2, int col2) {
            RowTarget.RowList range = getRange().split(row1, col1, row2, col2);

            ConditionalFormat.this.ranges.subtract(getRange());
            ConditionalFormat constraint = getOwner();
            int size = range.count();
            RowTarget.RowList split = new RowTarget.RowList();
            for (int i = 0; i < size; i++) {
                RowTarget part = range.get(i);
                split.add(constraint.addRegion(part.getRow1(), part.getCol1(), part.getRow2(), part.getCol2()));
            }
            return split;
        }

        /**
         * The bounds are saved in scratch first; the peer is the first node of the normalized set
         * whose rectangle contains them, which need not be this node.
         */
        @Override
        protected SheetNode getPeer() {
            ConditionalFormat.this.scratch.set(getRange());
            ConditionalFormat.this.ranges.normalize();
            return ConditionalFormat.this.findContainingRange(ConditionalFormat.this.scratch);
        }

        private ConditionalRange(WorksheetImpl sheet, int row1, int col1, int row2, int col2) {
            super(sheet, row1, col1, row2, col2, REGION_TYPE, 272);
        }
    }

    /**
     * Range set whose new entries are ConditionalRange nodes of this format starting at the box
     * 0,0,0,0, and whose removals detach nodes still listening, without balance, so taking a node
     * out of the set also takes it off the sheet.
     */
    private class RangeSet extends RangeCollection {
        @Override
        protected RowTarget createRange() {
            return ConditionalFormat.this.newEmptyRegion();
        }

        @Override
        protected void removeRange(RowTarget e) {
            super.removeRange(e);
            ConditionalRange range = (ConditionalRange) e;
            if (range.isListening()) {

                range.detach(ConditionalFormat.this.getSheet(), false);
            }
        }


    }

    /**
     * Reusable rectangle written by removeArea, duplicateWithSize and getPeer; each overwrites it,
     * so nothing may keep it across those calls.
     */
    private final transient RowTarget scratch = new RowTarget();
    private final WorksheetImpl sheet;
    private final RangeSet ranges = new RangeSet();
    private final FormatCondition.FormatConditionArray rules = new FormatCondition.FormatConditionArray();
    /**
     * Read by needsRecalc; set through setDirty, by addRule for type 2 rules, and taken over from
     * the source by copy.
     */
    private boolean dirty;
    public int priority;
    public int id;
    public boolean changed = false;
    /** The rules format the cells of a pivot table (a file's pivot flag). */
    public boolean pivot;



    public static ConditionalFormat create(WorksheetImpl parent) {
        return new ConditionalFormat(parent);
    }

    private ConditionalFormat(WorksheetImpl parent) {
        this.sheet = parent;
    }

    @Override
    public Mutable newInstance(CopyContext copyinfo) {
        com.selnotia.ss.CopyContext ctx = (com.selnotia.ss.CopyContext) copyinfo;
        // The new empty format belongs to the context's target sheet, or to this sheet when the
        // context names none.
        WorksheetImpl dstSheet = !ctx.hasTargetSheet() ? getSheet() : ctx.getTargetSheet();

        return create(dstSheet);
    }

    @Override
    public void copy(Const srcObject, CopyContext copyinfo) {
        super.copy(srcObject, copyinfo);
        ConditionalFormat otherFormat = (ConditionalFormat) srcObject;
        com.selnotia.ss.CopyContext ctx = (com.selnotia.ss.CopyContext) copyinfo;
        this.dirty = otherFormat.dirty;
        this.changed = otherFormat.changed;

        this.rules.copy(otherFormat.rules, ctx);

        this.ranges.copy(otherFormat.ranges, copyinfo);
    }

    @Override
    public boolean equals(Const srcObject) {
        // The other format's rules are first cloned into this sheet's context so both sides
        // compare on the same terms; ranges are not compared, so formats over different cells with
        // equal rules are equal, which removeDuplicates relies on.
        return sameRules(((ConditionalFormat) srcObject).cloneRules(new com.selnotia.ss.CopyContext(this.sheet, this.sheet)));
    }

    // compares the first three rules; a missing rule matches an empty one
    public boolean sameRules(FormatCondition[] candidateRules) {
        // For example our rules [A] against candidates [A, E] with E empty pass: slot 0 compares A
        // with A, slot 1 has only an empty rule and slot 2 has none; a non-empty second candidate
        // would fail at slot 1.
        for (int j = 0; j < 3; j++) {
            FormatCondition otherRule = j >= candidateRules.length ? null : candidateRules[j];
            FormatCondition ourRule = j >= this.rules.count() ? null : this.rules.get(j);

            if ((otherRule != null) && (ourRule != null)) {
                if (!otherRule.equals(ourRule)) {
                    return false;
                }
            } else if (((otherRule != null) && (!otherRule.isEmpty())) || ((ourRule != null) && (!ourRule.isEmpty()))) {
                return false;
            }
        }
        return true;
    }

    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public final boolean needsRecalc() {
        return this.dirty;
    }

    private WorksheetImpl getSheet() {
        return this.sheet;
    }

    public final int size() {
        return this.ranges.size();
    }

    public final RowTarget getRange(int index) {
        return this.ranges.getRangeAt(index);
    }

    protected final RowTarget getRangeAt(int index) {
        return this.ranges.getRangeAtIndex(index);
    }

    public final RowTarget getBounds() {
        return this.ranges.getBounds();
    }

    public final boolean overlaps(int row1, int col1, int row2, int col2) {
        return this.ranges.overlapsArea(row1, col1, row2, col2);
    }

    protected final boolean overlaps(RowTarget range) {
        return this.ranges.overlapsRange(range);
    }

    public final boolean containsCell(int row, int col) {
        return this.ranges.containsCell(row, col);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    protected void markUsed() {
        // Walks the rules from last to first, marking the formulas of each as used.
        for (int i = this.rules.count(); i-- > 0; ) {
            this.rules.get(i).markUsed();
        }
    }

    public int ruleCount() {
        return this.rules.count();
    }

    public FormatCondition getRule(int index) {
        return this.rules.get(index);
    }

    public void addRule(FormatCondition rule) {
        // The format stores a clone made with a context from the rule's sheet to this one, not the
        // passed object.
        com.selnotia.ss.CopyContext ctx = new com.selnotia.ss.CopyContext(this.sheet, rule.getSheet());
        FormatCondition priority = (FormatCondition) rule.clone(ctx);
        this.rules.add(priority);
        // A type 2 rule makes needsRecalc report true.
        if (rule.getType() == 2)
            this.dirty = true;
    }

    protected RowTarget setRegion(int row1, int col1, int row2, int col2) {
        return this.ranges.setArea(row1, col1, row2, col2);
    }

    private RowTarget addRegion(int row1, int col1, int row2, int col2) {
        return this.ranges.addArea(row1, col1, row2, col2);
    }

    /**
     * Gathers this format's nodes that intersect the box, found through the spatial index; the
     * result holds the nodes themselves, and the cursor is released before returning.
     */
    private RangeCollection collectIntersecting(int row1, int col1, int row2, int col2) {
        RangeSet matchcollisions = new RangeSet();
        RuleCursor cursor = new RuleCursor();

        while (cursor.hasNext()) {
            ConditionalRange range = cursor.next();
            if (range.intersects(row1, col1, row2, col2)) {
                matchcollisions.addRange(range);
            }
        }
        cursor.release();

        return matchcollisions;
    }

    private void addArea(int row1, int col1, int row2, int col2, boolean dofix) {
        RangeCollection collisions = null;

        // Merging is tried only when dofix is set and the format already has ranges; the re-adds
        // inside this method pass false, so they never start another merge.
        if ((dofix) && (this.ranges.size() > 0)) {
            // look for ranges touching the area, one cell wider on each side
            int newRow1 = row1 != 0 ? row1 - 1 : 0;
            int newCol1 = col1 != 0 ? col1 - 1 : 0;
            // Each edge is widened by one and clamped, so row 0 stays 0 and a bottom edge of
            // 1073741823 or right edge of 32767 stays put; for example rows 3..5, cols 2..2 search
            // rows 2..6, cols 1..3.
            int newRow2 = row2 != 1073741823 ? row2 + 1 : 1073741823;
            int newCol2 = col2 != 32767 ? col2 + 1 : 32767;
            collisions = collectIntersecting(newRow1, newCol1, newRow2, newCol2);
        }
        if ((collisions == null) || (collisions.size() == 0)) {
            // With nothing touching, the area becomes one new node, attached to the sheet at once.
            ConditionalRange range = (ConditionalRange) this.ranges.addArea(row1, col1, row2, col2);
            range.attach(this.sheet, true);
        } else {
            // Otherwise the touching nodes are taken off the format, the area is combined into
            // their set with merge mode REMOVE, and each resulting rectangle is added back as a
            // new node without further merging.
            removeAreas(collisions);

            collisions.addAreaWithMode(row1, col1, row2, col2, RangeCollection.MergeMode.REMOVE);

            addAreas(collisions, false);
        }
    }

    protected void addArea(int row1, int col1, int row2, int col2) {
        addArea(row1, col1, row2, col2, true);
    }

    public void addArea(RowTarget range) {
        addArea(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
    }

    public void removeArea(RowTarget range) {
        removeArea(range, false);
    }

    /**
     * keep is passed on as dofix, so false adds each rectangle as it stands.
     */
    private void addAreas(RangeCollection matchcollisions, boolean keep) {
        Iterator iter = matchcollisions.getRanges().iterator();
        while (iter.hasNext()) {
            RowTarget check = (RowTarget) iter.next();
            addArea(check.getRow1(), check.getCol1(), check.getRow2(), check.getCol2(), keep);
        }
    }

    public void addAreas(RangeCollection reflist) {
        addAreas(reflist, true);
    }

    public void removeArea(RowTarget range, boolean balance) {
        // An exact match is removed whole: detached first when it is listening and balance is set,
        // then dropped from the RangeSet, which detaches it without balance if it still listens.
        ConditionalRange fr = findMatchingRange(range);
        if (fr != null) {
            if ((fr.isListening()) && (balance)) {
                fr.detach(getSheet(), balance);
            }
            this.ranges.removeRange(fr);
        } else {
            // Otherwise every node meeting the area is removed, the area is subtracted from their
            // set and the rest is added back unmerged; removing the middle cell of a 3 by 3 node
            // replaces it with nodes over the other eight cells.
            RangeCollection reflist = collectIntersecting(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
            removeAreas(reflist);
            reflist.subtract(range);

            addAreas(reflist, false);
        }
    }

    public void removeArea(int row1, int col1, int row2, int col2) {
        this.scratch.setBounds(row1, col1, row2, col2);
        removeArea(this.scratch);
    }

    private void removeAreas(RangeCollection matchcollisions) {
        Iterator iter = matchcollisions.getRanges().iterator();
        while (iter.hasNext()) {
            RowTarget check = (RowTarget) iter.next();
            // balance is true here, so listening nodes are detached with it before removal.
            removeArea(check, true);
        }
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Returns the first node, in the RangeSet's order, whose rectangle equals target exactly, or
     * null.
     */
    public ConditionalRange findMatchingRange(RowTarget target) {
        for (int i = 0; i < size(); i++) {
            ConditionalRange fcr = (ConditionalRange) getRangeAt(i);
            if (fcr.getRange().sameArea(target)) {
                return fcr;
            }
        }
        return null;
    }

    /**
     * Returns the first node whose rectangle contains target, or null; when several contain it,
     * the order of the set decides.
     */
    public ConditionalRange findContainingRange(RowTarget target) {
        for (int i = 0; i < size(); i++) {
            ConditionalRange fcr = (ConditionalRange) getRangeAt(i);
            if (fcr.getRange().containsRange(target)) {
                return fcr;
            }
        }
        return null;
    }


    public FormatCondition.FormatConditionArray getRules() {
        return (FormatCondition.FormatConditionArray) this.rules.duplicateReplacing(null);
    }

    public void setRules(FormatCondition.FormatConditionArray itemarr) {
        this.rules.replaceFrom(itemarr, null);
    }

    /**
     * Clones every rule with the given context; the array has one entry per rule and is empty when
     * there are none.
     */
    public FormatCondition[] cloneRules(com.selnotia.ss.CopyContext copyinfo) {
        int ruleCount = this.rules.count();
        FormatCondition[] fmts = new FormatCondition[ruleCount];
        for (int r = 0; r < ruleCount; r++) {
            FormatCondition rule = this.rules.get(r);
            fmts[r] = ((FormatCondition) rule.clone(copyinfo));
        }
        return fmts;
    }


    private ConditionalRange newRegion(int row1, int col1, int row2, int col2) {
        return new ConditionalRange(getSheet(), row1, col1, row2, col2);
    }

    /**
     * Node used by RangeSet.createRange, starting as the box 0,0,0,0.
     */
    private ConditionalRange newEmptyRegion() {
        return newRegion(0, 0, 0, 0);
    }
}
