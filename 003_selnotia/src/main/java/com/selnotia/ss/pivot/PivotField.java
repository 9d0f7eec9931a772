/*
 * Keeps the ordered item list of one pivot field, built from its cache field (pivotCache),
 * together with its layout flags, subtotal settings, page selection and the row and column summary
 * contexts used for sorting. rebuildItems and rebuildFromSource bring the list in line with the
 * cache. They keep existing items, append new cache items and then have addDefaultItems append the
 * trailing total items counted by reservedCount. ItemSortKeys computes per-cache-item sort values,
 * sorts the list and permutes it into place. ItemReorderer, created by enableItemReorder only
 * while pendingUpdate is set, builds a filtered view that getDisplayItem, getTotalItemCount and
 * getItemAlternate read until disableItemReorder drops it. The public setters and getters at the
 * end map external attribute names onto these internal flags.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.CellValue;
import com.selnotia.ss.FormulaParser;
import com.selnotia.util.BaseLink;
import com.selnotia.util.CellFormat;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.Collators;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.DateUtil;
import com.selnotia.util.FormattedText;
import com.selnotia.util.FormulaContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.ObjectLink;
import com.selnotia.util.TextCollator;
import com.selnotia.util.Workbook;
import com.selnotia.util.InvalidArgumentException;

public class PivotField extends FieldBase implements PivotField2.FieldListener
{
    /**
     * Scratch buffers filled by addCalculatedItem: customName receives the item name and
     * customCaption the formula text, and both are then handed to addFormulaItem.
     */
    private final CharBuffer customName;
    private final CharBuffer customCaption;
    /**
     * Reused by every formatValue call as the numeric input cell and the formatted output, instead
     * of being allocated per call.
     */
    private final ComplexCell valueBuffer;
    private final FormattedText formatBuffer;
    /**
     * Created lazily by getSortKeys and kept for the life of the field.
     */
    private ItemSortKeys sortKeys;
    /**
     * Non-null only between enableItemReorder and disableItemReorder. While it is set,
     * display-order lookups read its filtered view instead of itemList.
     */
    private ItemReorderer itemReorderer;
    /**
     * Raised by ItemReorderer around the sort-key computation; the finally block there lowers it
     * again even when the computation fails.
     */
    private boolean recalculating;
    /**
     * Raised by ItemSortKeys.compute only while the item list is being sorted.
     */
    private boolean updating;
    /**
     * Format table index read by refreshNumberFormat. Setting it alone does not change
     * numberFormat until onFormatChanged runs.
     */
    private int formatIndex;
    /**
     * Items in their current order: data items first, then reservedCount trailing total items
     * appended by addDefaultItems.
     */
    private final PivotItem.PivotItemList itemList;
    /**
     * Decides which trailing total items addDefaultItems creates: one per set subtotal flag for
     * CUSTOM, a single item for DEFAULT, none for NONE.
     */
    private PivotTotals.TotalsMode totalsMode;
    // one flag per subtotal function, 11 in all
    private boolean[] subtotalFlags;
    /**
     * Number of trailing non-data total items in itemList. appendItem inserts before them, and
     * getDataItemCount subtracts them from the size.
     */
    private int reservedCount;
    private boolean hideDetail;
    private boolean showDetails;
    private boolean showGrandTotals;
    private boolean repeatLabels;
    private boolean autoSort;
    /**
     * Together with autoRefresh this encodes the sort type that getSortType reports: 0 when false,
     * otherwise 1 or 2 depending on autoRefresh.
     */
    private boolean evaluating;
    /**
     * ItemSortKeys.compute sorts with the negation of this flag, and ItemReorderer overrides it
     * temporarily while it builds its view.
     */
    private boolean autoRefresh;
    /**
     * Gates enableItemReorder. It is also cleared when the row-context summary is removed.
     */
    private boolean pendingUpdate;
    private boolean defaultSort;
    private boolean customLayout;
    private boolean showEmpty;
    private boolean fixedOrder;
    private boolean reversed;
    private boolean collapsed;
    /**
     * Limit on the items ItemReorderer keeps, before counting the ties with the last kept key. The
     * first constructor sets it to 10.
     */
    private int maxItemCount;
    /**
     * Cached results of getRowContextIndex and getColContextIndex. They are refreshed only when
     * those methods are called with true.
     */
    private int cachedFirstIndex;
    private int cachedSecondIndex;
    private String customKey;
    private CellFormat numberFormat;
    /**
     * Cache version the items were built against. When rebuildItems sees a different cache
     * version, it clears the list and rebuilds it from scratch.
     */
    private int itemsVersion;
    private boolean groupOpen;
    private boolean rowGroup;
    /**
     * True after selectAll, and this is what isAllSelected reports. While it is true, every item
     * created by addItem or insertItem is selected at once. rebuildItems and deselectAll reset it.
     */
    private boolean built;
    /**
     * Link between this field and its cache field, released in disposeLinks.
     */
    private final BaseLink itemBinder;
    /**
     * Both context links hold a SummaryField. The listener on each link clears the link and one
     * related flag when that summary is removed.
     */
    private ObjectLink rowContext;
    private ObjectLink colContext;
    private final PivotField2 pivotCache;
    /**
     * Current page-axis selection. getRawSelectedIndex reports 32765 when it is null.
     */
    private PivotItem selectedItem;

    /**
     * Builds a display view of the field sorted by the row-context summary. It keeps the first
     * maxItemCount visible data items plus ties, together with every non-data item, and indexes
     * the kept items by cache index.
     */
    protected class ItemReorderer {
        /**
         * Kept items in sorted order, as read by getDisplayItem and getTotalItemCount.
         */
        private transient PivotItem.PivotItemList items;
        /**
         * Sized to the field's item count and indexed by each cache item's legacy index. Slots for
         * items that were not kept stay null.
         */
        private transient PivotItem[] itemsByCacheIndex;

        protected PivotItem get(final int n) {
            return this.items.get(n);
        }

        protected int size() {
            return this.items.size();
        }

        protected PivotItem getByCacheIndex(final int n) {
            return this.itemsByCacheIndex[n];
        }

        protected ItemReorderer() {
            // Saves evaluating, autoRefresh and the column context, then points the column context
            // at the row context. ItemSortKeys.compute reads only the column context, so the keys
            // come from the row-context summary, and the finally block restores all three.
            final ItemSortKeys keys = PivotField.this.getSortKeys();
            this.items = new PivotItem.PivotItemList();
            this.itemsByCacheIndex = new PivotItem[PivotField.this.itemList.size()];
            final boolean wasEvaluating = PivotField.this.evaluating;
            final boolean wasAutoRefresh = PivotField.this.autoRefresh;
            final SummaryField savedColContext = PivotField.this.getColContext();
            PivotField.this.evaluating = true;
            // compute sorts with !autoRefresh, so with defaultSort true this sets autoRefresh
            // false and the list is sorted with true.
            PivotField.this.autoRefresh = !PivotField.this.defaultSort;
            PivotField.this.colContext.set(PivotField.this.getRowContext());
            try {
                PivotField.this.setRecalculating(true);
                keys.compute();
                PivotField.this.setRecalculating(false);
                int shown = 0;
                double lastKey = Double.NaN;
                // keep the first items up to the limit, plus any that tie with the last one kept
                for (int i = 0; i < PivotField.this.itemList.size(); i++) {
                    final PivotItem item = PivotField.this.itemList.get(i);
                    if (item.isDataItem() && !item.isCalculated() && !item.isHidden()) {
                        // With a row context, items that tie with the last kept key are still
                        // shown. Example: maxItemCount 2 and keys 9, 7, 7, 5 in order: 9 and 7 are
                        // kept, the second 7 equals lastKey and is kept, and 5 ends the loop.
                        // Without a row context the short-circuit stops at the third item and
                        // never reads keys.values.
                        if (shown >= PivotField.this.maxItemCount && (!PivotField.this.hasRowContext() || keys.values[item.getCacheItem().getLegacyNewIndex()] != lastKey)) {
                            break;
                        }
                        if (PivotField.this.hasRowContext()) {
                            lastKey = keys.values[item.getCacheItem().getLegacyNewIndex()];
                        }
                        // Records the item's current list position as it is marked shown.
                        item.markShown(item.getLegacyNewIndex());
                        shown++;
                    }
                }
                // Physically permutes itemList into sorted order before the kept items are
                // collected, so items is filled in sorted order.
                keys.applyOrder();
                for (int i = 0; i < PivotField.this.itemList.size(); i++) {
                    final PivotItem item = PivotField.this.itemList.get(i);
                    if (item.isShown() || !item.isDataItem()) {
                        this.items.add((Object) item);
                        // After the permutation, each kept item's legacy index is replaced by its
                        // sorted position.
                        item.setLegacyNewIndex(item.getSortedIndex());
                        if (item.getCacheItem() != null) {
                            this.itemsByCacheIndex[item.getCacheItem().getLegacyNewIndex()] = item;
                        }
                    }
                }
            }
            catch (InvalidArgumentException e) {
                // When the key computation throws, the list is still permuted by whatever sorted
                // indexes the items already hold.
                PivotField.this.getSortKeys().applyOrder();
            }
            finally {
                // Restoring the saved flags and context leaves the field's own sort settings
                // unchanged once the view is built.
                PivotField.this.evaluating = wasEvaluating;
                PivotField.this.autoRefresh = wasAutoRefresh;
                PivotField.this.colContext.set(savedColContext);
                PivotField.this.setRecalculating(false);
            }
        }
    }

    /**
     * Per-cache-item numeric sort keys taken from a summary field, together with the permutation
     * that applies the resulting order to the item list.
     */
    protected class ItemSortKeys {
        /**
         * One key per cache item, indexed by the cache item's legacy index. It stays null when
         * there is no column context.
         */
        private transient double[] values;

        protected double get(final int n) {
            return this.values[n];
        }

        protected void compute() throws InvalidArgumentException {
            // Resets the order and drops the old keys, so that a run without a column context
            // sorts with no numeric keys.
            PivotField.this.itemList.resetOrder();
            this.values = null;
            int count = 0;
            final PivotField2 cache = PivotField.this.pivotCache;
            if (PivotField.this.hasColContext()) {
                // The cache is prepared before the field set fills values from the summary's
                // source cache and summary function.
                PivotField.this.getPivotCache().prepare();
                final SummaryField summaryField = PivotField.this.getColContext();
                final PivotField2 sourceCache = summaryField.getField().getPivotCache();
                final short function = summaryField.getFunction();
                this.values = new double[PivotField.this.getPivotCache().getItemCount()];
                PivotField.this.getFieldSet().computeSortValues(PivotField.this, sourceCache, function, this.values);
            }
            PivotField.this.setUpdating(true);
            // The updating flag is raised only around the sort, so code that checks isUpdating
            // sees it only during the sort.
            PivotField.this.itemList.sort(!PivotField.this.autoRefresh);
            PivotField.this.setUpdating(false);
        }

        // moves every item to its sorted index by following the permutation cycles
        protected void applyOrder() {
            // Each cycle is followed by carrying the displaced item on to its own target. Example:
            // sorted indexes A→2, B→0, C→1 at positions 0, 1, 2: A goes to 2 and displaces C, C
            // goes to 1 and displaces B, and B's target 0 closes the cycle, giving B, C, A. A
            // negative sorted index n inside a cycle is read as position -n-1.
            for (int i = 0; i < PivotField.this.itemList.size(); i++) {
                PivotItem item = PivotField.this.getItem(i);
                int target = item.getSortedIndex();
                if (target != i) {
                    do {
                        final PivotItem next = PivotField.this.getItem(target);
                        PivotField.this.itemList.set(target, item);
                        item = next;
                        target = item.getSortedIndex();
                        if (target < 0) {
                            target = -target - 1;
                        }
                    } while (target != i);
                    PivotField.this.itemList.set(i, item);
                }
            }
        }
    }

    /**
     * Plain flags stored by setCompact, setTopAutoShow and setAutoShowItems and returned unchanged
     * by their getters.
     */
    boolean compact = false;
    boolean topAutoShow = true;
    boolean autoShowItems = false;

    /**
     * Fills every default: totals mode, display flags, a sort limit of 10 and a number format
     * taken from the cache's group or the book default.
     */
    PivotField(final FieldSet fieldSet, final PivotField2 pivotCache) {
        super(fieldSet);
        this.customName = new CharBuffer();
        this.customCaption = new CharBuffer();
        this.built = false;
        // When the row-context summary is removed, the link is cleared along with pendingUpdate,
        // so no reorder view can be built from it.
        this.rowContext = new ObjectLink(new SummaryField.SummaryListener() {
            public void summaryRemoved(final SummaryField summaryField) {
                PivotField.this.setRowContext((SummaryField) null);
                PivotField.this.pendingUpdate = false;
            }
        });
        // When the column-context summary is removed, the link is cleared along with evaluating,
        // so getSortType falls back to 0.
        this.colContext = new ObjectLink(new SummaryField.SummaryListener() {
            public void summaryRemoved(final SummaryField summaryField) {
                PivotField.this.setColContext((SummaryField) null);
                PivotField.this.evaluating = false;
            }
        });
        this.pivotCache = pivotCache;
        this.itemBinder = new ObjectLink(this, pivotCache);
        this.reservedCount = 0;
        final ItemGroup group = pivotCache.getItemGroup();
        // A cache whose item group has a source field starts with no totals; every other cache
        // starts with the single default total.
        if ((group != null ? group.getSourceField() : null) != null) {
            this.totalsMode = PivotTotals.TotalsMode.NONE;
        }
        else {
            this.totalsMode = PivotTotals.TotalsMode.DEFAULT;
        }
        this.subtotalFlags = new boolean[11];
        this.itemList = new PivotItem.PivotItemList();
        this.hideDetail = false;
        // Server-based caches leave these three flags at false.
        if (!pivotCache.isServerBased()) {
            this.showDetails = true;
            this.showGrandTotals = true;
            this.repeatLabels = true;
        }
        this.autoSort = true;
        this.evaluating = false;
        this.autoRefresh = true;
        this.pendingUpdate = false;
        this.defaultSort = true;
        this.maxItemCount = 10;
        // Any other flag not assigned here keeps its Java default.
        this.customLayout = pivotCache.isCustomLayout();
        this.showEmpty = false;
        this.fixedOrder = false;
        this.reversed = false;
        this.collapsed = false;
        if (this.isGrouped()) {
            this.numberFormat = this.pivotCache.getItemGroup().getNumberFormat(this.getBook());
        }
        else {
            this.numberFormat = this.getBook().getDefaultFormat();
        }
        this.valueBuffer = new ComplexCell();
        this.formatBuffer = new FormattedText();
    }
    /**
     * Pre-sizes the item list to capacity and starts with totals mode NONE. The flags,
     * maxItemCount and numberFormat are not set here, so they keep their Java defaults (false, 0,
     * null) until setters or copyFrom assign them.
     */
    PivotField(final FieldSet fieldSet, final PivotField2 pivotCache, final int capacity, final CharBuffer name) {
        super(fieldSet, name);
        this.customName = new CharBuffer();
        this.customCaption = new CharBuffer();
        this.built = false;
        this.rowContext = new ObjectLink(new SummaryField.SummaryListener() {
            public void summaryRemoved(final SummaryField summaryField) {
                PivotField.this.setRowContext((SummaryField) null);
                PivotField.this.pendingUpdate = false;
            }
        });
        this.colContext = new ObjectLink(new SummaryField.SummaryListener() {
            public void summaryRemoved(final SummaryField summaryField) {
                PivotField.this.setColContext((SummaryField) null);
                PivotField.this.evaluating = false;
            }
        });
        this.pivotCache = pivotCache;
        this.itemBinder = new ObjectLink(this, pivotCache);
        this.reservedCount = 0;
        this.totalsMode = PivotTotals.TotalsMode.NONE;
        this.subtotalFlags = new boolean[11];
        this.itemList = new PivotItem.PivotItemList();
        this.valueBuffer = new ComplexCell();
        this.formatBuffer = new FormattedText();
        this.itemList.ensureCapacity(capacity);
    }
    /**
     * A negative cacheIndex creates an item with no cache value, as addDefaultItems does for total
     * items. The new item always goes at the end of the list.
     */
    protected PivotItem addItem(final int type, final int cacheIndex, final CharBuffer name) {
        final Value value = (cacheIndex < 0) ? null : this.pivotCache.getItem(cacheIndex);
        final PivotItem item = new PivotItem(this, type, value, name);
        // Selecting a new item while built is true keeps the "all selected" state true for it.
        if (this.built) {
            item.select();
        }
        this.itemList.add((Object) item);
        return item;
    }
    /**
     * Same as addItem but placed at index, for items that carry a cache value.
     */
    protected PivotItem insertItem(final Value value, final int index) {
        final PivotItem item = new PivotItem(this, value);
        if (this.built) {
            item.select();
        }
        this.itemList.insert(item, index);
        return item;
    }
    protected PivotItem appendItem(final Value value) {
        // Inserting before the reserved totals keeps them last. Example: 5 items with
        // reservedCount 1 insert at index 4.
        return this.insertItem(value, this.itemList.size() - this.reservedCount);
    }
    /**
     * Appends the trailing total items and sets reservedCount to match. Example: CUSTOM with flags
     * 0 and 3 set adds two items and reservedCount becomes 2. NONE adds nothing and leaves
     * reservedCount unchanged, so callers remove old totals first.
     */
    protected void addDefaultItems() {
        if (this.totalsMode == PivotTotals.TotalsMode.CUSTOM) {
            this.reservedCount = 0;
            for (int i = 0; i < 11; ++i) {
                if (this.subtotalFlags[i]) {
                    this.addItem(PivotItem.typeForSubtotal(i), -1, null);
                    ++this.reservedCount;
                }
            }
        }
        else if (this.totalsMode == PivotTotals.TotalsMode.DEFAULT) {
            this.reservedCount = 1;
            this.addItem(1, -1, null);
        }
    }
    @Override
    public Mutable newInstance(final CopyContext context) {
        // Builds an empty field over duplicated field set and cache. copyFrom then fills in its
        // state.
        return new PivotField((FieldSet) this.getFieldSet().duplicate(context), (PivotField2) this.pivotCache.duplicate(context));
    }
    @Override
    public void copyFrom(final Const source, final CopyContext context) {
        // Copies items, flags and indexes. numberFormat and selectedItem are duplicated through
        // the context, and the context links are copied. sortKeys and itemReorderer are not copied
        // and are recreated on demand.
        final PivotField pivotField = (PivotField) source;
        this.itemList.copy(pivotField.itemList, context);
        this.totalsMode = pivotField.totalsMode;
        System.arraycopy(pivotField.subtotalFlags, 0, this.subtotalFlags, 0, 11);
        this.reservedCount = pivotField.reservedCount;
        this.hideDetail = pivotField.hideDetail;
        this.showDetails = pivotField.showDetails;
        this.showGrandTotals = pivotField.showGrandTotals;
        this.repeatLabels = pivotField.repeatLabels;
        this.autoSort = pivotField.autoSort;
        this.evaluating = pivotField.evaluating;
        this.autoRefresh = pivotField.autoRefresh;
        this.pendingUpdate = pivotField.pendingUpdate;
        this.defaultSort = pivotField.defaultSort;
        this.customLayout = pivotField.customLayout;
        this.showEmpty = pivotField.showEmpty;
        this.fixedOrder = pivotField.fixedOrder;
        this.reversed = pivotField.reversed;
        this.collapsed = pivotField.collapsed;
        this.maxItemCount = pivotField.maxItemCount;
        this.cachedFirstIndex = pivotField.cachedFirstIndex;
        this.cachedSecondIndex = pivotField.cachedSecondIndex;
        this.customKey = pivotField.customKey;
        this.numberFormat = (CellFormat) pivotField.numberFormat.duplicate(context);
        this.itemsVersion = pivotField.itemsVersion;
        this.groupOpen = pivotField.groupOpen;
        this.rowGroup = pivotField.rowGroup;
        this.built = pivotField.built;
        this.rowContext.copy(pivotField.rowContext, context);
        this.colContext.copy(pivotField.colContext, context);
        // The superclass state is copied after this class's own fields.
        super.copyFrom(source, context);
        this.selectedItem = ((pivotField.selectedItem != null) ? ((PivotItem) pivotField.selectedItem.duplicate(context)) : null);
    }
    @Override
    protected void disposeLinks() {
        // Releases all three links this field owns.
        this.itemBinder.dispose();
        this.rowContext.dispose();
        this.colContext.dispose();
    }
    @Override
    void selectAll() {
        // Does nothing when already built. Otherwise it selects every item from last to first,
        // then the all token, and sets built.
        if (!this.built) {
            for (int i = this.getItemCount(); i-- > 0; ) {
                this.getItem(i).select();
            }
            this.getAllToken().select();
            this.built = true;
        }
    }
    @Override
    void deselectAll() {
        // built is cleared first, so nothing added afterwards is auto-selected.
        this.built = false;
        for (int i = this.getItemCount(); i-- > 0; ) {
            this.getItem(i).deselect();
        }
        this.getAllToken().deselect();
    }
    @Override
    boolean isAllSelected() {
        return this.built;
    }
    @Override
    public boolean selectByMask(final int mask) {
        // Mask 15 selects everything and mask 0 deselects everything, except that a sole item is
        // then selected again. Mask 8 alone selects only the last selectable item. Any other mask
        // is decoded bit by bit below.
        int count = this.getItemCount();
        boolean changed = false;
        if (mask == 15) {
            this.selectAll();
            changed = true;
        }
        else {
            if (mask == 0) {
                this.deselectAll();
                if (count == 1) {
                    this.getItem(0).select();
                    changed = true;
                }
                return changed;
            }
            if (mask == 8) {
                this.deselectAll();
                while (count-- > 0) {
                    final PivotItem item = this.getItem(count);
                    if (item.isSelectable()) {
                        item.select();
                        return true;
                    }
                }
                return changed;
            }
            this.deselectAll();
            // Bit 1 decides the first selectable item. Following selectable items alternate
            // between bits 2 and 4, and the final one is selected only when its bit and bit 8 are
            // both set. Example: mask 13 with three selectable items selects the first and the
            // third.
            boolean pending = (mask & 0x1) != 0x0;
            boolean odd = false;
            int n = 0;
            PivotItem current = null;
            // Skips to the first selectable item, which becomes current.
            while (n < count && !(current = this.getItem(n)).isSelectable()) {
                ++n;
            }
            // Each item's decision is applied only once the next selectable item is found, so the
            // last item is left for the bit-8 check below.
            while (++n < count) {
                final PivotItem next = this.getItem(n);
                if (next.isSelectable()) {
                    if (pending) {
                        current.select();
                        changed = true;
                    }
                    current = next;
                    pending = ((mask & (odd ? 4 : 2)) != 0x0);
                    odd = !odd;
                }
            }
            if (pending && (mask & 0x8) != 0x0) {
                current.select();
                changed = true;
            }
        }
        return changed;
    }
    @Override
    protected boolean hasRoomForItems() {
        // Compares the cache's record count with the same 32500 limit that rebuildItems applies to
        // its item count.
        return this.pivotCache.getRecordCount() < 32500;
    }
    protected final PivotTotals.TotalsMode getTotalsMode() {
        return this.totalsMode;
    }
    protected final void setTotalsMode(final PivotTotals.TotalsMode totalsMode) {
        this.totalsMode = totalsMode;
    }
    protected final int getReservedCount() {
        return this.reservedCount;
    }
    protected final void setReservedCount(final int reservedCount) {
        this.reservedCount = reservedCount;
    }
    protected final boolean getSubtotalFlag(final int n) {
        return this.subtotalFlags[n];
    }
    protected final void setSubtotalFlag(final int n, final boolean b) throws InvalidArgumentException {
        // Enabling a flag is refused while the field set's cache fields hold calculated items.
        // Clearing a flag is always allowed.
        if (b && this.getFieldSet().getCacheFields().getCalculatedItemCount() > 0) {
            throw new InvalidArgumentException("NoCustomTotalsAndCalcItems");
        }
        this.subtotalFlags[n] = b;
    }
    protected final boolean hasAnySubtotal() {
        // Returns true as soon as any of the 11 flags is set.
        boolean b = false;
        for (int i = 0; i < 11; ++i) {
            if (this.subtotalFlags[i]) {
                b = true;
                break;
            }
        }
        return b;
    }
    protected void setRowContext(final SummaryField summaryField) {
        this.rowContext.set(summaryField);
    }
    protected void setColContext(final SummaryField summaryField) {
        this.colContext.set(summaryField);
    }
    protected boolean hasRowContext() {
        return this.rowContext.isSet();
    }
    protected boolean hasColContext() {
        return this.colContext.isSet();
    }
    protected SummaryField getRowContext() {
        return (SummaryField) this.rowContext.get();
    }
    protected SummaryField getColContext() {
        return (SummaryField) this.colContext.get();
    }
    protected final int getMaxItemCount() {
        return this.maxItemCount;
    }
    protected final void setMaxItemCount(final int maxItemCount) {
        this.maxItemCount = maxItemCount;
    }
    protected final int getRowContextIndex(final boolean b) {
        // With b true, it recomputes the row context's position in the summary field list (-1 when
        // unset) and caches it. With b false, it returns the cached value, which
        // setCachedFirstIndex may have set directly.
        if (b) {
            if (!this.hasRowContext()) {
                this.cachedFirstIndex = -1;
            }
            else {
                this.cachedFirstIndex = this.getFieldSet().getSummaryFields().indexOf(this.getRowContext());
            }
        }
        return this.cachedFirstIndex;
    }
    protected final int getColContextIndex(final boolean b) {
        // Same caching scheme as getRowContextIndex, applied to the column context and
        // cachedSecondIndex.
        if (b) {
            if (!this.hasColContext()) {
                this.cachedSecondIndex = -1;
            }
            else {
                this.cachedSecondIndex = this.getFieldSet().getSummaryFields().indexOf(this.getColContext());
            }
        }
        return this.cachedSecondIndex;
    }
    protected final void setCachedFirstIndex(final int cachedFirstIndex) {
        this.cachedFirstIndex = cachedFirstIndex;
    }
    protected final void setCachedSecondIndex(final int cachedSecondIndex) {
        this.cachedSecondIndex = cachedSecondIndex;
    }
    protected final void setCustomKey(final String customKey) {
        this.customKey = customKey;
    }
    protected final String getCustomKey() {
        return this.customKey;
    }
    protected final boolean isEvaluating() {
        return this.evaluating;
    }
    protected final boolean isAutoRefresh() {
        return this.autoRefresh;
    }
    protected final boolean isPendingUpdate() {
        return this.pendingUpdate;
    }
    protected final boolean isDefaultSort() {
        return this.defaultSort;
    }
    protected final boolean hasCustomLayout() {
        return this.customLayout;
    }
    protected final boolean isShowEmpty() {
        return this.showEmpty;
    }
    protected final boolean isRecalculating() {
        return this.recalculating;
    }
    protected final boolean isUpdating() {
        return this.updating;
    }
    protected final void setHideDetail(final boolean hideDetail) {
        this.hideDetail = hideDetail;
    }
    protected final void setShowDetails(final boolean showDetails) {
        this.showDetails = showDetails;
    }
    protected final void setShowGrandTotals(final boolean showGrandTotals) {
        this.showGrandTotals = showGrandTotals;
    }
    protected final void setRepeatLabels(final boolean repeatLabels) {
        this.repeatLabels = repeatLabels;
    }
    protected final void setAutoSort(final boolean autoSort) {
        this.autoSort = autoSort;
    }
    protected final void setEvaluating(final boolean evaluating) {
        this.evaluating = evaluating;
    }
    protected final void setAutoRefresh(final boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }
    protected final void setPendingUpdate(final boolean pendingUpdate) {
        this.pendingUpdate = pendingUpdate;
    }
    protected final void setDefaultSort(final boolean defaultSort) {
        this.defaultSort = defaultSort;
    }
    protected final void setCustomLayout(final boolean customLayout) {
        this.customLayout = customLayout;
    }
    protected final void setShowEmpty(final boolean showEmpty) {
        this.showEmpty = showEmpty;
    }
    protected final void setRecalculating(final boolean recalculating) {
        this.recalculating = recalculating;
    }
    protected final void setUpdating(final boolean updating) {
        this.updating = updating;
    }
    protected final boolean isFixedOrder() {
        return this.fixedOrder;
    }
    protected final boolean isReversed() {
        return this.reversed;
    }
    protected final boolean isCollapsedState() {
        return this.collapsed;
    }
    protected final boolean hasReservedCustomTotals() {
        // True only when CUSTOM mode has at least one reserved total item.
        return this.reservedCount > 0 && this.totalsMode == PivotTotals.TotalsMode.CUSTOM;
    }
    protected final void setFixedOrder(final boolean fixedOrder) {
        this.fixedOrder = fixedOrder;
    }
    protected final void setReversed(final boolean reversed) {
        this.reversed = reversed;
    }
    protected final void setCollapsed(final boolean collapsed) {
        this.collapsed = collapsed;
    }
    @Override
    protected void onFormatChanged() {
        // Re-reads numberFormat from the book using the stored formatIndex.
        this.refreshNumberFormat();
    }
    protected final void setFormatIndex(final int formatIndex) {
        this.formatIndex = formatIndex;
    }
    private void refreshNumberFormat() {
        this.numberFormat = this.getBook().getFormat(this.formatIndex);
    }
    @Override
    protected final CellFormat getNumberFormat(final boolean b) {
        // With b true on a grouped field, the group's format is fetched fresh from the book on
        // every call instead of using the stored numberFormat.
        if (b && this.isGrouped()) {
            return this.pivotCache.getItemGroup().getNumberFormat(this.getBook());
        }
        return this.numberFormat;
    }
    @Override
    protected final CellFormat getNumberFormat() {
        return this.getNumberFormat(false);
    }
    protected final void setNumberFormat(final CellFormat numberFormat) {
        this.numberFormat = numberFormat;
    }
    protected CharBuffer formatValue(final double n, final boolean b) {
        // The number is formatted through the reused valueBuffer and formatBuffer.
        this.valueBuffer.setNumber(n);
        CellFormat format = this.getNumberFormat();
        // The substitution happens only when b is true and the field still has the book's default
        // format object, compared by identity. Example: 0.5 uses format 19, 45000 uses 14 and
        // 45000.25 uses 22. Because the first test is n < 1.0, the whole number 0 also uses 19.
        if (b && format == this.getBook().getDefaultFormat()) {
            if (n < 1.0) {
                format = this.getBook().getFormat(19);
            }
            else if (Math.IEEEremainder(n, 1.0) == 0.0) {
                format = this.getBook().getFormat(14);
            }
            else {
                format = this.getBook().getFormat(22);
            }
        }
        format.format(this.getFormatContext(), this.valueBuffer, this.formatBuffer);
        return this.formatBuffer.toCharBuffer();
    }
    protected PivotItem getFirstItem() {
        return this.itemList.get(0);
    }
    protected PivotItem findLastVisibleItem() {
        PivotItem item;
        // Starts at the last data item in display order, just before the reserved totals (total 6
        // with reservedCount 1 starts at 4), and walks back past hidden items. The loop stops at
        // the first item that is not hidden, or when getDisplayItem returns null, and returns that
        // result.
        for (int n = this.getTotalItemCount() - (this.getReservedCount() + 1); (item = this.getDisplayItem(n)) != null && item.isHidden(); --n) {}
        return item;
    }
    protected boolean hasOutlineLayout() {
        final PivotField2 pivotCache = this.getPivotCache();
        // True for range-grouped or date-grouped caches.
        return pivotCache.isRangeGrouped() || pivotCache.isDateGrouped();
    }
    protected PivotItem getSelectedItem() {
        PivotItem item = null;
        if (this.selectedItem != null) {
            // When the stored item is no longer in the list, for example after a rebuild replaced
            // the items, the item now at its old legacy index is returned instead.
            if (this.indexOf((Token) this.selectedItem) < 0) {
                item = this.getItem(this.selectedItem.getLegacyNewIndex());
            }
            else {
                item = this.selectedItem;
            }
        }
        return item;
    }
    public int getSelectedItemIndex() {
        // Valid only for a field on the page axis; any other axis raises AssertionError. The 32765
        // sentinel is reported as -1.
        if (this.getAxis() != this.getFieldSet().getPageAxis()) {
            throw new AssertionError();
        }
        final int rawSelectedIndex = this.getRawSelectedIndex();
        return (rawSelectedIndex != 32765) ? rawSelectedIndex : -1;
    }
    protected void setSelectedItem(final PivotItem selectedItem) throws InvalidArgumentException {
        // null clears the selection. A non-null item must already be in this field's list.
        if (selectedItem != null && this.indexOf((Token) selectedItem) == -1) {
            throw new InvalidArgumentException("NotAnItem");
        }
        this.selectedItem = selectedItem;
    }
    // 32765 stands for "no item selected"
    protected void selectItemByIndex(final int n) throws InvalidArgumentException {
        // Any other index goes through setSelectedItem, and an item taken from the list passes its
        // membership check.
        if (n == 32765) {
            this.selectedItem = null;
        }
        else {
            this.setSelectedItem(this.getItem(n));
        }
    }
    protected int getRawSelectedIndex() {
        return (this.selectedItem != null) ? this.selectedItem.getLegacyNewIndex() : 32765;
    }
    protected PivotItem getItem(final int n) {
        return this.itemList.get(n);
    }
    protected PivotItem getDisplayItem(final int n) {
        // Reads the reorderer's filtered view while it is active, otherwise the full list.
        return (this.itemReorderer != null) ? this.itemReorderer.get(n) : this.itemList.get(n);
    }
    protected int indexOfCaption(final CharBuffer charBuffer) {
        return this.itemList.indexOfName(charBuffer);
    }
    protected void moveItem(final int n, final int n2) {
        // The target index is applied after the removal. Example: [A,B,C,D] with moveItem(0, 2)
        // gives [C,A,B,D], and moveItem(3, 0) gives [B,C,D,A].
        final PivotItem item = this.getItem(n2);
        this.itemList.remove(n2, 1);
        this.itemList.insert(item, n);
    }
    protected CharBuffer getBaseCaption() {
        // Returns the superclass caption without the cache-name fallback that getCaption adds.
        return super.getCaption();
    }
    protected boolean isGroupOpen() {
        return this.groupOpen;
    }
    protected void setGroupOpen(boolean open) {
        // Turning the flag off is refused, so it stays true, while any item is still open. Turning
        // it on is always accepted.
        if (this.groupOpen && !open) {
            for (int i = this.getItemCount(); i-- > 0; ) {
                if (this.itemList.get(i).isOpen()) {
                    open = true;
                    break;
                }
            }
        }
        this.groupOpen = open;
    }
    protected boolean isRowGroup() {
        return this.rowGroup;
    }
    protected void setRowGroup(boolean value) {
        // Turning the flag off is refused while any item is hidden. Turning it on is always
        // accepted.
        if (this.rowGroup && !value) {
            for (int i = this.getItemCount(); i-- > 0; ) {
                if (this.itemList.get(i).isHidden()) {
                    value = true;
                    break;
                }
            }
        }
        this.rowGroup = value;
    }
    protected ItemSortKeys getSortKeys() {
        if (this.sortKeys == null) {
            this.sortKeys = new ItemSortKeys();
        }
        return this.sortKeys;
    }
    protected PivotField2 getPivotCache() {
        return this.pivotCache;
    }
    private PivotItem findItemByValue(final Value value, final boolean byContent) {
        // value must be non-null. A cache item that is the same object always matches. With
        // byContent, wrapped contents also match when they are of the same class and equal, and
        // null content matches only null content.
        final Object content = value.getValue();
        for (int itemCount = this.getItemCount(), j = 0; j < itemCount; ++j) {
            final PivotItem pivotItem = this.itemList.get(j);
            final Value itemValue = pivotItem.getCacheItem();
            if (itemValue == value) {
                return pivotItem;
            }
            if (byContent) {
                final Object itemContent = itemValue.getValue();
                if (content == itemContent || (content != null && itemContent != null && content.getClass() == itemContent.getClass() && content.equals(itemContent))) {
                    return pivotItem;
                }
            }
        }
        return null;
    }
    protected PivotItem findItemFor(final Value value) {
        // Matches by object identity only.
        return this.findItemByValue(value, false);
    }
    protected int getItemCount() {
        return this.itemList.size();
    }
    protected int getTotalItemCount() {
        // Counts only the reorderer's kept items while that view is active.
        return (this.itemReorderer != null) ? this.itemReorderer.size() : this.itemList.size();
    }
    protected void removeUnusedItems() {
        // Removes every non-data item, which means the trailing totals, walking backwards so
        // removals do not shift unvisited indexes. reservedCount is then zeroed to match.
        int n = this.getItemCount();
        while (--n >= 0) {
            final PivotItem pivotItem = this.itemList.get(n);
            if (!pivotItem.isDataItem()) {
                this.itemList.removeElement(pivotItem);
            }
        }
        this.reservedCount = 0;
    }
    protected void relinkItems() {
        // Each item that has a cache value is linked into the item registered under that value's
        // cache index, and getLinkedItem later reads the link back.
        int n = this.getItemCount();
        while (--n >= 0) {
            final PivotItem pivotItem = this.itemList.get(n);
            final Value value = pivotItem.getCacheItem();
            if (value != null) {
                ((PivotItem) this.itemList.findByCacheIndex(value.getLegacyNewIndex())).link(pivotItem);
            }
        }
    }
    protected PivotItem getLinkedItem(final int n) {
        return ((PivotItem) this.itemList.findByCacheIndex(n)).getLinked();
    }
    protected PivotItem getItemAlternate(final int n) {
        // While the reorderer is active, its table by cache index is used, and slots for items
        // that were not kept return null.
        return (this.itemReorderer != null) ? this.itemReorderer.getByCacheIndex(n) : this.getLinkedItem(n);
    }
    protected void compactItems() {
        this.itemList.compact();
    }
    protected void clearItemFlags() {
        for (int i = 0; i < this.itemList.size(); ++i) {
            this.getItem(i).setMarked(false);
        }
    }
    protected void trimItems() {
        this.itemList.trim(0);
    }
    protected void refreshItems() throws InvalidArgumentException {
        this.rebuildItems(false, false);
    }
    protected void rebuildItems(final boolean force, final boolean partial) throws InvalidArgumentException {
        // built is cleared first, so the items rebuilt below are not auto-selected.
        this.built = false;
        // A field still on format index 0 adopts a clone of the cache's number format, registered
        // in the book, when the cache has one.
        if (this.getNumberFormat().getLegacyNewIndex() == 0) {
            final CellFormat cacheFormat = this.getPivotCache().getNumberFormat();
            if (cacheFormat != null) {
                this.setNumberFormat(this.getBook().registerFormat((CellFormat) cacheFormat.clone(this.getBook().getFormatTable())));
            }
        }
        // Unless forced, a field on no axis that has no items, or no visible ones, is simply
        // emptied.
        if (!force && this.getAxis() == null && (this.getItemCount() == 0 || !this.hasVisibleItems())) {
            this.itemList.clear();
            return;
        }
        final int cacheItemCount = this.getPivotCache().getItemCount();
        if (cacheItemCount > 32500) {
            throw new InvalidArgumentException("TooManyItems");
        }
        final PivotField2 pivotCache = this.getPivotCache();
        final boolean dropMissing = pivotCache.dropsMissingItems();
        // Text-grouped caches follow the source field's order, so they are rebuilt by
        // rebuildFromSource instead.
        if (pivotCache.getItemGroup() instanceof TextGroup) {
            this.rebuildFromSource();
        }
        else {
            // A changed cache version discards all items, so the rebuild below starts from the
            // cache alone.
            if (this.itemsVersion != this.getPivotCache().getVersion()) {
                this.itemList.clear();
                this.itemsVersion = this.getPivotCache().getVersion();
            }
            // Emptiness is measured before the totals are removed, so a list holding only total
            // items does not count as empty.
            final boolean wasEmpty = this.itemList.size() == 0;
            this.removeUnusedItems();
            final boolean[] present = new boolean[cacheItemCount];
            for (int n = this.itemList.size(), i = 0; i < n; ++i) {
                final PivotItem item = this.getItem(i);
                final Value value = item.getCacheItem();
                // Items whose cache value carries the unused flag, or is missing while the cache
                // drops missing items, have their slot cleared and their cache index is not marked
                // present.
                if (!value.isUnusedIndexFlag() && (!dropMissing || !value.isMissing())) {
                    present[value.getLegacyNewIndex()] = true;
                    item.setState(value.getState());
                }
                else {
                    this.itemList.set(i, null);
                }
                item.setUsed();
            }
            // Each cache index not yet marked present gets a new item. reservedCount is 0 at this
            // point, so appendItem adds it at the end.
            for (int j = 0; j < cacheItemCount; ++j) {
                if (!present[j]) {
                    final Value value = pivotCache.getItem(j);
                    final PivotItem appended = this.appendItem(value);
                    appended.setState(value.getState());
                    appended.setDetailState(value.getDetailState());
                    appended.setUsed();
                }
            }
            // The default sort is applied only to a list built from scratch, and only when the
            // cache keeps missing items.
            if (wasEmpty && !this.getPivotCache().dropsMissingItems()) {
                this.itemList.sortDefault();
            }
            this.trimItems();
            // The totals are re-added last, so they again sit after every data item.
            this.addDefaultItems();
        }
    }
    protected void rebuildFromSource() throws InvalidArgumentException {
        // Emptiness is measured before the totals are removed, as in rebuildItems.
        final boolean wasEmpty = this.itemList.size() == 0;
        this.removeUnusedItems();
        final PivotField2 pivotCache = this.getPivotCache();
        final PivotField2 sourceCache = pivotCache.getItemGroup().getSourceField();
        final PivotField source = this.getFieldSet().getFieldFor(sourceCache);
        final int sourceCount = source.getDataItemCount();
        // Items follow the source field's data items. Each source value without a content match is
        // inserted at the same position i, using the cache's matching value when the list already
        // held items and the source value itself when it was empty.
        for (int i = 0; i < sourceCount; ++i) {
            final Value value = source.getItem(i).getCacheItem();
            if ((wasEmpty ? null : this.findItemByValue(value, true)) == null) {
                final Value match = wasEmpty ? null : pivotCache.findItem(value);
                this.insertItem(match != null ? match : value, i);
            }
        }
        this.compactItems();
        // Then every cache item is matched by identity. Unmatched group items are inserted where
        // the item for their first member sits, and other unmatched values are appended. Matched
        // items refresh their state, and their cache value is marked used.
        for (int count = pivotCache.getItemCount(), j = 0; j < count; ++j) {
            final Value value = pivotCache.getItem(j);
            PivotItem pivotItem = this.findItemFor(value);
            if (pivotItem == null) {
                if (value instanceof GroupItem) {
                    pivotItem = this.insertItem(value, this.indexOf((Token) this.findItemByValue(((GroupItem) value).getMember(0), true)));
                }
                else {
                    pivotItem = this.appendItem(value);
                }
            }
            else {
                pivotItem.setState(value.getState());
                value.setUsed();
            }
            pivotItem.setUsed();
        }
        this.trimItems();
        this.addDefaultItems();
    }
    int findMatchingItem(final ComplexCell cell) {
        // Returns the itemList index of the first visible data item that matches the cell, or -1.
        // Items with a custom name are compared with the collator against the cell text. Otherwise
        // the comparison depends on the type of the item's cache value.
        final Workbook workbook = this.getFieldSet().getWorkbook();
        final TextCollator collator = Collators.getCollator(workbook);
        final CharBuffer text = cell.getText(workbook);
        boolean parsed = false;
        boolean isNumber = cell.isNumber();
        boolean isInteger = cell.isInteger();
        final boolean empty = cell.isEmpty();
        boolean isBoolean = cell.isBoolean();
        boolean hasDateKey = false;
        double number = cell.number;
        long dateKey = 0L;
        try {
            // Text that parses as a number or boolean is then compared as one. parseText changes
            // the cell, and the finally block resets its type to 2 on every exit whenever parsing
            // succeeded.
            if (cell.isText() && cell.parseText(workbook, text, null)) {
                isNumber = cell.isNumber();
                isInteger = cell.isInteger();
                isBoolean = cell.isBoolean();
                number = cell.number;
                parsed = true;
            }
            // A number that is a valid date serial is packed once, so it can be compared directly
            // with each DateTimeValue's packed value.
            if (isNumber && DateUtil.isValidDate(number)) {
                dateKey = DateTimeValue.packFromSerial(workbook, number);
                hasDateKey = true;
            }
            for (int i = 0; i < this.itemList.size(); ++i) {
                final PivotItem pivotItem = this.itemList.get(i);
                if (pivotItem.isDataItem() && !pivotItem.isHidden()) {
                    if (pivotItem.hasCustomName()) {
                        final CharBuffer name = pivotItem.getName();
                        if (collator.compare(name.chars(), name.length(), text.chars(), text.length(), true) == 0) {
                            return i;
                        }
                    }
                    else {
                        final Value value = pivotItem.getCacheItem();
                        if (value instanceof PivotDataField) {
                            final CharBuffer valueText = value.getText(workbook);
                            if (collator.compare(valueText.chars(), valueText.length(), text.chars(), text.length(), true) == 0) {
                                return i;
                            }
                        }
                        else if (value instanceof DateTimeValue) {
                            if (hasDateKey && dateKey == ((DateTimeValue) value).getPackedValue()) {
                                return i;
                            }
                        }
                        else if (value instanceof DoubleItem) {
                            if (isNumber && cell.number == value.getNumber()) {
                                return i;
                            }
                        }
                        else if (value instanceof IntItem) {
                            // An integer cache item matches when the cell's number equals its int
                            // value.
                            if (isInteger && cell.number == ((Integer) value.getValue()).intValue()) {
                                return i;
                            }
                        }
                        else if (value instanceof BoolItem) {
                            // A nonzero number counts as true when compared with a boolean item.
                            if (isBoolean && cell.number != 0.0 == ((BoolItem) value).getBoolean()) {
                                return i;
                            }
                        }
                        else if (empty) {
                            return i;
                        }
                        // When no type branch matched on a grouped field, the group item the cell
                        // falls into is compared with the item's cache value.
                        if (this.isGrouped()) {
                            final Value groupValue = this.pivotCache.getItemGroup().findGroupItem(cell, workbook);
                            if (groupValue != null && groupValue.equals(value)) {
                                return i;
                            }
                        }
                    }
                }
            }
            return -1;
        }
        finally {
            if (parsed) {
                cell.setType((short) 2);
            }
        }
    }
    protected void removeItem(final PivotItem pivotItem) {
        this.itemList.remove(this.itemList.indexOf(pivotItem), 1);
    }
    public PivotItem addFormulaItem(final CharBuffer name, CharBuffer formula, final FormulaContext context) throws InvalidArgumentException {
        // The reference list is borrowed from the field set and handed back once the item is
        // created.
        final ReferenceList references = this.getFieldSet().obtainReferenceList((ReferenceList) null);
        final int fieldCount = this.getFieldSet().getFieldCount();
        int i;
        // Finds the first field that has a pending update, or that is evaluating with a column
        // context. If one exists, i ends below fieldCount, and formulas with unresolved index
        // names are rejected after parsing.
        for (i = 0; i < fieldCount; ++i) {
            final PivotField field = this.getFieldSet().getField(i);
            if (field.isPendingUpdate() || (field.isEvaluating() && field.getColContext() != null)) {
                break;
            }
        }
        final FormulaParser parser = this.getBook().getFormulaParser();
        // A leading '=' is stripped before parsing.
        if (formula.charAt(0) == '=') {
            formula = formula.substring(1);
        }
        // References are bound to this field's cache before the formula is parsed.
        references.setField(this.getPivotCache());
        final CellValue parsed = parser.parse(formula, this.getBook(), references, null, context);
        if (i < fieldCount) {
            for (int k = 0; k < references.size(); ++k) {
                final RangeRef ref = references.get(k);
                if (!ref.isResolved() && ref.isName() && ref.isIndexName()) {
                    throw new InvalidArgumentException("ItemFormulaWithIndexName");
                }
            }
        }
        this.pivotCache.createPivot(name, parsed, references, context);
        // The cache creates the item, and it is then looked up in this field's list by its
        // caption.
        final PivotItem item = this.getItem(this.indexOfCaption(name));
        this.getFieldSet().releaseReferenceList(references);
        return item;
    }
    protected int findNextVisible(final int n) {
        // Returns the first index after n whose item is visible or forced visible, is not
        // calculated and has a cache value, or -1. Passing -1 searches from index 0.
        for (int i = n + 1; i < this.getItemCount(); ++i) {
            final PivotItem pivotItem = this.getItem(i);
            if ((!pivotItem.isHidden() || pivotItem.isForcedVisible()) && !pivotItem.isCalculated() && pivotItem.getCacheItem() != null) {
                return i;
            }
        }
        return -1;
    }
    protected PivotItem getVisibleItemAt(final int n) {
        int n2 = 0;
        for (int i = 0; i < this.itemList.size(); ++i) {
            final PivotItem pivotItem = this.itemList.get(i);
            // Counts only uncalculated, non-hidden items that have a cache value, and forced
            // visibility is ignored. n2 advances only for items that pass those tests. Example:
            // [visible, hidden, visible] with n=1 returns the third item.
            if (!pivotItem.isHidden() && !pivotItem.isCalculated() && pivotItem.getCacheItem() != null && n == n2++) {
                return pivotItem;
            }
        }
        return null;
    }
    protected PivotItem findAdjacentItem(final PivotItem pivotItem, int n) {
        // Starts from the item's legacy index and steps |n| qualifying items backwards for
        // negative n, forwards otherwise. Example: n=-2 returns the second qualifying item before
        // it. n=0 takes the forward branch, never reaches 0 and returns null, as does running off
        // either end.
        int n2 = pivotItem.getLegacyNewIndex();
        if (n < 0) {
            while (--n2 >= 0) {
                final PivotItem pivotItem2 = this.itemList.get(n2);
                if (!pivotItem2.isHidden() && !pivotItem2.isCalculated() && pivotItem2.getCacheItem() != null) {
                    if (++n == 0) {
                        return pivotItem2;
                    }
                }
            }
        }
        else {
            while (++n2 < this.itemList.size()) {
                final PivotItem pivotItem3 = this.itemList.get(n2);
                if (!pivotItem3.isHidden() && !pivotItem3.isCalculated() && pivotItem3.getCacheItem() != null) {
                    if (--n == 0) {
                        return pivotItem3;
                    }
                }
            }
        }
        return null;
    }
    protected void enableItemReorder() {
        // Without a pending update no reorderer is built, and any existing one is left in place.
        if (this.isPendingUpdate()) {
            this.itemReorderer = new ItemReorderer();
        }
    }
    protected void disableItemReorder() {
        this.itemReorderer = null;
    }
    @Override
    protected final boolean isHideDetail() {
        return this.hideDetail;
    }
    @Override
    protected final boolean isShowDetails() {
        return this.showDetails;
    }
    @Override
    protected final boolean isShowGrandTotals() {
        return this.showGrandTotals;
    }
    @Override
    protected final boolean isRepeatLabels() {
        return this.repeatLabels;
    }
    @Override
    protected final boolean isAutoSort() {
        return this.autoSort;
    }
    @Override
    protected boolean usesCustomLayout() {
        return this.hasCustomLayout();
    }
    @Override
    protected boolean isGrouped() {
        return this.getPivotCache().isGrouped();
    }
    @Override
    public CharBuffer getCaption() {
        // Falls back to the cache field's name when the superclass has no caption.
        CharBuffer charBuffer = super.getCaption();
        if (charBuffer == null) {
            charBuffer = this.pivotCache.getName();
        }
        return charBuffer;
    }
    @Override
    protected int indexOf(final Token token) {
        return this.itemList.indexOf(token);
    }
    @Override
    protected boolean canPlaceOn(final PivotAxis axis) {
        boolean allowed = super.canPlaceOn(axis);
        // For axis type 3, the field may be placed only when it has no visible items, and a
        // failure while counting forbids the placement.
        if (allowed && axis.getType() == 3) {
            try {
                allowed = !this.hasVisibleItems();
            }
            catch (InvalidArgumentException e) {
                allowed = false;
            }
        }
        return allowed;
    }
    @Override
    protected void invalidate() {
        super.invalidate();
        // Clearing the item order with the rest of the invalidated state forces the next sort to
        // start from a reset order.
        this.itemList.resetOrder();
    }
    @Override
    protected void markUsed(final FieldSet fieldSet) {
        // Only the number format is marked used; the fieldSet argument is not read.
        this.numberFormat.setUsed();
    }
    @Override
    protected PivotItem addCalculatedItem(final String s, final String s2, final FormulaContext context) throws InvalidArgumentException {
        // The name and formula are copied into reused buffers before the checks run. Every field
        // must carry either no reserved totals or exactly the single DEFAULT total.
        this.customName.set(s);
        this.customCaption.set(s2);
        for (int i = 0; i < this.getFieldSet().getCacheFields().size(); ++i) {
            final PivotField field = this.getFieldSet().getField(i);
            if (field.getReservedCount() != 0 && (field.getReservedCount() != 1 || field.getTotalsMode() != PivotTotals.TotalsMode.DEFAULT)) {
                throw new InvalidArgumentException("NoCustomTotalsAndCalcItems");
            }
        }
        final SummaryFieldList summaries = this.getFieldSet().getSummaryFields();
        for (int j = 0; j < summaries.size(); ++j) {
            final SummaryField summary = summaries.get(j);
            final short function = summary.getFunction();
            // Summary functions 2 and those above 7 are refused. So is a summary whose field sits
            // on an axis, and any case where this field is the field of a summary that follows
            // summary j in the list.
            if (function == 2 || function > 7) {
                throw new InvalidArgumentException("NoComplexSummariesAndCalcItems");
            }
            if (summary.getField().getAxis() != null) {
                throw new InvalidArgumentException("TwiceEnteredFieldsAndCalcItems");
            }
            for (int k = j + 1; k < summaries.size(); ++k) {
                if (this == summaries.get(k).getField()) {
                    throw new InvalidArgumentException("TwiceEnteredFieldsAndCalcItems");
                }
            }
        }
        return this.addFormulaItem(this.customName, this.customCaption, context);
    }
    @Override
    protected int countVisibleItems() throws InvalidArgumentException {
        int n = 0;
        // Counts checked items among the data items only, which excludes the reserved totals.
        // getDataItemCount may build the items first.
        for (int count = this.getDataItemCount(), i = 0; i < count; ++i) {
            if (this.getItem(i).isChecked()) {
                ++n;
            }
        }
        return n;
    }
    protected boolean hasVisibleItems() throws InvalidArgumentException {
        // A field with no items yet asks its cache instead.
        if (this.getItemCount() > 0) {
            return this.countVisibleItems() > 0;
        }
        return this.pivotCache.hasVisibleItems();
    }
    @Override
    protected ItemVisibilityState saveVisibility() {
        // Snapshots every item's visibility, using this field's format context.
        final ItemVisibilityState state = new ItemVisibilityState(this.getFormatContext());
        state.load(this);
        return state;
    }
    @Override
    protected void applyVisibility(final ItemVisibilityState state) throws InvalidArgumentException {
        // Scans from the end for any visible entry. When none is found, it throws AllItemsHidden
        // before anything is applied.
        boolean anyVisible = false;
        int n = state.size();
        while (--n >= 0) {
            anyVisible = state.isVisible(n);
            if (anyVisible) {
                break;
            }
        }
        if (!anyVisible) {
            throw new InvalidArgumentException("AllItemsHidden");
        }
        state.applyTo(this);
        // The field set's layout is invalidated after the new visibility takes effect.
        this.getFieldSet().invalidateLayout();
    }
    @Override
    public Token getToken(final int n) {
        // Integer.MAX_VALUE addresses the all token, and any other value addresses the item at
        // that index.
        return (n != Integer.MAX_VALUE) ? this.getItem(n) : this.getAllToken();
    }
    @Override
    public int getDataItemCount() throws InvalidArgumentException {
        // A field on no axis with no items builds them, forced, on first use. The result excludes
        // the totals, for example 8 items with reservedCount 1 give 7.
        if (this.getAxis() == null && this.getItemCount() == 0) {
            this.rebuildItems(true, false);
        }
        return this.getItemCount() - this.getReservedCount();
    }
    public int countItems() {
        // Unlike getDataItemCount, this includes the trailing total items.
        return this.getItemCount();
    }
    public void checkCanSaveAsBiff() throws IllegalStateException {
        final FieldSet fieldSet = this.getFieldSet();
        // Rejects duplicate fields, and any field in CUSTOM mode in which none of flags 0, 1, 3,
        // 4, 5 or 6 is set. Example: only flag 2 set is rejected, while flags 0 and 2 pass.
        if (fieldSet.hasDuplicateFields()) {
            throw new IllegalStateException("Field Used Multiple Times");
        }
        for (int n = fieldSet.getFieldCount(), i = 0; i < n; ++i) {
            final PivotField field = fieldSet.getField(i);
            if (field.getTotalsMode() == PivotTotals.TotalsMode.CUSTOM && !field.getSubtotalFlag(0) && !field.getSubtotalFlag(1) && !field.getSubtotalFlag(3) && !field.getSubtotalFlag(4) && !field.getSubtotalFlag(5) && !field.getSubtotalFlag(6)) {
                throw new IllegalStateException("Cannot Use Custom Subtotals");
            }
        }
    }
    public void checkCanUseAlternateStorage() throws IllegalStateException {
        // Allowed only while this field has no items.
        if (this.itemList.size() > 0) {
            throw new IllegalStateException("Cannot Use Alternate BifStorage");
        }
    }
    /**
     * Stored and returned as is, and read nowhere else in this class.
     */
    private int pendingIndex = -1;
    public void setPendingIndex(final int n) {
        this.pendingIndex = n;
    }
    public int getPendingIndex() {
        return this.pendingIndex;
    }
    public void setFieldName(final String s) {
    }
    public void setSubtotalCaption(final String s) {
    }
    public void setAutoShow(final boolean b) {
        this.setAutoShowFlag(b);
    }
    public void setShowDropDowns(final boolean b) {
    }
    public void setHiddenLevel(final boolean b) {
    }
    public void setCompact(final boolean compact) {
        this.compact = compact;
    }
    public void setAllDrilled(final boolean b) {
    }
    /**
     * The public setters and getters map external attribute names onto internal flags, and each
     * pair round-trips: outline↔fixedOrder, subtotalTop↔collapsed, dragToRow↔showDetails,
     * dragToCol↔showGrandTotals, dragToPage↔repeatLabels, dragOff↔autoSort, showAll↔hideDetail,
     * insertBlankRow↔reversed, insertPageBreak↔defaultSort.
     */
    public void setOutline(final boolean fixedOrder) {
        this.setFixedOrder(fixedOrder);
    }
    public void setSubtotalTop(final boolean collapsed) {
        this.setCollapsed(collapsed);
    }
    public void setDragToRow(final boolean showDetails) {
        this.setShowDetails(showDetails);
    }
    public void setDragToCol(final boolean showGrandTotals) {
        this.setShowGrandTotals(showGrandTotals);
    }
    public void setMultipleItemSelectionAllowed(final boolean b) {
    }
    public void setDragToPage(final boolean repeatLabels) {
        this.setRepeatLabels(repeatLabels);
    }
    public void setDragToData(final boolean b) {
    }
    public void setDragOff(final boolean autoSort) {
        this.setAutoSort(autoSort);
    }
    public void setShowAll(final boolean hideDetail) {
        this.setHideDetail(hideDetail);
    }
    public void setInsertBlankRow(final boolean reversed) {
        this.setReversed(reversed);
    }
    public void setServerField(final boolean b) {
    }
    public void setInsertPageBreak(final boolean defaultSort) {
        this.setDefaultSort(defaultSort);
    }
    public void setHideNewItems(final boolean b) {
    }
    public boolean isHideNewItems() {
        return false;
    }
    public void setAutoShowItems(final boolean autoShowItems) {
        this.autoShowItems = autoShowItems;
    }
    public void setTopAutoShow(final boolean topAutoShow) {
        this.topAutoShow = topAutoShow;
    }
    public void setItemPageCount(final int maxItemCount) {
        this.setMaxItemCount(maxItemCount);
    }
    public void setDataSourceSort(final boolean b) {
    }
    public void setNonAutoSortDefault(final boolean b) {
    }
    public void setDefaultSubtotal(final boolean b) {
        // Switches between DEFAULT and NONE, replacing CUSTOM when that was set. The subtotal
        // flags themselves stay as they were.
        this.setTotalsMode(b ? PivotTotals.TotalsMode.DEFAULT : PivotTotals.TotalsMode.NONE);
    }
    public void setSumSubtotal(final boolean b) {
        // Each subtotal setter passes its fixed flag index (sum 0 through varP 10) to
        // applySubtotal, and the matching getter reads the same index.
        this.applySubtotal(0, b);
    }
    public boolean isSumSubtotal() {
        return this.getSubtotalFlag(0);
    }
    public void setCountASubtotal(final boolean b) {
        this.applySubtotal(1, b);
    }
    public boolean isCountASubtotal() {
        return this.getSubtotalFlag(1);
    }
    public void setAvgSubtotal(final boolean b) {
        this.applySubtotal(2, b);
    }
    public boolean isAvgSubtotal() {
        return this.getSubtotalFlag(2);
    }
    public void setMaxSubtotal(final boolean b) {
        this.applySubtotal(3, b);
    }
    public boolean isMaxSubtotal() {
        return this.getSubtotalFlag(3);
    }
    public void setMinSubtotal(final boolean b) {
        this.applySubtotal(4, b);
    }
    public boolean isMinSubtotal() {
        return this.getSubtotalFlag(4);
    }
    public void setProductSubtotal(final boolean b) {
        this.applySubtotal(5, b);
    }
    public boolean isProductSubtotal() {
        return this.getSubtotalFlag(5);
    }
    public void setCountSubtotal(final boolean b) {
        this.applySubtotal(6, b);
    }
    public boolean isCountSubtotal() {
        return this.getSubtotalFlag(6);
    }
    public void setStdDevSubtotal(final boolean b) {
        this.applySubtotal(7, b);
    }
    public boolean isStdDevSubtotal() {
        return this.getSubtotalFlag(7);
    }
    public void setStdDevPSubtotal(final boolean b) {
        this.applySubtotal(8, b);
    }
    public boolean isStdDevPSubtotal() {
        return this.getSubtotalFlag(8);
    }
    public void setVarSubtotal(final boolean b) {
        this.applySubtotal(9, b);
    }
    public boolean isVarSubtotal() {
        return this.getSubtotalFlag(9);
    }
    public void setVarPSubtotal(final boolean b) {
        this.applySubtotal(10, b);
    }
    private void applySubtotal(final int n, final boolean bl) {
        // Enabling a flag also switches the totals mode to CUSTOM, while clearing one leaves the
        // mode alone. When setSubtotalFlag refuses because calculated items exist, the exception
        // is swallowed and neither the flag nor the mode changes.
        try {
            this.setSubtotalFlag(n, bl);
            if (bl) {
                this.setTotalsMode(PivotTotals.TotalsMode.CUSTOM);
            }
        }
        catch (InvalidArgumentException e) {}
    }
    public boolean isVarPSubtotal() {
        return this.getSubtotalFlag(10);
    }
    public void setShowPropCell(final boolean b) {
    }
    public void setShowPropTip(final boolean b) {
    }
    public void setUniqueMemberProperty(final String s) {
    }
    public void setMemberCaption(final String s) {
    }
    public void setNumFmtId(final int n) {
    }
    public void setRankBy(final int n) {
        // Writes the cached row-context index directly. getRankBy recomputes that index from the
        // current row context on every call.
        this.setCachedFirstIndex(n);
    }
    public void setSortType(final int n) {
        // 0 clears both flags and 1 sets both; any other value sets evaluating and clears
        // autoRefresh. getSortType reverses this, so 2 round-trips and 5 reads back as 2.
        this.setEvaluating(n != 0);
        this.setAutoRefresh(n == 1);
    }
    private int createdCount = 0;
    public PivotItem addItemCounted(final int n, final int n2) throws InvalidArgumentException {
        // Counts the data items created through this method. When a non-data item arrives, every
        // item beyond that count is treated as reserved. Example: 3 data items then 2 totals give
        // reservedCount 1, then 2.
        final PivotItem item = this.addItem(n, n2, null);
        if (item.isDataItem()) {
            ++this.createdCount;
        }
        else {
            this.setReservedCount(this.getItemCount() - this.createdCount);
        }
        return item;
    }
    public void setDefaultAttributeDrillState(final boolean b) {
    }
    public int getAxisFlags() {
        // Axis membership is tested first: row 1, column 2, page 4. A field on no axis gives 8 if
        // it is a data field, else 0.
        final PivotAxis axis = this.getAxis();
        if (axis == this.getFieldSet().getRowAxis()) {
            return 1;
        }
        if (axis == this.getFieldSet().getColumnAxis()) {
            return 2;
        }
        if (axis == this.getFieldSet().getPageAxis()) {
            return 4;
        }
        if (this.isDataField()) {
            return 8;
        }
        return 0;
    }
    public String getSubtotalCaption() {
        return null;
    }
    public boolean isShowDropDowns() {
        return true;
    }
    public boolean isHiddenLevel() {
        return false;
    }
    public String getUniqueMemberProperty() {
        return null;
    }
    public boolean isCompact() {
        return this.compact;
    }
    public boolean isAllDrilled() {
        return false;
    }
    public boolean isOutline() {
        return this.isFixedOrder();
    }
    public boolean isSubtotalTop() {
        return this.isCollapsedState();
    }
    public boolean isDragToRow() {
        return this.isShowDetails();
    }
    public boolean isDragToCol() {
        return this.isShowGrandTotals();
    }
    public boolean isMultipleItemSelectionAllowed() {
        return false;
    }
    public boolean isDragToPage() {
        return this.isRepeatLabels();
    }
    public boolean isDragToData() {
        return true;
    }
    public boolean isDragOff() {
        return this.isAutoSort();
    }
    public boolean isShowAll() {
        return this.isHideDetail();
    }
    public boolean isInsertBlankRow() {
        return this.isReversed();
    }
    public boolean isServerField() {
        return false;
    }
    public boolean isInsertPageBreak() {
        return this.isDefaultSort();
    }
    public boolean isAutoShowItems() {
        return this.autoShowItems;
    }
    public boolean isTopAutoShow() {
        return this.topAutoShow;
    }
    public int getItemPageCount() {
        return this.getMaxItemCount();
    }
    public int getSortType() {
        return this.isEvaluating() ? (this.isAutoRefresh() ? 1 : 2) : 0;
    }
    public boolean isDataSourceSort() {
        return false;
    }
    public boolean isNonAutoSortDefault() {
        return false;
    }
    public int getRankBy() {
        // Recomputes cachedFirstIndex from the row context, overwriting any value stored by
        // setRankBy.
        return this.getRowContextIndex(true);
    }
    public boolean isShowPropCell() {
        return false;
    }
    public boolean isShowPropTip() {
        return false;
    }
    public String getMemberCaption() {
        return null;
    }
    public String getMemberName() {
        return null;
    }
    public boolean hasDefaultSubtotal() {
        // True for both DEFAULT and CUSTOM.
        return this.getTotalsMode() != PivotTotals.TotalsMode.NONE;
    }
}
