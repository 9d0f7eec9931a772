/*
 * Carries the state of one copy of cells, sheets or books. The source and target sheets and books,
 * set by mapSheet or mapBooks, drive the predicates that copy code asks to decide whether
 * references are moved, kept by name or left alone. beginCell and endCell bracket the copy of a
 * single cell. pushState and popState save and restore sheets, cells and local scope around a
 * nested copy, in matching pairs. A context built from another sheet context inherits its sheets,
 * books, modes and cache, but not its cells, local scope or saved states.
 */
package com.selnotia.ss;

/**
 * Copy context of sheet and book content: knows the source and target sheet and book of the copy,
 * the cell being copied and whether names and references must be remapped, rebuilt or recorded by
 * name for the target.
 */
public class CopyContext extends com.selnotia.util.CopyContext {

    private WorksheetImpl sourceSheet;
    private WorksheetImpl targetSheet;
    private Workbook sourceBook;
    private Workbook targetBook;
    /**
     * set for the copy of a whole book: references into the source book move to the target book
     */
    private boolean fullCopy;
    /**
     * Set by setLocalScope and saved by pushState; the copying constructor does not pass it on, so
     * a derived context starts with it false.
     */
    private boolean localScope;
    /**
     * set when whole sheets are copied: references to the source sheet follow it to the target sheet
     */
    private boolean wholeSheet;
    private Cell sourceCell;
    private Cell targetCell;
    /**
     * Opaque to this class: it is only stored, handed back and passed on to contexts built from
     * this one or by create.
     */
    private Object cache;
    /**
     * Stack of saved states, made on the first pushState; each popState needs an earlier matching
     * pushState.
     */
    private java.util.ArrayDeque<Object[]> states;

    public CopyContext()
    {
        super();
    }

    /**
     * a context over the same copied objects as base; a sheet context base also passes on its
     * sheets, books, full-copy mode and cache
     */
    public CopyContext(com.selnotia.util.CopyContext base)
    {
        super(base);
        // Only a sheet context has sheets and books to pass on; from a plain base they stay null
        // and the flags stay false.
        if(base instanceof CopyContext)
        {
            CopyContext from = (CopyContext)base;
            sourceSheet = from.sourceSheet;
            targetSheet = from.targetSheet;
            sourceBook = from.sourceBook;
            targetBook = from.targetBook;
            fullCopy = from.fullCopy;
            wholeSheet = from.wholeSheet;
            cache = from.cache;
        }
    }

    /**
     * a context copying cells of sheet source into sheet target
     */
    public CopyContext(WorksheetImpl target, WorksheetImpl source)
    {
        super();
        mapSheet(target, source);
        // mapSheet has just set wholeSheet, so it is cleared here. A cell copy between two
        // different sheets then keeps references to the source sheet by name (see
        // externalizeSheet).
        wholeSheet = false;
    }

    /**
     * a sheet context over base's copied objects that carries the given cache
     */
    public static CopyContext create(com.selnotia.util.CopyContext base, Object cache)
    {
        CopyContext context = new CopyContext(base);
        context.cache = cache;
        return context;
    }

    /**
     * sets the sheets, and with them the books, of the copy of a whole sheet
     */
    public void mapSheet(WorksheetImpl target, WorksheetImpl source)
    {
        wholeSheet = true;
        targetSheet = target;
        sourceSheet = source;
        // A null sheet leaves that side's book as it was, for example a book set earlier by
        // mapBooks.
        if(target != null)
            targetBook = target.book;
        if(source != null)
            sourceBook = source.book;
    }

    /**
     * sets the books of the copy; used for the copy of a whole book
     */
    protected void mapBooks(Workbook target, Workbook source)
    {
        targetBook = target;
        sourceBook = source;
    }

    public WorksheetImpl getSheet()
    {
        return targetSheet;
    }

    public WorksheetImpl getTargetSheet()
    {
        return targetSheet;
    }

    public boolean hasTargetSheet()
    {
        return targetSheet != null;
    }

    public WorksheetImpl getSourceSheet()
    {
        return sourceSheet;
    }

    public Workbook getTargetBook()
    {
        return targetBook;
    }

    public Workbook getSourceBook()
    {
        return sourceBook;
    }

    public Object getCache()
    {
        return cache;
    }

    public void setCache(Object cache)
    {
        this.cache = cache;
    }

    /**
     * both books are known and are the same book
     */
    public boolean isSameWorkbook()
    {
        // Two null books do not count as the same book: without a target book this is false.
        return targetBook != null && targetBook == sourceBook;
    }

    /**
     * both books are known and differ
     */
    public boolean isCrossWorkbook()
    {
        // With either book unknown this is false, so isFullCopy and isDeepCopy then depend only on
        // the fullCopy flag.
        return targetBook != null && sourceBook != null && targetBook != sourceBook;
    }

    public boolean isFullCopy()
    {
        // A copy into another book counts as full even when setFullCopy was never called;
        // isDeepCopy gives the same result.
        return fullCopy || isCrossWorkbook();
    }

    public void setFullCopy()
    {
        fullCopy = true;
    }

    /**
     * nothing moves: the same sheet of the same book, and no whole-book copy
     */
    public boolean isIdentity()
    {
        // On a fresh context nothing is mapped, so null equals null on both sides and the context
        // counts as an identity copy.
        return !fullCopy && targetBook == sourceBook && targetSheet == sourceSheet;
    }

    /**
     * formats and other book-table entries must be copied into the target book's tables
     */
    public boolean isDeepCopy()
    {
        return fullCopy || isCrossWorkbook();
    }

    /**
     * the copy lands on another sheet, so sheet-level names must be looked up again
     */
    public boolean needsResolve()
    {
        // This is also true when only one of the two sheets is null.
        return targetSheet != sourceSheet;
    }

    /**
     * the copied rows and columns are the source's own
     */
    public boolean sharesLayout()
    {
        return targetSheet != null && targetSheet == sourceSheet;
    }

    /**
     * the target book has a calculation engine other than the source book's
     */
    public boolean changesEngine()
    {
        // The engines are compared by reference, so two books that share one calc chain count as
        // no change.
        return targetBook != null && sourceBook != null && targetBook.getCalcChain() != sourceBook.getCalcChain();
    }

    /**
     * references into the source book are moved to the target book
     */
    public boolean remapsBook()
    {
        // Unlike isFullCopy, a cross-book copy alone does not remap here; setFullCopy must have
        // been called.
        return fullCopy && targetBook != null && sourceBook != null;
    }

    /**
     * references into the source book are kept by the source book's name
     */
    public boolean externalizeBook()
    {
        // This is the cross-book case that remapsBook leaves out, for example a sheet copied into
        // another book without setFullCopy.
        return !fullCopy && isCrossWorkbook();
    }

    /**
     * references to the source sheet are kept by the source sheet's name
     */
    public boolean externalizeSheet()
    {
        // After new CopyContext(target, source) with two distinct sheets this is true; after a
        // call to mapSheet it is false, because wholeSheet is then set.
        return !fullCopy && !wholeSheet && sourceSheet != null && targetSheet != sourceSheet;
    }

    public boolean isLocalScope()
    {
        return localScope;
    }

    /**
     * sets the local-scope flag and returns it
     */
    public boolean setLocalScope(boolean flag)
    {
        localScope = flag;
        return flag;
    }

    /**
     * the cells of the copy in progress; endCell clears them
     */
    public void beginCell(Cell target, Cell source)
    {
        targetCell = target;
        sourceCell = source;
    }

    public void endCell()
    {
        targetCell = null;
        sourceCell = null;
    }

    public Cell getTargetCell()
    {
        return targetCell;
    }

    public Cell getSourceCell()
    {
        return sourceCell;
    }

    /**
     * saves sheets, cells and local scope; popState restores the last saved state
     */
    public void pushState()
    {
        if(states == null)
            states = new java.util.ArrayDeque<Object[]>();
        // localScope is boxed so the whole state fits in one Object array; books, cache and the
        // copy modes are not saved.
        states.push(new Object[] {targetSheet, sourceSheet, targetCell, sourceCell, Boolean.valueOf(localScope)});
    }

    public void popState()
    {
        // Restores the most recent push first; the casts and their indexes must match the array
        // that pushState builds.
        Object[] state = states.pop();
        targetSheet = (WorksheetImpl)state[0];
        sourceSheet = (WorksheetImpl)state[1];
        targetCell = (Cell)state[2];
        sourceCell = (Cell)state[3];
        localScope = ((Boolean)state[4]).booleanValue();
    }
}
