/*
 * Holds what a placed pivot field carries besides its cache field: its table, an optional label of
 * its own, the area it sits in, its drop-down button on a sheet and the selection filter on its
 * items. Subclasses supply ordering, visibility, grouping and the cache index through abstract
 * methods. refresh reaches onRefresh only after the field is marked initialized. The old button is
 * always removed before a new one is drawn. Clearing the item filter resets the flag, the
 * condition index and the flags together, so both isSelected and hasLinks report false afterwards.
 */
package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.ChartSheetNode;
import com.selnotia.spreadsheet.SheetNode;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.CopyStrategy;
import com.selnotia.util.IndexedObject;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.NumFormat;

/**
 * A field placed on a pivot table: the area of the table it stands in, and the filter that a
 * selection of its items sets on it.
 */
public abstract class Cell extends IndexedObject implements Filterable
{
   /** the kind that field buttons are filed under in a sheet's spatialIndex */
   static final SheetNode.Variant BUTTON_KIND = new SheetNode.Variant();

   /** fields as a list, in the order of an area or of a selection */
   public static class FieldList extends java.util.ArrayList<Cell>
   {
   }

   private final PivotTable table;
   /** the field's own text, null when it shows the text of its cache field */
   private CharBuffer label;
   /**
    * The area the field stands in. setOwner sets it, releaseLinks drops it, and undo snapshots
    * capture it.
    */
   private CellFormat owner;
   /** the drop-down button of the field on its sheet, null while none is drawn */
   private ChartSheetNode button;
   private WorksheetImpl buttonSheet;
   /** the index of the selection condition that filters the items, -1 when none does */
   private int filterIndex = -1;
   /**
    * The flags of the selection condition. They are cleared together with filterIndex and
    * itemFilter.
    */
   private short filterFlags;
   /** the items are filtered by the selection */
   private boolean itemFilter;
   /**
    * Created on first use by getBlankNode and reused afterwards, so every caller gets the same
    * node.
    */
   private SortItem blankNode;
   /** set up: refresh brings the field up to date */
   private boolean initialized;

   /**
    * The label may be null, and then the field shows under describe().
    */
   protected Cell(PivotTable table, CharBuffer label)
   {
      this.table = table;
      this.label = label;
   }

   /** the table the field stands in */
   public PivotTable getPivotTable()
   {
      return table;
   }

   /** the field's own text, or null when it has none */
   public CharBuffer getDisplayText()
   {
      return label;
   }

   public void setDisplayText(CharBuffer text)
   {
      label = text;
   }

   protected void setInitialized(boolean initialized)
   {
      this.initialized = initialized;
   }

   /** brings a set-up field up to date with the cache */
   public void refresh()
   {
      // Before setInitialized(true) a refresh does nothing, so a field that is still being set up
      // is not recomputed.
      if (initialized)
         onRefresh();
   }

   protected abstract void onRefresh();

   /** the number format of the values the field shows, null when they show unformatted */
   protected abstract NumFormat getValueRange();

   /** whether the field is shown in the table */
   protected abstract boolean isVisible();

   protected abstract boolean isGroupable();

   protected abstract boolean isSortable();

   /** whether the field can share its column with the fields inside it */
   protected abstract boolean isCompactable();

   /** whether the details of all its items are shown */
   protected abstract boolean isDetailVisible();

   /** below zero when the field comes before <code>other</code> in the table, above zero after it */
   protected abstract int compareOrder(PivotNode other);

   /** marks the workbook formats the field uses, so that they are written */
   protected abstract void markUsed(PivotTable table);

   /** whether the cache field is calculated from a formula */
   public abstract boolean isCalculated();

   /** the index of the cache field in the file records */
   public abstract int getLegacyIndex();

   /** whether the field is a data field, or the data field that stands for all of them on an axis */
   public boolean isDataField()
   {
      return false;
   }

   /** whether the zone fills in the field's items that hold no data */
   public abstract boolean isExpandable();

   /** the name the field shows under: its own text, or the text of what it stands for */
   public CharBuffer getName()
   {
      CharBuffer text = getDisplayText();
      // With no label of its own, a fresh CharBuffer is made from describe() on every call rather
      // than stored, so label stays null.
      return text != null ? text : new CharBuffer(describe());
   }

   /** gives the field its own text; a data field shows under it in the table */
   public void setName(CharBuffer name)
   {
      setDisplayText(name);
      table.renameField(this, name);
   }

   /** the node that stands for no item of the field, at the levels a total line does not break down */
   public PivotNode getBlankNode()
   {
      if (blankNode == null)
         blankNode = new SortItem(this instanceof ItemSet ? (ItemSet) this : null, -1, null, null);
      return blankNode;
   }

   /** whether the field can be placed: its table still stands */
   public boolean isUsable()
   {
      return !table.isDeleted();
   }

   /** brings the field up to date before its zone is built */
   public void update()
   {
      refresh();
   }

   /** clears the cell of the field's button in its area */
   public void clearCells()
   {
      // A field that is not placed in any area has no cell to clear.
      if (owner != null)
         owner.clearFieldCell(this);
   }

   /** the index of the cache field the field stands for */
   public int getFieldIndex()
   {
      return getLegacyIndex();
   }

   /** the field's text in messages */
   public abstract String describe();

   /** whether the field is linked to a selection condition that filters its items */
   boolean hasLinks()
   {
      return filterIndex >= 0;
   }

   /** drops the link to the selection condition */
   void clearLinks()
   {
      clearItemFilter();
   }

   /** lets go of the area the field stood in */
   void releaseLinks()
   {
      // Only the area is dropped; the button and the filter state stay as they are.
      owner = null;
   }

   /** whether a selection filters the field's items */
   public boolean isSelected()
   {
      return itemFilter;
   }

   /** puts the field back as it was placed: no selection filters its items */
   public void reset()
   {
      clearItemFilter();
   }

   /** the state of the field as an undo brings it back */
   protected PivotUndoState getUndoBase()
   {
      // The snapshot takes the label, the area and the filter state; the button and the blank node
      // are not passed to it.
      return new PivotUndoState(this, label, owner, filterIndex, filterFlags, itemFilter);
   }

   protected PivotUndoState createUndoState()
   {
      return getUndoBase();
   }

   protected void restoreState(PivotUndoState state) throws InvalidArgumentException
   {
      state.apply(this);
   }

   /** refuses a state that was taken from another field */
   protected void validateUndo(PivotUndoState state) throws InvalidArgumentException
   {
      // The check compares by identity, so a state taken from a copy of this field is refused as
      // well.
      if (state.getField() != this)
         throw new InvalidArgumentException("UndoStateOfOtherField");
   }

   /** the area the field stands in, null while it is not placed */
   public CellFormat getArea()
   {
      return owner;
   }

   public CellFormat getOwner()
   {
      return owner;
   }

   public void setOwner(CellFormat owner)
   {
      this.owner = owner;
   }

   /**
    * Draws the field's drop-down button over the cells from (row1, col1) to (row2, col2) of
    * <code>sheet</code>, in place of the one drawn before.
    */
   public void drawButton(WorksheetImpl sheet, int row1, int col1, int row2, int col2, boolean notify)
   {
      // Removing first detaches the old button from the sheet it was drawn on, which may differ
      // from sheet.
      removeButton();
      button = new ChartSheetNode(sheet, row1, col1, row2, col2, BUTTON_KIND, 0);
      // The sheet is kept because removeButton detaches from buttonSheet and never from a sheet
      // passed in.
      buttonSheet = sheet;
      button.attach(sheet, notify);
   }

   public ChartSheetNode getButton()
   {
      return button;
   }

   /** takes the field's button off its sheet */
   public void removeButton()
   {
      if (button != null)
         button.detach(buttonSheet, false);
      // Both fields are cleared even when no button was drawn, which leaves getButton returning
      // null.
      button = null;
      buttonSheet = null;
   }

   public void setFilterIndex(int index)
   {
      this.filterIndex = index;
   }

   public void setFilterFlags(short flags)
   {
      this.filterFlags = flags;
   }

   /** makes the selection filter the field's items */
   public void enableItemFilter()
   {
      // Only the flag is set and the condition index stays as setFilterIndex left it, so
      // isSelected can be true while hasLinks is false.
      itemFilter = true;
   }

   /** drops the filter of the field's items, with its condition and flags */
   public void clearItemFilter()
   {
      itemFilter = false;
      filterIndex = -1;
      filterFlags = 0;
   }

   /** whether a selection filters the field's items */
   @Override
   public boolean matchesFilter()
   {
      return itemFilter;
   }

   @Override
   protected void copyFields(Const other, CopyContext copyinfo, CopyStrategy strategy)
   {
      // The table, the area, the button and the blank node are not copied. The label is shared by
      // reference with the other field, not duplicated.
      Cell c = (Cell) other;
      filterIndex = c.filterIndex;
      filterFlags = c.filterFlags;
      itemFilter = c.itemFilter;
      label = c.label;
      super.copyFields(other, copyinfo, strategy);
   }

   /** fields set by position, one place per level of a zone; places may stay empty */
   public static class CellList extends com.selnotia.util.ObjectArray
   {
      public CellList()
      {
         super(Cell.class);
      }

      @Override
      public Cell get(int index)
      {
         return (Cell) super.get(index);
      }

      /** empties the list */
      public void reset()
      {
         setSize(0, true);
      }
   }
}
