/*
 * Holds a formula as a linked list of parse nodes starting at head, with flags ORed from the nodes
 * and a hash computed lazily from them. The flags and the node list drive the queries:
 * recalculation and reference checks, anchor and size tests for shared and array formulas, and
 * equality through sameAs, which compares flags, hash and nodes. Copying into another book goes
 * through resolve, which copies only when the copy context or some node needs it, and hands the
 * copy to the target book's calc chain. Changes to the nodes reset hash to 0, and the methods that
 * change a cached formula take it out of formulaCache first and put it back after.
 */
package com.selnotia.formula;

import com.selnotia.ss.Cell;
import com.selnotia.ss.CopyContext;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.CellGrid;

public class CellReference extends FuncBase implements com.selnotia.ss.CellValue
{
    /**
     * First parse node; the rest follow through next. hashCode, copy and the four bound getters
     * dereference it without a null check, so it must be set before they run.
     */
    public ParseNode head;
    /**
     * Bits ORed from the nodes' flags, plus the top three bits, which recomputeFlags keeps.
     */
    public int flags;
    public CellReference next;
    /**
     * 0 means not yet computed; hashCode rebuilds it from the nodes through addHash.
     */
    public int hash;
    
    public com.selnotia.ss.CellValue resolve(final CopyContext copyContext) {
        // An identity copy keeps this object; otherwise a copy is made only in a full copy or when
        // some node reports needsCopy.
        if (copyContext.isIdentity()) {
            return this;
        }
        if (!copyContext.isFullCopy()) {
            ParseNode head = this.head;
            do {
                if (head.needsCopy(copyContext)) {
                    return copyContext.getTargetBook().getCalcChain().resolveRef(this.copyFor(copyContext));
                }
            } while ((head = head.next) != null);
            return this;
        }
        return copyContext.getTargetBook().getCalcChain().resolveRef(this.copyFor(copyContext));
    }
    
    @Override
    public boolean equals(final Const const1) {
        // The argument is cast to CellReference, so a Const of another type throws
        // ClassCastException.
        return this.sameAs((CellReference)const1);
    }
    
    public boolean adjustRange(final com.selnotia.ss.CellRange range) {
        // Only a formula made of a single node of one of these reference types changes range; true
        // is returned when it did.
        if (this.head != null && this.head.next == null) {
            switch (this.head.getType()) {
                case 36:
                case 58: {
                    // Relative parts add the node's row or column to both ends of range; absolute
                    // parts replace both ends. The mask keeps the sum in 30 bits, so with a stored
                    // row of 0x3FFFFFFF, row 10 becomes (10 + 0x3FFFFFFF) & 0x3FFFFFFF = 9.
                    if (this.head.isFirstRowRelative()) {
                        final int row = this.head.getFirstRow();
                        range.setRow1(range.getRow1() + row & 0x3FFFFFFF);
                        range.setRow2(range.getRow2() + row & 0x3FFFFFFF);
                    }
                    else {
                        range.setRow1(this.head.getFirstRow());
                        range.setRow2(this.head.getFirstRow());
                    }
                    if (this.head.isFirstColRelative()) {
                        final int col = this.head.getFirstCol();
                        range.setCol1(range.getCol1() + col & 0x3FFF);
                        range.setCol2(range.getCol2() + col & 0x3FFF);
                    }
                    else {
                        range.setCol1(this.head.getFirstCol());
                        range.setCol2(this.head.getFirstCol());
                    }
                    return true;
                }
                case 37:
                case 59: {
                    // Here each of the four corners is offset or replaced on its own, and column
                    // sums keep 15 bits (mask 0x7FFF).
                    if (this.head.isFirstRowRelative()) {
                        range.setRow1(range.getRow1() + this.head.getFirstRow() & 0x3FFFFFFF);
                    }
                    else {
                        range.setRow1(this.head.getFirstRow());
                    }
                    if (this.head.isFirstColRelative()) {
                        range.setCol1(range.getCol1() + this.head.getFirstCol() & 0x7FFF);
                    }
                    else {
                        range.setCol1(this.head.getFirstCol());
                    }
                    if (this.head.isLastRowRelative()) {
                        range.setRow2(range.getRow2() + this.head.getLastRow() & 0x3FFFFFFF);
                    }
                    else {
                        range.setRow2(this.head.getLastRow());
                    }
                    if (this.head.isLastColRelative()) {
                        range.setCol2(range.getCol2() + this.head.getLastCol() & 0x7FFF);
                    }
                    else {
                        range.setCol2(this.head.getLastCol());
                    }
                    return true;
                }
            }
        }
        return false;
    }
    
    public com.selnotia.ss.NameRecord getTarget() {
        // Node types 35 and 57 carry a name, read from RefToken and RefTokenExt; any other formula
        // gives null.
        if (this.head != null && this.head.next == null) {
            switch (this.head.getType()) {
                case 35: {
                    return ((RefToken)this.head).name;
                }
                case 57: {
                    return ((RefTokenExt)this.head).name;
                }
            }
        }
        return null;
    }
    
    public WorksheetImpl getSheet() {
        // Types 57 to 59 give their sheet only when their RefInfo has a book; otherwise the result
        // is null.
        if (this.head != null && this.head.next == null) {
            switch (this.head.getType()) {
                case 57:
                case 58:
                case 59: {
                    final RefInfo info = this.head.getRefInfo();
                    if (info.getBook() != null) {
                        return info.getSheet();
                    }
                    break;
                }
            }
        }
        return null;
    }
    
    @Override
    public int hashCode() {
        // Computed on first use; the walk needs a non-null head.
        if (this.hash == 0) {
            ParseNode head = this.head;
            do {
                head.addHash(this);
            } while ((head = head.next) != null);
        }
        return this.hash;
    }
    
    public final void mixHash(final int n) {
        // Example: starting from 0, mixing 5 and then 2 gives 5, then 5 * 43 + 2 = 217; the
        // product wraps on int overflow.
        this.hash = this.hash * 43 + n;
    }
    
    public final boolean callsSubtotal() {
        return (this.flags & 0x4) != 0x0;
    }
    
    public final void setAlwaysRecalc(final boolean flag) {
        // Sets bit 0x1, which alwaysRecalc and isVolatile test.
        this.flags |= 0x1;
    }
    
    public final boolean hasArrayConstant() {
        return (this.flags & 0x40000) != 0x0;
    }
    
    public final boolean hasArrayRefFunction() {
        return (this.flags & 0x2) != 0x0;
    }
    
    public final boolean hasFlagBit8() {
        return (this.flags & 0x8) != 0x0;
    }
    
    public final boolean isPlain() {
        // True when none of the bits 0x1, 0x10, 0x20, 0x40, 0x80 and 0x100 is set.
        return (this.flags & 0x1F1) == 0x0;
    }
    
    public final boolean callsHyperlink() {
        return (this.flags & 0x8000) != 0x0;
    }
    
    public void moveTo(final FormulaEngine manager, final int row1, final int col1, final int row2, final int col2) {
        // The head must be an AreaNode; otherwise the cast fails.
        final AreaNode area = (AreaNode)this.head;
        // The formula leaves formulaCache before its corners change and is re-added after, only if
        // it was there, so the cache is not left holding it under its old contents.
        final boolean cached = manager.formulaCache.remove(this);
        area.row1 = row1;
        area.col1 = (short)col1;
        area.row2 = row2;
        area.col2 = (short)col2;
        // Cleared so that hashCode recomputes from the new corners.
        this.hash = 0;
        if (cached) {
            manager.formulaCache.add(this);
        }
    }
    
    /**
     * Puts the block of cells that a leading token 1 names in front of the tokens, as the anchor
     * of the cells that share the formula; the block is row1..row2 by col1..col2 (rows first, as
     * the shared-formula record gives them).
     */
    public void setSharedRange(final FormulaEngine manager, final int row1, final int row2, final int col1, final int col2) {
        // The values are passed to ArrayRangeNode as row1, col1, row2, col2, the same order in
        // which setBounds later writes firstRow, firstCol, lastRow, lastCol.
        final ArrayRangeNode anchor = new ArrayRangeNode(row1, col1, row2, col2, 0);
        anchor.next = this.head;
        this.head = anchor;
        // The new anchor's flags join the combined flags, and the hash must be recomputed for the
        // longer list. formulaCache is not touched here, so callers such as setBounds take the
        // formula out first.
        this.recomputeFlags();
        this.hash = 0;
    }
    
    @Override
    public void setUsed() {
        // Nodes are marked only while isUnusedIndexFlag is true.
        if (this.isUnusedIndexFlag()) {
            super.setUsed();
            for (ParseNode parseNode = this.head; parseNode != null; parseNode = parseNode.next) {
                parseNode.setUsed();
            }
        }
    }
    
    @Override
    public String toString() {
        return super.toString();
    }
    
    @Override
    public Mutable newInstance(final com.selnotia.util.CopyContext copyinfo) {
        // Returns an empty formula, which copy then fills.
        return new CellReference();
    }
    
    CellReference copyFor(final CopyContext copyContext) {
        final CellReference cellReference = new CellReference();
        cellReference.copy(this, copyContext);
        return cellReference;
    }
    
    @Override
    public void copy(final Const const1, final com.selnotia.util.CopyContext copyinfo) {
        final CellReference cellReference = (CellReference)const1;
        final CopyContext copyContext = (CopyContext)copyinfo;
        ParseNode head = cellReference.head;
        // The source must have a head. Nodes are copied in order, and every copy already made is
        // asked through relink to swap its references to the original node for the new copy.
        this.head = head.copyFor(copyContext);
        ParseNode parseNode = this.head;
        while ((head = head.next) != null) {
            final ParseNode copied = head.copyFor(copyContext);
            for (ParseNode head2 = this.head; head2 != null; head2 = head2.next) {
                head2.relink(head, copied);
            }
            parseNode.next = copied;
            parseNode = copied;
        }
        // setFlags drops bit 0x20000000 from the copied flags; hash stays 0 and is computed on
        // first use.
        this.setFlags(cellReference.flags);
    }
    
    protected int setFlags(final int n) {
        return this.flags = (n & 0xDFFFFFFF);
    }
    
    final boolean sameAs(final CellReference cellReference) {
        // Unequal flags or hashes reject at once; otherwise the nodes are compared pairwise, and
        // both lists must end together.
        if (this.flags == cellReference.flags && this.hashCode() == cellReference.hashCode()) {
            ParseNode next = cellReference.head;
            for (ParseNode parseNode = this.head; parseNode != null; parseNode = parseNode.next) {
                if (next == null || !parseNode.sameAs(next)) {
                    return false;
                }
                next = next.next;
            }
            return next == null;
        }
        return false;
    }
    
    /**
     * As the calls show, getLeft and getRight return the head's first and last row, and getTop and
     * getBottom its first and last column.
     */
    public final int getLeft() {
        return this.head.getFirstRow();
    }
    
    public final int getRight() {
        return this.head.getLastRow();
    }
    
    public final int getTop() {
        return this.head.getFirstCol();
    }
    
    public final int getBottom() {
        return this.head.getLastCol();
    }
    
    static final int combineFlags(ParseNode parseNode) {
        int n = 0;
        while (parseNode != null) {
            n |= parseNode.getFlags();
            parseNode = parseNode.next;
        }
        return n;
    }
    
    void recomputeFlags() {
        // Keeps the top three bits of the current flags and replaces the rest with the nodes'
        // combined flags.
        this.flags = ((this.flags & 0xE0000000) | combineFlags(this.head));
    }

    /** A function of the formula is calculated on every run (flag bit 0, e.g. NOW or RAND). */
    public final boolean alwaysRecalc() {
        return (this.flags & 0x1) != 0;
    }

    /**
     * The cells the formula reads are not all known from its tokens: it is always calculated,
     * refers to names or other books (0x100), or has a function whose arguments are only
     * evaluated on demand (0x4000, e.g. INDIRECT). Such formulas are calculated first.
     */
    public final boolean isVolatile() {
        return (this.flags & (0x1 | 0x100 | 0x4000)) != 0;
    }

    /**
     * The formula reads blocks of cells (an area token, or a function that takes a range or
     * array reference); its order among other formulas is settled by repeating the run.
     */
    public final boolean isIterative() {
        if ((this.flags & (0x2 | 0x2000)) != 0)
            return true;
        for (ParseNode node = this.head; node != null; node = node.next)
            if (node.isArea())
                return true;
        return false;
    }

    /** Some reference of the formula points into its own book. */
    public final boolean hasStaticRefs(final FormulaEngine engine, final int row, final int col) {
        // Name nodes (types 35 and 57) and nodes that have a sheet range are not counted.
        for (ParseNode node = this.head; node != null; node = node.next)
            if (node.isReference() && node.getType() != 35 && node.getType() != 57
                    && node.getSheetRange() == null)
                return true;
        return false;
    }

    /** Some reference of the formula points into a book that is not open. */
    public final boolean hasUnresolvedRefs(final FormulaEngine engine, final int row, final int col) {
        for (ParseNode node = this.head; node != null; node = node.next) {
            RefInfo info = node.getSheetRange();
            if (node.isReference() && info != null && info.getBook() == null)
                return true;
        }
        return false;
    }

    /** Some 3-D reference of the formula points into an open book. */
    public final boolean hasResolvedRefs(final int row, final int col) {
        for (ParseNode node = this.head; node != null; node = node.next) {
            RefInfo info = node.getSheetRange();
            if (node.isReference() && info != null && info.getBook() != null)
                return true;
        }
        return false;
    }
    
    public boolean isSimple() {
        // False as soon as a CompoundNode or a function id above 367 appears; an empty list counts
        // as simple.
        ParseNode parseNode = this.head;
        while (parseNode != null) {
            final short functionId = parseNode.getFunctionId();
            if (parseNode instanceof CompoundNode) {
                return false;
            }
            if (functionId <= 367) {
                parseNode = parseNode.next;
                continue;
            }
            return false;
        }
        return true;
    }
    
    public boolean matchesAnchor(final FormulaEngine manager, final int row, final int col) {
        boolean b = true;
        ParseNode parseNode = this.head;
        // True unless the head area starts somewhere other than (row, col), or some reference node
        // has a relative corner.
        if (parseNode instanceof AreaNode) {
            final AreaNode area = (AreaNode)parseNode;
            final int firstRow = area.getFirstRow();
            area.getLastRow();
            final int firstCol = area.getFirstCol();
            area.getLastCol();
            if (firstRow != row || firstCol != col) {
                b = false;
            }
        }
        while (parseNode != null) {
            if (parseNode.isReference() && (parseNode.isFirstRowRelative() || parseNode.isLastRowRelative() || parseNode.isFirstColRelative() || parseNode.isLastColRelative())) {
                b = false;
            }
            parseNode = parseNode.next;
        }
        return b;
    }
    
    public boolean needsResize(final FormulaEngine manager, final int row, final int col) {
        boolean b = false;
        ParseNode parseNode = this.head;
        int rowSpan = 0;
        int colSpan = 0;
        if (parseNode instanceof AreaNode) {
            final AreaNode area = (AreaNode)parseNode;
            final int firstRow = area.getFirstRow();
            final int lastRow = area.getLastRow();
            final int firstCol = area.getFirstCol();
            final int lastCol = area.getLastCol();
            rowSpan = lastRow - firstRow;
            colSpan = lastCol - firstCol;
            if (firstRow != row || firstCol != col) {
                b = true;
            }
        }
        while (parseNode != null) {
            if (parseNode.isReference() && (parseNode.isFirstRowRelative() || parseNode.isLastRowRelative() || parseNode.isFirstColRelative() || parseNode.isLastColRelative())) {
                b = false;
            }
            parseNode = parseNode.next;
        }
        // True only when the head area starts away from (row, col), no reference has a relative
        // corner, and the area's last-minus-first span is at least 499 rows or 299 columns.
        // Example: an all-absolute formula whose head area covers rows 0 to 600, checked at (1,
        // 0), gives true.
        return (rowSpan >= 499 || colSpan >= 299) && b;
    }
    
    public boolean matchesSize(final int row, final int col) {
        int listCount = 0;
        // maxRows and maxCols start at 1, so the head area's spans must equal the largest
        // RangeNode spans, each taken as at least 1.
        int maxRows = 1;
        int maxCols = 1;
        int spare = 0;
        ParseNode parseNode = this.head;
        int rowSpan = 0;
        int colSpan = 0;
        if (parseNode instanceof AreaNode) {
            final AreaNode area = (AreaNode)parseNode;
            final int firstRow = area.getFirstRow();
            final int lastRow = area.getLastRow();
            final int firstCol = area.getFirstCol();
            final int lastCol = area.getLastCol();
            rowSpan = lastRow - firstRow;
            colSpan = lastCol - firstCol;
            if (firstRow != row || firstCol != col) {
                boolean moved = true;
            }
        }
        int nodeCount = 0;
        while (parseNode != null) {
            ++nodeCount;
            if (parseNode instanceof RangeNode) {
                final int rows = parseNode.getLastRow() - parseNode.getFirstRow();
                final int cols = parseNode.getLastCol() - parseNode.getFirstCol();
                if (rows > maxRows) {
                    maxRows = rows;
                }
                if (cols > maxCols) {
                    maxCols = cols;
                }
            }
            // The ListNode ends the walk, and nodeCount drops by 2, leaving the number of nodes
            // before it less one. Example: three nodes then a ListNode with count 2 gives 4 - 2 =
            // 2, a match. Without a ListNode, listCount stays 0 and the result is false.
            if (parseNode instanceof ListNode) {
                --nodeCount;
                --nodeCount;
                listCount = ((ListNode)parseNode).count;
                break;
            }
            parseNode = parseNode.next;
        }
        return nodeCount == listCount && rowSpan == maxRows && colSpan == maxCols;
    }
    
    /**
     * Copies matrix values into the formula cells of the head area, but only when the area starts
     * at anchor. Cell (j, k) takes the value at (row + j - firstRow, col + k - firstCol). The
     * loops include lastRow and lastCol, and a non-area head loops over nothing.
     */
    public void fillCellValues(final Evaluator evaluator, final CellGrid values, final FormulaCell anchor, final int row, final int col) {
        final WorksheetImpl sheet = anchor.sheet;
        ParseNode parseNode = this.head;
        int firstRow = 0;
        int lastRow = -1;
        int firstCol = 0;
        int lastCol = -1;
        if (parseNode instanceof AreaNode) {
            final AreaNode area = (AreaNode)parseNode;
            firstRow = area.getFirstRow();
            lastRow = area.getLastRow();
            firstCol = area.getFirstCol();
            lastCol = area.getLastCol();
            if (firstRow != anchor.row || firstCol != anchor.col) {
                return;
            }
        }
        ComplexCell complexCell = null;
        for (int j = firstRow; j <= lastRow; ++j) {
            for (int k = firstCol; k <= lastCol; ++k) {
                final Cell cell = sheet.getCell(j, k);
                if (cell != null) {
                    if (cell instanceof FormulaCell) {
                        final FormulaCell formulaCell = (FormulaCell)cell;
                        final ComplexCell value = values.get(row + j - firstRow, col + k - firstCol);
                        complexCell = value;
                        // An empty value is set blank in the values grid itself before use.
                        if (value.isEmpty()) {
                            complexCell.setBlank();
                        }
                        // Numbers are written straight into the cell as type 1 with their value;
                        // other kinds go through setValue.
                        if (complexCell.isNumber()) {
                            formulaCell.type = 1;
                            formulaCell.value = complexCell.value;
                        }
                        else {
                            formulaCell.setValue(complexCell);
                        }
                    }
                }
            }
        }
    }

    /**
     * True for an array formula: one formula filling a block of cells.
     */
    public boolean isArrayFormula() {
        return this.head instanceof ArrayRangeNode;
    }

    /** The formula calls HYPERLINK (function flag 0x8000). */
    @Override
    public boolean isImage() {
        return this.callsHyperlink();
    }

    /**
     * Makes the formula the one formula of the block row1..row2, col1..col2: the anchor in front
     * of the tokens moves there, or is put there when the formula has none yet.
     */
    public void setBounds(final FormulaEngine manager, final int row1, final int col1, final int row2, final int col2) {
        // With no anchor yet, one is put in front through setSharedRange, wrapped in the same
        // cache removal and re-adding as the move below.
        if (!(this.head instanceof ArrayRangeNode)) {
            final boolean wasCached = manager.formulaCache.remove(this);
            this.setSharedRange(manager, row1, row2, col1, col2);
            if (wasCached) {
                manager.formulaCache.add(this);
            }
            return;
        }
        final ArrayRangeNode anchor = (ArrayRangeNode)this.head;
        // Moving the existing anchor changes the hash, so the formula leaves formulaCache first,
        // and hash is reset before it goes back.
        final boolean cached = manager.formulaCache.remove(this);
        anchor.firstRow = row1;
        anchor.firstCol = col1;
        anchor.lastRow = row2;
        anchor.lastCol = col2;
        this.hash = 0;
        if (cached) {
            manager.formulaCache.add(this);
        }
    }
}
