/*
 * Keeps a sheet's state in four stores (rowStore, cellStore, formatStore, sheetStore), plus a
 * range list, a selection cache and page bounds, and forwards most work to them or to a SheetHost.
 * A stale flag gates refreshCache, which recounts the host's sheet info and refreshes the stores;
 * the active getters call it before they return. applyFlags resets the sheet and rebuilds its
 * layers from a packed option word, and a short mode value drives the many mode predicates. The
 * class also acts as drawing host and factory: it creates the pane lazily from the host's drawing
 * context and converts anchor coordinates on a 0..4000 scale into view, screen, point and pixel
 * bounds. The host must be set first, since many methods dereference it with no null check.
 */
package com.selnotia.model;

import com.selnotia.core.DocumentPart;
import com.selnotia.drawing.Anchor;
import com.selnotia.drawing.AnchorData;
import com.selnotia.drawing.DrawingContext;
import com.selnotia.drawing.DrawingEvent;
import com.selnotia.drawing.DrawingFactory;
import com.selnotia.drawing.DrawingHost;
import com.selnotia.drawing.DrawingItem;
import com.selnotia.drawing.DrawingModel;
import com.selnotia.drawing.DrawingPane;
import com.selnotia.font.Bounds;
import com.selnotia.font.ChangeInfo;
import com.selnotia.font.Color;
import com.selnotia.font.Font2;
import com.selnotia.font.PageSetup;
import com.selnotia.font.Rect;
import com.selnotia.font.Size;
import com.selnotia.media.MediaPart;
import com.selnotia.ss.SheetView;
import com.selnotia.ss.pivot.PivotReference;
import com.selnotia.util.NumFormat;
import com.selnotia.util.CellIndex;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.ComplexParser;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.FormatUtil;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Mutable;
import com.selnotia.util.ObjectArray;
import com.selnotia.util.PropertyContext;
import com.selnotia.util.PropertyList;
import com.selnotia.util.ScratchBuffer;
import com.selnotia.util.TextUtil;
import com.selnotia.util.Workbook;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Through DrawingFactory it builds panes, pane models, anchors and anchor data. Through
 * DrawingHost it answers bounds queries from the page bounds and passes listener registration on
 * to the host.
 */
public class Worksheet extends DocumentPart implements DrawingHost, DrawingFactory {

   public TextState rowStore;
   public CellStore cellStore;
   public FormatStore formatStore;
   public SheetStore sheetStore;
   public RangeList ranges;
   public SelectionCache selectionCache;
   /**
    * Cleared by reset and copied by copyFrom; isDirty reports it.
    */
   public boolean dirty;
   public boolean recalcPending;
   /**
    * Set by reset, copyFrom, applyFlags, changeMode and markStale, and cleared only inside
    * refreshCache. While it is false, refreshCache returns the cached layoutState without touching
    * the stores.
    */
   public boolean stale;
   /**
    * Starts at 13600 by 9300. updateSize replaces it, and fillSize shrinks and restores it around
    * each read of its size.
    */
   public Rect pageBounds;
   /** the relationships of the chart part this sheet was read from and of its user shapes, and its pictures by relationship id */
   public com.selnotia.xml.RelationshipSet rels;
   public com.selnotia.xml.RelationshipSet userShapeRels;
   public HashMap pictures = new HashMap();
   public DrawingPane pane;
   /**
    * Set by reset, copyFrom, markLayoutDirty and a changed size. Cleared only by flushLayout, and
    * only when deferLayout is true.
    */
   boolean layoutDirty;
   /**
    * The value refreshCache returns: 0, 1 or 2, as computed there.
    */
   private short layoutState;
   /**
    * Read by every mode predicate below. reset, changeMode and applyFlags write it; applyFlags can
    * set it straight to 5 without calling changeMode.
    */
   private short mode;
   private SheetHost host;
   private Size sizeCache;
   /**
    * One shared cell that getNumberCell overwrites on every call.
    */
   private ComplexCell numberCell;
   /**
    * The two buffers are cleared on every fetch, so a caller can hold one while filling the other.
    */
   private CharBuffer scratchBuffer;
   private CharBuffer scratchBuffer2;
   private NumFormat defaultFormat;
   private ObjectArray cellRefCache;
   private ObjectArray sheetBookCache;
   private ObjectArray groupCache;
   private ObjectArray entryCache;
   /**
    * Exists only while the host reported busy at the last full refresh, and is disposed at the
    * first refresh after that.
    */
   private LiveUpdater liveUpdater;
   private LayoutHelper layoutHelper;
   /**
    * Grown on demand by getSeriesData and getSeries. Existing slots are never replaced.
    */
   private ObjectArray rowSeries;
   private ObjectArray dataSeries;
   private boolean autoCalc;
   /**
    * Gates flushLayout. It starts true and is changed through setPreviewFlag.
    */
   private boolean deferLayout;
   private boolean flagUnused;
   /**
    * Either null or holding all six buffers, because getBufferPool fills every slot at once and
    * clearBuffers disposes every slot.
    */
   private ScratchBuffer[] bufferPool;
   public String name;
   private String text;
   public Font2 font;
   private String tag;

   /**
    * Row-store callback that can clear the host's repaint-pending flag. On repaint it clears that
    * flag first and then gives the target a colour passed through the page setup's mapColor.
    */
   private final class ViewCallback extends TextState.Callback implements ViewHandler {

      public void setFlag(boolean value) {
         Worksheet.this.host.setRepaintPending(value);
      }

      @Override
      public void repaint() {
         this.setFlag(false);
         this.getTarget().setColor(new Color(8421504, Worksheet.this.getPageSetup().mapColor(8421504)));
      }

      /**
       * Private, so instances come only from createCallback. Each one is bound to this sheet's
       * current rowStore.
       */
      private ViewCallback(ViewContext ctx) {
         super(Worksheet.this.rowStore, ctx);
      }
   }

   /**
    * Every store receives this sheet as its owner. The host stays null until setHost, so calls
    * that reach the host must wait for it.
    */
   public Worksheet() {
      this.rowSeries = new ObjectArray(ComplexCell.class);
      this.dataSeries = new ObjectArray(CharBuffer.class);
      this.autoCalc = true;
      this.deferLayout = true;
      this.flagUnused = false;
      this.rowStore = new SheetTextState(this);
      this.cellStore = new CellStore(this);
      this.formatStore = new FormatStore(this);
      this.sheetStore = new SheetStore(this);
      this.ranges = new RangeList();
      this.selectionCache = new SelectionCache();
      this.pageBounds = new Rect(0, 0, 13600, 9300);
   }

   /**
    * Assigns the host after the default construction, so the stores exist before the host is set.
    */
   public Worksheet(SheetHost host) {
      this();
      setHost(host);
   }

   /**
    * Configures the sheet from a packed flag word: the low byte is the type,
    * the higher bits switch single options on.
    */
   public void applyFlags(int flags) throws InvalidArgumentException {
      // The type code is the low byte, while the switch below compares the whole word. For
      // example, flags 0x105 give code 5 with bit 0x100 set, so the group becomes stacked.
      short code = (short) (flags & 0xFF);
      // All validation and count checks run before reset, so a thrown InvalidArgumentException leaves the
      // sheet unchanged.
      if (ChartFlags.isValidFlags(flags) && ChartFlags.isValidType(code)) {
         // Read before reset. Certain exact flag words below require an exact sheet count, and
         // every other valid word passes with any count.
         int sheetCount = this.getSheetInfo().getCount();
         switch (flags) {
         case 1476609:
            if (sheetCount != 3) {
               throw new InvalidArgumentException("InvalidState");
            }
            break;
         case 3573761:
         case 5670913:
            if (sheetCount != 4) {
               throw new InvalidArgumentException("InvalidState");
            }
            break;
         case 7768065:
            if (sheetCount != 5) {
               throw new InvalidArgumentException("InvalidState");
            }
            break;
         default:
            break;
         }
         // Each bit from 0x100 to 0x4000000 switches on one option. All of them are decoded before
         // reset so that the later steps can apply them in a fixed order.
         boolean stacked = (flags & 0x100) != 0;
         boolean fullStacked = (flags & 0x200) != 0;
         boolean hidePrimaryLabels = (flags & 0x400) != 0;
         boolean plainBackground = (flags & 0x800) != 0;
         boolean reverseScale = (flags & 0x1000) != 0;
         boolean grouped = (flags & 0x2000) != 0;
         boolean addMargin = (flags & 0x4000) != 0;
         boolean transparentForeground = (flags & 0x8000) != 0;
         boolean clearPrimaryGrid = (flags & 0x10000) != 0;
         boolean clearSecondaryGrid = (flags & 0x20000) != 0;
         boolean rebuild = (flags & 0x40000) != 0;
         boolean varied = (flags & 0x80000) != 0;
         boolean addGroupStyle = (flags & 0x100000) != 0;
         boolean gapMode = (flags & 0x200000) != 0;
         boolean secondaryLayout = (flags & 0x400000) != 0;
         boolean autoScale = (flags & 0x800000) != 0;
         boolean settingsShown = (flags & 0x1000000) != 0;
         boolean displayVisible = (flags & 0x2000000) != 0;
         boolean optionsEnabled = (flags & 0x4000000) != 0;
         // Saved because reset overwrites mode with code, and changeMode needs both the old value
         // and the new one.
         short viewMode = this.mode;
         this.reset(false, code);
         this.sheetStore.changeMode(viewMode, code, true, true);
         // reset has just marked the sheet stale, so this refresh brings the stores up to date
         // before the layers are fetched from them.
         this.refreshCache();
         LayerSet layers = this.sheetStore.getLayers();
         PrimaryLayer primary = layers.getPrimary();
         SecondaryLayer secondary = layers.getSecondary();
         LayerGroup group = layers.getGroup(code);
         group.stacked = stacked;
         group.fullStacked = fullStacked;
         this.sheetStore.setAutoScale(autoScale, false);
         this.sheetStore.settings.shown = settingsShown;
         this.formatStore.modified = true;
         // Both layers get line-style type 2 whatever the flags say.
         primary.lineStyle.type = 2;
         secondary.lineStyle.type = 2;
         group.varied = varied;
         group.options.setEnabled(optionsEnabled);
         // A stacked or fully stacked group always gets an overlap of -100.
         if (stacked || fullStacked) {
            group.overlap = -100;
         }
         if (rebuild) {
            this.sheetStore.rebuild();
         }
         if (clearPrimaryGrid) {
            primary.majorGrid.line.clear();
         }
         if (clearSecondaryGrid) {
            secondary.majorGrid.line.clear();
         }
         if (hidePrimaryLabels) {
            primary.getLabels().visible = false;
         }
         if (reverseScale) {
            secondary.getScale().reversed = true;
            secondary.fillStyle.type = 2;
            secondary.minorGrid.line.clear();
            // The primary layer is reversed only when the first sheet is active, while the
            // secondary layer is reversed whenever the bit is set.
            if (this.isFirstSheetActive()) {
               primary.getScale().reversed = true;
               primary.fillStyle.type = 2;
               primary.minorGrid.line.clear();
            }
         }
         // The grouped bit has an effect only when the type code is 5, and is ignored for every
         // other code.
         if (code == 5) {
            this.sheetStore.setGrouped(grouped);
         }
         if (plainBackground) {
            ChartFormat format = new ChartFormat(this);
            format.setAuto(false);
            format.setPattern((short) 0);
            format.commit();
            this.sheetStore.setBackground(format);
         }
         if (addMargin) {
            this.sheetStore.setMargin(20);
         }
         if (transparentForeground) {
            ChartFormat format = new ChartFormat(this);
            format.setTransparency((short) 255);
            format.commit();
            this.sheetStore.setForeground(format);
         }
         // Without gapMode, this format is first given pattern 6 and black colours and set on the
         // last group. The same ChartFormat instance is then changed again, recommitted and added
         // to the group's extra styles.
         if (addGroupStyle) {
            ChartFormat format = new ChartFormat(this);
            if (!gapMode) {
               format.setAuto(false);
               format.setPattern((short) 6);
               format.setForeground(new Color(0));
               format.setBackground(new Color(0));
               format.commit();
               this.sheetStore.getGroup(sheetCount - 1).setStyle(format);
            }
            format.setTransparency((short) 1);
            format.setLineColor(new Color(0));
            format.commit();
            group.extras.styles.add(format);
         }
         if (gapMode) {
            group.gap = 150;
            group.extras.enabled = true;
         }
         // This sets mode to 5, which isProtectedMode reports. It also restyles the active book
         // and hides the secondary layer of layer set 1.
         if (secondaryLayout) {
            this.mode = 5;
            SheetBook book = this.sheetStore.getActiveBook();
            ChartFormat format = new ChartFormat(this);
            format.setShadow(true);
            format.setRounded(true);
            format.commit();
            book.applyStyle(format);
            this.sheetStore.setPlacement(3, false);
            book.setType((short) 0, true);
            book.setSize(2, true);
            secondary.autoCross = false;
            secondary.crossMode = 4;
            this.sheetStore.getLayerSet(1).getSecondary().visible = false;
            this.sheetStore.getLayerSet(2).getSecondary().crossMode = 3;
         }
         if (displayVisible) {
            group.display.visible = true;
         }
         this.stale = true;
         // The stores were changed directly here, so stale is forced on and the next refresh
         // recomputes them.
         this.markChanged(true);
         return;
      }
      // Reached only when the flag word or its type code fails validation, before anything has
      // changed.
      throw new InvalidArgumentException("InvalidArgument");
   }

   @Override
   protected Mutable createMutable(CopyContext options) {
      throw new UnsupportedOperationException();
   }

   @Override
   protected void copyFrom(Const other, CopyContext options) {
      // A null options argument is replaced with a fresh CopyContext, so every store receives the
      // same non-null instance.
      CopyContext mutableOptions = this.ensureMutable(options);
      Worksheet worksheet = (Worksheet) other;
      this.sheetStore.copy(worksheet.sheetStore, mutableOptions);
      this.formatStore.copy(worksheet.formatStore, mutableOptions);
      this.rowStore.copy(worksheet.rowStore, mutableOptions);
      this.cellStore.copy(worksheet.cellStore, mutableOptions);
      this.ranges.copy(worksheet.ranges, mutableOptions);
      this.pageBounds.copy(worksheet.pageBounds, mutableOptions);
      this.selectionCache.set(worksheet.selectionCache);
      this.dirty = worksheet.dirty;
      this.recalcPending = worksheet.recalcPending;
      this.mode = worksheet.mode;
      super.copyFrom(other, mutableOptions);
      // Set after super.copyFrom so that the next refresh and layout flush rebuild from the copied
      // data.
      this.stale = true;
      this.layoutDirty = true;
      this.markChanged(true);
   }

   /**
    * Returns a new default-flagged format that has not been committed and is not attached to any
    * store.
    */
   public ChartFormat newSelection() {
      ChartFormat selection = new ChartFormat(this);
      selection.setDefault(true);
      return selection;
   }

   public boolean hasContent() {
      return this.sheetStore.hasContent();
   }

   /**
    * Refreshes first. Types 0 and 2 accept only index 0, and type 1 accepts 0 up to the group
    * count minus one. Any other pair throws InvalidArgumentException.
    */
   public ChartElement getCell(short type, int index) throws InvalidArgumentException {
      SheetStore store = this.getActiveSheetStore();
      switch (type) {
         case 0:
            if (index == 0) {
               return store.getMainElement(index);
            }
            break;
         case 1:
            if (index >= 0 && index < store.getGroupCount()) {
               return store.getGroupElement(index);
            }
            break;
         case 2:
            if (index == 0) {
               return store.getExtraElement(index);
            }
            break;
         default:
            break;
      }
      throw new InvalidArgumentException("InvalidArgument");
   }

   public int getHeight() {
      // Adds the largest sheet size to the cell count of sheet 0; sheet 0 must exist.
      return this.getMaxRowCount() + this.sheetStore.getSheet(0).cells.getCount();
   }

   public short getMode() {
      return this.mode;
   }

   /**
    * The column is checked by getRow and the row is checked here, and either one out of range
    * throws.
    */
   public CellRef getRowEntry(int col, int row) throws InvalidArgumentException {
      SheetBook sheet = this.getRow(col);
      if (row >= 0 && row < sheet.getEntryCount()) {
         return sheet.getEntry(row);
      }
      throw new InvalidArgumentException("InvalidArgument");
   }

   public SheetInfo getSheetInfo() {
      return this.host.getSheetInfo();
   }

   /**
    * Grows the list to col + 1 and names only the new slots, using 1-based numbers. For example,
    * col 2 on an empty list creates slots 0, 1 and 2 with numbers 1, 2 and 3.
    */
   public CharBuffer getSeries(int col) {
      int size = this.dataSeries.size();
      if (col >= size) {
         int newCount = col + 1;
         this.dataSeries.ensureCapacity(newCount, true);
         for (int i = size; i < newCount; i++) {
            String name = TextUtil.format("Series%1", String.valueOf(i + 1));
            CharBuffer buffer = new CharBuffer(name);
            this.dataSeries.set(i, buffer);
         }
      }
      return (CharBuffer) this.dataSeries.get(col);
   }

   /**
    * Grows the list the same way as getSeries, giving each new cell the 1-based index i + 1.
    */
   public ComplexCell getSeriesData(int col) {
      int size = this.rowSeries.size();
      if (col >= size) {
         int newCount = col + 1;
         this.rowSeries.ensureCapacity(newCount, true);
         for (int i = size; i < newCount; i++) {
            ComplexCell cell = new ComplexCell();
            cell.setIndex(i + 1);
            this.rowSeries.set(i, cell);
         }
      }
      return (ComplexCell) this.rowSeries.get(col);
   }

   public DrawingPane getPane() {
      return this.ensurePane();
   }

   /**
    * Builds the pane once. The pane is registered on the host's drawing context before the
    * onPaneCreated hook runs. With no host it returns null, including when the pane has never been
    * built.
    */
   public DrawingPane ensurePane() {
      if (this.host != null && this.pane == null) {
         DrawingContext ctx = this.host.getDrawingContext();
         this.pane = this.createPane(ctx);
         ctx.setPane(this.pane);
         this.onPaneCreated();
      }
      return this.pane;
   }

   public SelectionCache getSelectionCache() {
      return this.selectionCache;
   }

   /**
    * Rows, cells, formats and then the sheet store add properties in that order. The list is
    * unsorted, so that insertion order is kept.
    */
   public ObjectArray buildProperties() {
      PropertyList props = new PropertyList(Font2.class);
      PropertyContext ctx = new PropertyContext(this.getContext());
      ctx.reset();
      props.init(true, false, ctx);
      props.setSorted(false);
      this.rowStore.collectProperties(props);
      this.cellStore.collectProperties(props);
      this.formatStore.collectProperties(props);
      this.sheetStore.collectProperties(props);
      return props;
   }

   /**
    * Defaults come from the row store and then from the refreshed sheet store. Fill and line are
    * then switched from automatic to explicit.
    */
   public ChartFormat newCursor() {
      ChartFormat cursor = new ChartFormat(this);
      this.rowStore.fillDefaults(cursor);
      this.getCellStoreAndRefresh().fillDefaults(cursor);
      cursor.fill.setAuto(false);
      cursor.line.setAuto(false);
      return cursor;
   }

   @Override
   public Workbook getContext() {
      return this.host.getWorkbook();
   }

   public TextState getRowStore() {
      return this.rowStore;
   }

   public FormatStore getFormatStore() {
      return this.formatStore;
   }

   /**
    * Refreshes first, unlike getFormatStore.
    */
   public FormatStore getFormatStoreActive() {
      this.refreshCache();
      return this.formatStore;
   }

   /**
    * Returns 0 when the host lists no sheets.
    */
   public int getMaxRowCount() {
      SheetInfo info = this.getSheetInfo();
      int max = 0;
      for (int i = info.getCount(); i-- > 0; ) {
         max = Math.max(max, info.getSize(i));
      }
      return max;
   }

   /**
    * A sheet with content is limited to 4000 rows, and an empty sheet to 32000.
    */
   public int getMaxRows() {
      if (this.hasContent()) {
         return 4000;
      }
      return 32000;
   }

   public SheetHost getHost() {
      return this.host;
   }

   public PageSetup getPageSetup() {
      return this.getHost().getPageSetup();
   }

   public SheetStore getSheetStore() {
      return this.sheetStore;
   }

   public SheetStore getActiveSheetStore() {
      return this.getCellStoreAndRefresh();
   }

   public RangeList getRanges() {
      return this.ranges;
   }

   /**
    * Refreshes before the bounds check, so the book count reflects any pending recount.
    */
   public SheetBook getRow(int index) throws InvalidArgumentException {
      SheetStore store = this.getCellStoreAndRefresh();
      if (index < 0 || index >= store.getBookCount()) {
         throw new InvalidArgumentException("InvalidArgument");
      }
      return store.getBook(index);
   }

   public CellStore getCellStore() {
      return this.cellStore;
   }

   public CellStore getCellStoreActive() {
      this.refreshCache();
      return this.cellStore;
   }

   /**
    * The offset is checked by getRow and the column against the record count of that book.
    */
   public CellRecord getCellRecord(int offset, int column) throws InvalidArgumentException {
      SheetBook entry = this.getRow(offset);
      if (column >= 0 && column < entry.getRecordCount()) {
         return entry.getRecord(column);
      }
      throw new InvalidArgumentException("InvalidArgument");
   }

   public Rect getPageBounds() {
      return this.pageBounds;
   }

   public boolean hasPane() {
      return this.pane != null;
   }

   public void reset(boolean fromOpen) {
      reset(fromOpen, (short) 0);
   }

   /**
    * The sheet's mode becomes the given type, and every store is reset. Ranges are reinitialised
    * only when fromOpen is true. The layout is cleared and the buffer pool is released.
    */
   public void reset(boolean fromOpen, short type) {
      this.stale = true;
      this.layoutDirty = true;
      this.dirty = false;
      this.recalcPending = false;
      this.mode = type;
      this.selectionCache.clear();
      this.rowStore.reset(true, false);
      this.sheetStore.reset();
      this.formatStore.reset();
      this.cellStore.reset(true, true);
      if (fromOpen) {
         this.ranges.init(this.getContext().getFormatFactory());
      }
      this.resetLayout();
      this.clearBuffers();
   }

   // The change bits are computed but not reported anywhere.
   public void markChanged(boolean state) {
      int bits = 1536;
      if (state) {
         int flags = bits | 2048;
      }
   }

   public void markStale() {
      this.stale = true;
   }

   public void markLayoutDirty() {
      this.layoutDirty = true;
   }

   public boolean isDirty() {
      return this.dirty;
   }

   /**
    * && binds tighter than ||, so a busy host alone makes this true. Otherwise all three stores
    * must have calculation enabled.
    */
   public boolean isCalcActive() {
      return this.isHostBusy()
          || this.formatStore.calc.isEnabled()
          && this.cellStore.calc.isEnabled()
          && this.sheetStore.isCalcEnabled();
   }

   public boolean isHostBusy() {
      return this.host.isBusy();
   }

   /**
    * Mode values used by these predicates: 0 normal, 1 print, 2 editing, 3 special, 4 preview, 5
    * protected, 6 frozen, 7 hidden, 9 pivot, 10 chart, 11 filter, 12 sort, 13 merge. None of them
    * tests 8.
    */
   public final boolean isEditing() {
      return this.mode == 2;
   }

   public final boolean isEditingOrSpecial() {
      return this.isEditing() || this.mode == 3;
   }

   public final boolean isPreview() {
      return this.mode == 4;
   }

   public final boolean isChartMode() {
      return this.mode == 10;
   }

   public final boolean isPivotMode() {
      return this.mode == 9;
   }

   public final boolean isNormalMode() {
      // Preview (4) also counts as normal.
      return this.mode == 0 || this.mode == 4;
   }

   public final boolean isProtectedMode() {
      return this.mode == 5;
   }

   public final boolean isHidden() {
      return this.mode == 7;
   }

   public final boolean isPrintMode() {
      return this.mode == 1;
   }

   public final boolean isFrozenMode() {
      return this.mode == 6;
   }

   public final boolean isFilterMode() {
      return this.mode == 11;
   }

   public final boolean isSortMode() {
      return this.mode == 12;
   }

   public final boolean isMergeMode() {
      return this.mode == 13;
   }

   public final boolean isFirstSheetActive() {
      return this.sheetStore.getSheet(0).isActive();
   }

   /**
    * Truncating integer division by 15 follows the view conversion.
    */
   public void toViewBoundsScaled(Rect src, Rect dst) {
      this.toViewBounds(src, dst);
      dst.left /= 15;
      dst.top /= 15;
      dst.width /= 15;
      dst.height /= 15;
   }

   /**
    * Maps coordinates on the 0..4000 scale to the page size, rounding half up, with a fixed offset
    * of 72 on the origin. For example, with a width of 13456, a left of 2000 gives (26912000 +
    * 2000) / 4000 = 6728, plus 72 = 6800.
    */
   public void toViewBounds(Rect src, Rect dst) {
      Size size = this.getSizeCache();
      this.fillSize(size);
      int width = size.width;
      int height = size.height;
      dst.left = 72 + (src.left * width + 2000) / 4000;
      dst.top = 72 + (src.top * height + 2000) / 4000;
      dst.width = (src.width * width + 2000) / 4000;
      dst.height = (src.height * height + 2000) / 4000;
   }

   public void refreshView() {
      this.refreshCache();
      this.formatStore.refresh();
   }

   public void setPreviewFlag(boolean active) {
      this.deferLayout = active;
   }

   public void setAutoCalc(boolean autoCalc) {
      this.autoCalc = autoCalc;
   }

   /**
    * Compares against isCalcActive, which ignores the stores while the host is busy. So a request
    * for true during a busy host changes nothing, even if the stores are disabled.
    */
   public void setCalcState(boolean state) {
      boolean active = this.isCalcActive();
      if (active != state) {
         this.sheetStore.setCalcEnabled(state);
         this.formatStore.setCalcEnabled(state);
         this.cellStore.calc.setEnabled(state);
         this.markChanged(false);
      }
   }

   /**
    * Does nothing when the mode is already the same. With resetCalc, the cache is refreshed and
    * needsRebuild is read before mode changes. Then the rebuild and notification run, and hidden
    * is set from the new mode's visibility.
    */
   public void changeMode(short newMode, boolean resetCalc, boolean refreshLayout) {
      if (this.mode != newMode) {
         short oldMode = this.mode;
         if (resetCalc) {
            this.refreshCache();
            boolean needsRebuild = this.sheetStore.needsRebuild();
            this.mode = newMode;
            if (needsRebuild) {
               this.sheetStore.rebuild();
            }
            this.sheetStore.changeMode(oldMode, newMode, resetCalc, refreshLayout);
            this.stale = true;
            this.sheetStore.setHidden(!this.isVisibleMode());
            this.markChanged(true);
         } else {
            this.mode = newMode;
            this.sheetStore.changeMode(oldMode, newMode, resetCalc, refreshLayout);
         }
      }
   }

   /**
    * A soft reset of the row store, followed by a layout mask of 15.
    */
   public void resetLayout() {
      this.rowStore.reset(false, false);
      this.rowStore.layout.setMask(15);
   }

   /**
    * Walks the shapes from last to first and scales each anchor, which must be a ChartAnchor.
    * Without a host, getPane returns null.
    */
   public void scaleAll(double width, double height) {
      DrawingPane pane = this.getPane();
      int count = pane.getShapeCount();
      while (count-- > 0) {
         ((ChartAnchor) pane.getShape(count).getAnchor()).scale(width, height);
      }
   }

   /**
    * The stores are released in order, and the font is flagged only when one is set.
    */
   public void releaseAll() {
      this.rowStore.release();
      this.cellStore.release();
      this.formatStore.release();
      this.sheetStore.release();
      if (this.font != null) {
         this.font.setUsedIndexFlag();
      }
   }

   /**
    * The range is committed before the row store and then the sheet store apply it.
    */
   public void applyRange(ChartFormat range) throws InvalidArgumentException {
      range.commit();
      this.rowStore.applyStyle(range);
      this.sheetStore.applyStyle(range);
      this.markChanged(false);
   }

   public void setHost(SheetHost host) {
      this.host = host;
   }

   /**
    * The size changes only when the host is resizable, but the layout is flushed either way.
    */
   public void resize(int width, int height) {
      this.updateSize(width, height, this.host.isResizable());
   }

   public boolean canEdit() {
      return this.isNormalMode()
           || this.isEditingOrSpecial()
           || this.isPrintMode()
           || this.isFrozenMode()
           || this.isMergeMode();
   }

   public boolean isActive() {
      return this.isVisibleMode();
   }

   /**
    * True only in normal or preview mode, while the first sheet is inactive and the layers are
    * unmarked.
    */
   public boolean isReadOnlyView() {
      return this.isNormalMode()
           && !this.isFirstSheetActive()
           && !this.sheetStore.getLayers().isMarked();
   }

   public boolean isNotPreview() {
      return this.isVisibleMode() && !this.isPreview();
   }

   public final boolean isVisibleMode() {
      return !this.isHidden() && !this.isFrozenMode() && !this.isChartMode();
   }

   public final boolean isInteractive() {
      return this.isVisibleMode() && !this.isSpecialMode();
   }

   public final boolean isSpecialMode() {
      return this.isFilterMode() || this.isSortMode();
   }

   public boolean canSelect() {
      // False whenever the first sheet is active or its cells are fixed. In protected mode the
      // store decides; otherwise only editing, print and merge modes allow selection.
      if (!this.isFirstSheetActive()
            && !this.sheetStore.getSheet(0).cells.isFixed()) {
         if (this.isProtectedMode()) {
            return this.sheetStore.canSelect();
         }
         return this.isEditing() || this.isPrintMode() || this.isMergeMode();
      }
      return false;
   }

   public boolean isHiddenMode() {
      return !this.isVisibleMode();
   }

   public boolean canModify() {
      return this.isVisibleMode() && !this.hasContent();
   }

   /**
    * With content, the sheet can be printed only while its settings are not locked.
    */
   public boolean canPrint() {
      return (this.isNormalMode()
            || this.isEditingOrSpecial()
            || this.isPrintMode()
            || this.isProtectedMode())
            && (!this.hasContent() || !this.sheetStore.settings.isLocked());
   }

   public boolean isDisplayMode() {
      return this.isNormalMode()
            || this.isEditingOrSpecial()
            || this.isPrintMode()
            || this.isProtectedMode();
   }

   public final boolean isFilter() {
      return this.isPivotMode();
   }

   /**
    * Works only when stale, and clears stale straight after the host refresh. State 0 means no
    * visible sheet or every size is below 1, and state 2 means more than 255 entries, in which
    * case the stores are not refreshed. State 1 refreshes the stores and starts or drops the live
    * updater according to whether the host is busy.
    */
   public short refreshCache() {
      if (this.stale) {
         SheetInfo info = this.getSheetInfo();
         info.refresh();
         this.stale = false;
         int count = info.getCount();
         int sheetCount = 0;
         int i = count;
         while (i-- > 0) {
            if (info.isVisible(i)) {
               ++sheetCount;
            }
         }
         if (sheetCount < 1) {
            this.layoutState = 0;
         } else if (count > 255) {
            this.layoutState = 2;
         } else {
            int maxRowsPerSheet = 0;
            int totalRows = 0;
            i = count;
            while (i-- > 0) {
               int rowsInSheet = info.getSize(i);
               maxRowsPerSheet = Math.max(maxRowsPerSheet, rowsInSheet);
               totalRows += rowsInSheet;
            }
            if (maxRowsPerSheet < 1) {
               this.layoutState = 0;
            } else {
               this.layoutState = 1;
               this.sheetStore.refresh();
               this.formatStore.update();
               this.cellStore.update();
               if (!this.host.isBusy()) {
                  if (this.liveUpdater != null) {
                     this.liveUpdater.dispose();
                     this.liveUpdater = null;
                  }
               } else if (this.liveUpdater == null) {
                  this.liveUpdater = new LiveUpdater(this);
               }
            }
         }
      }
      return this.layoutState;
   }

   private CopyContext ensureMutable(CopyContext options) {
      if (options == null) {
         options = new CopyContext();
      }
      return options;
   }

   LayoutHelper getLayoutHelper() {
      if (this.layoutHelper == null) {
         this.layoutHelper = new LayoutHelper();
      }
      return this.layoutHelper;
   }

   /**
    * Runs only while deferLayout and layoutDirty are both true, flushing rows, cells, formats and
    * the sheet store in that order.
    */
   void flushLayout() {
      if (this.deferLayout && this.layoutDirty) {
         this.rowStore.flushLayout();
         this.cellStore.flushLayout();
         this.formatStore.flushLayout();
         this.sheetStore.flushLayout();
         this.layoutDirty = false;
      }
   }

   void onPaneCreated() {
   }

   String replaceAll(String text, String oldStr, String newStr) {
      return TextUtil.format(text, oldStr, newStr);
   }

   /**
    * The same instance comes back each time, emptied, so text from an earlier call does not
    * survive.
    */
   CharBuffer getScratchBuffer() {
      if (this.scratchBuffer == null) {
         this.scratchBuffer = new CharBuffer();
      }
      this.scratchBuffer.clear();
      return this.scratchBuffer;
   }

   CharBuffer getScratchBuffer2() {
      if (this.scratchBuffer2 == null) {
         this.scratchBuffer2 = new CharBuffer();
      }
      this.scratchBuffer2.clear();
      return this.scratchBuffer2;
   }

   ObjectArray getCellRefSet() {
      if (this.cellRefCache == null) {
         this.cellRefCache = new ObjectArray(CellRef.class);
      }
      return this.cellRefCache;
   }

   ObjectArray getEntrySet() {
      if (this.entryCache == null) {
         this.entryCache = new ObjectArray(ChartEntry.class);
      }
      return this.entryCache;
   }

   ObjectArray getGroupSet() {
      if (this.groupCache == null) {
         this.groupCache = new ObjectArray(LayerGroup.class);
      }
      return this.groupCache;
   }

   Size getSizeCache() {
      if (this.sizeCache == null) {
         this.sizeCache = new Size();
      }
      return this.sizeCache;
   }

   ObjectArray getSheetBookSet() {
      if (this.sheetBookCache == null) {
         this.sheetBookCache = new ObjectArray(SheetBook.class);
      }
      return this.sheetBookCache;
   }

   /**
    * The returned cell is shared, and the next call overwrites its value.
    */
   ComplexCell getNumberCell(double value) {
      if (this.numberCell == null) {
         this.numberCell = new ComplexCell();
      }
      this.numberCell.setValue(value);
      return this.numberCell;
   }

   /**
    * Built once from entry 9 of the style factory's formats and cached, so later changes to that
    * entry are not picked up.
    */
   NumFormat getDefaultFormat() {
      if (this.defaultFormat == null) {
         this.defaultFormat = createFormat(this.getFormatName(), this.getContext());
      }
      return this.defaultFormat;
   }

   String getFormatName() {
      return this.getContext().getStyleFactory().formats[9];
   }

   /**
    * Reads the size while the bounds are inset by 72 and then grows them back by the same amount,
    * so pageBounds ends as it began.
    */
   void fillSize(Size size) {
      this.shrinkPageBounds();
      size.width = this.pageBounds.width;
      size.height = this.pageBounds.height;
      this.growPageBounds();
   }

   /**
    * Returns sheetStore after a refresh, despite the name.
    */
   SheetStore getCellStoreAndRefresh() {
      this.refreshCache();
      return this.sheetStore;
   }

   /**
    * A null value or a failed format leaves the buffer empty. A value without a NumFormat formats
    * itself. The result is capped at 255 characters, so a 300-character result keeps its first
    * 255.
    */
   CharBuffer applyFormat(ComplexCell value, NumFormat fmt, CharBuffer buf) {
      boolean success;
      if (value == null) {
         success = false;
      } else {
         Workbook ctx = this.getContext();
         if (fmt == null) {
            success = value.format(buf, ctx);
         } else {
            success = fmt.format(ctx, value, buf);
         }
      }
      if (!success) {
         buf.clear();
      }
      buf.length = Math.min(buf.length, 255);
      return buf;
   }

   boolean isLocaleFour() {
      return FormatUtil.getLocaleCode(this.getContext().getLicenseKey()) == 4;
   }

   static NumFormat createFormat(String name, Workbook ctx) {
      NumFormat fmt = new NumFormat(0, false);
      initFormat(fmt, ctx, name);
      return fmt;
   }

   static void initFormat(NumFormat fmt, Workbook ctx, String name) {
      // The parser taken from the workbook is handed back through recycleText once the parse is
      // done.
      ComplexParser parser = ctx.newTextFrom(name);
      // the parse result is not needed here
      fmt.parse(ctx, new CharBuffer(name), null, ctx.getFormatFactory());
      ctx.recycleText(parser);
   }

   static int roundHalfUp(double value) {
      int rounded = (int) value;
      if (value - rounded > 0.5) {
         rounded++;
      }
      return rounded;
   }

   /**
    * A change in size marks the layout dirty only when the flag allows it, and flushLayout runs in
    * both cases.
    */
   private void updateSize(int newW, int newH, boolean flag) {
      if (flag && (newW != this.pageBounds.width || newH != this.pageBounds.height)) {
         this.pageBounds.setSize(newW, newH);
         this.layoutDirty = true;
      }
      this.flushLayout();
   }

   private void shrinkPageBounds() {
      this.pageBounds.grow(-72, -72);
   }

   private void growPageBounds() {
      this.pageBounds.grow(72, 72);
   }

   void refreshIfEmpty() {
      // Releases the buffer pool when the sheet store reports no usage.
      if (this.sheetStore.getUsageCount() == 0) {
         clearBuffers();
      }
   }

   void clearBuffers() {
      if (this.bufferPool != null) {
         // No null check is needed, because getBufferPool always fills all six slots.
         for (int i = 0; i < 6; i++) {
            this.bufferPool[i].dispose();
            this.bufferPool[i] = null;
         }
         this.bufferPool = null;
      }
   }

   ScratchBuffer[] getBufferPool() {
      if (this.bufferPool == null) {
         this.bufferPool = new ScratchBuffer[6];
         for (int i = 0; i < 6; i++) {
            this.bufferPool[i] = new ScratchBuffer();
         }
      }
      return this.bufferPool;
   }

   /**
    * These hooks and the ones further down are empty here, so drawing callbacks have no effect in
    * this class.
    */
   public void onLoad() throws InvalidArgumentException {
   }

   public void onStyle(DrawingEvent event, short mode) throws InvalidArgumentException {
   }

   public void onEvent(DrawingEvent event) throws InvalidArgumentException {
   }

   /**
    * This class always returns null.
    */
   public SheetView getSheetView() {
      return null;
   }

    public DrawingPane createPane(DrawingContext store) {
        return new DrawingPane(this, store);
    }

    public DrawingPane createPaneAt(DrawingContext paneModel, int paneId, CellIndex cell) {
        return new DrawingPane(this, paneModel, paneId, cell);
    }

    public DrawingModel createPaneModel(DrawingContext graph) {
        return new DrawingModel(graph);
    }

    /**
     * With no current anchor, a new ChartAnchor is built. Otherwise the existing one is reused and
     * only its data is replaced. Both must be chart anchor types.
     */
    public Anchor attachCell(Anchor current, AnchorData data) {
        if (current == null) {
            return new ChartAnchor((ChartAnchorData) data);
        }
        ((ChartAnchor) current).setData((ChartAnchorData) data);
        return current;
    }

    // converts EMUs to pixels at 96 dpi
    private long emuToPixelsX(long value) {
        // For example, 914400 EMUs give 96 pixels.
        return (long) (value * 96.0 / 914400.0 + 0.5);
    }

    private long emuToPixelsY(long value) {
        // Uses the same factor as the horizontal axis.
        return emuToPixelsX(value);
    }

    /**
     * Example: 10 points give 127000 EMUs, and 127000 * 96 / 914400 = 13.33, which rounds to 13
     * pixels.
     */
    public void mapBounds(Anchor cell, Bounds bounds) {
        this.computeBounds(cell, bounds);
        // computeBounds yields points; 12700 EMUs make one point.
        bounds.top = this.emuToPixelsY(bounds.top * 12700L);
        bounds.bottom = this.emuToPixelsY(bounds.bottom * 12700L);
        bounds.left = this.emuToPixelsX(bounds.left * 12700L);
        bounds.right = this.emuToPixelsX(bounds.right * 12700L);
    }

    /**
     * Applies the view mapping to the anchor's four edges and divides by 20. For example, a left
     * of 2000 at a width of 13456 gives 6800, then 340.
     */
    public void computeBounds(Anchor cell, Bounds bounds) {
        Size size = this.getSizeCache();
        this.fillSize(size);
        int width = size.width;
        int height = size.height;
        ChartAnchor anchor = (ChartAnchor) cell;
        bounds.left = (72 + (anchor.left * width + 2000) / 4000) / 20;
        bounds.top = (72 + (anchor.top * height + 2000) / 4000) / 20;
        bounds.right = (72 + (anchor.right * width + 2000) / 4000) / 20;
        bounds.bottom = (72 + (anchor.bottom * height + 2000) / 4000) / 20;
    }

    public AnchorData wrapCell(Anchor cell) {
        return new ChartAnchorData((ChartAnchor) cell);
    }

    public void onCellChange(Anchor cell, ChangeInfo event) {
    }

    public void onCellChanged(Anchor cell, ChangeInfo event) {
    }

    public void addEvent(DrawingEvent listener) {
        // These forwarders reach the host with no null check, so a host must be set.
        host.addEvent(listener);
    }

    public void removeEvent(DrawingEvent listener) {
        host.removeEvent(listener);
    }

    public void addListener(DrawingEvent listener) {
        host.addListener(listener);
    }

    public void removeListener(DrawingEvent listener) {
        host.removeListener(listener);
    }

    public void notifyListener(DrawingEvent listener) {
        host.notifyListener(listener);
    }

    public void onClose() {
    }

    public void onBoundsStart(Anchor cell, Bounds bounds) {
    }

    public void onBoundsEnd(Anchor cell, Bounds bounds) {
    }

    public void onOffsetStart(Anchor cell, long dx, long dy) {
    }

    public void onOffsetEnd(Anchor cell, long dx, long dy) {
    }

    /**
     * Reverses toViewBounds by removing the 72 offset and rescaling to 0..4000, rounding by half
     * the size. For example, 6800 at a width of 13456 gives (26912000 + 6728) / 13456 = 2000. A
     * zero width or height throws ArithmeticException.
     */
    public void toScreenBounds(Rect src, Rect dst) {
        Size size = this.getSizeCache();
        this.fillSize(size);
        int width = size.width;
        int height = size.height;
        dst.left = ((src.left - 72) * 4000 + width / 2) / width;
        dst.top = ((src.top - 72) * 4000 + height / 2) / height;
        dst.width = (src.width * 4000 + width / 2) / width;
        dst.height = (src.height * 4000 + height / 2) / height;
    }

    public String getText() {
        return this.text;
    }

    /**
     * Setting plain text drops the formula reference, and setFormulaRef and setFormulaText drop
     * the text in turn. setValueText leaves both as they are.
     */
    public void setText(String text) {
        this.text = text;
        this.formulaRef = null;
    }

    public String getTag() {
        return this.tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    private ArrayList pendingEntries = new ArrayList<>();
    private PivotReference formulaRef;
    private String formulaText;
    private String valueText;

    /**
     * Returns the live list, so callers' changes affect this sheet.
     */
    public ArrayList getPendingEntries() {
        return this.pendingEntries;
    }

    public PivotReference getFormulaRef() {
        return this.formulaRef;
    }

    public void setFormulaRef(PivotReference aPivotReference) {
        this.formulaRef = aPivotReference;
        this.text = null;
    }

    public String getFormulaText() {
        return this.formulaText;
    }

    public void setFormulaText(String formula) {
        this.formulaText = formula;
        this.text = null;
    }

    public String getValueText() {
        return this.valueText;
    }

    public void setValueText(String text) {
        this.valueText = text;
    }

    public ArrayList items = new ArrayList<>();
    public MediaPart firstMediaPart;
    public MediaPart secondMediaPart;
    public HashMap<String, DrawingItem> drawingItems = new HashMap<>();
    private String comment;
    public Boolean visible;

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return this.comment;
    }

    /**
     * Each call builds a new callback bound to this sheet's rowStore.
     */
    public ViewHandler createCallback(ViewContext ctx) {
        return new ViewCallback(ctx);
    }
}
