/*
 * Keeps one pivot cache formula as a compiled CellValue plus an array of field and item
 * references, and the subclasses differ only in what they are tied to and in the shell that
 * newInstance builds. A copy is made in two steps: newInstance makes an object with the same value
 * and an empty entry array, then copy takes the source's value and data source and runs its entry
 * array through clone with the CopyContext. resolve links every entry to the fields of a
 * SheetModel, and OpItem.reset and OpEntry.apply are the public ways to call it. toText puts the
 * entries on the parser before it formats the value.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.CellValue;
import com.selnotia.ss.DataSource;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.FormulaOptions;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;
import com.selnotia.util.TypedArrayList;

/**
 * A formula of a pivot cache: the compiled formula and the field and item references it holds as
 * entries, which are resolved against the fields of the cache. The kinds are the formula of a
 * calculated field (OpItem, FieldSource), the formula applied to a calculated item (OpEntry) and
 * the range a calculated item was made from (RangeSource).
 */
public abstract class PivotOp extends MutableConst
{
   private CellValue value;
   private RangeRef.RangeRefArray entries;
   private DataSource source;

   /**
    * A null entries argument is replaced by an empty array, so getEntryCount and the loop in
    * resolve never see null. The newInstance methods depend on this because they pass null.
    */
   protected PivotOp(CellValue value, RangeRef.RangeRefArray entries)
   {
      this.value = value;
      this.entries = entries != null ? entries : new RangeRef.RangeRefArray();
   }

   /**
    * getRange, getExpression and getFormula all return the same compiled value.
    */
   public final CellValue getRange()
   {
      return value;
   }

   public final RangeRef.RangeRefArray getEntries()
   {
      return entries;
   }

   public final int getEntryCount()
   {
      return entries.size();
   }

   public final RangeRef getEntry(int i)
   {
      return entries.getEntry(i);
   }

   /**
    * size, get, getRule and getCount are aliases of getEntryCount and getEntry, and all of them
    * read the same array.
    */
   public final int size()
   {
      return getEntryCount();
   }

   public final RangeRef get(int i)
   {
      return getEntry(i);
   }

   public final RangeRef getRule(int i)
   {
      return getEntry(i);
   }

   public final int getCount()
   {
      return getEntryCount();
   }

   /** the field and item references of the formula */
   public final RangeRef.RangeRefArray getRules()
   {
      return entries;
   }

   /** the compiled formula */
   public final CellValue getExpression()
   {
      return value;
   }

   public final CellValue getFormula()
   {
      return value;
   }

   /** the data source the formula reads, or null */
   public final DataSource getSource()
   {
      return source;
   }

   public final void setSource(DataSource source)
   {
      this.source = source;
   }

   /** links every entry to the field of <code>sheet</code> it names */
   protected final void resolve(SheetModel sheet)
   {
      // The count is read once, before the loop starts.
      int n = getEntryCount();
      for (int i = 0; i < n; i++)
         getEntry(i).resolve(sheet);
   }

   /** the formula as text, its field and item references written through <code>parser</code> */
   public CharBuffer toText(FormulaParser parser, FormulaOptions options, boolean compact)
   {
      // The entries go to the parser before the formatting call, so the formatting runs while the
      // parser holds this formula's references. Keep these two calls in this order.
      parser.setEntries(entries);
      com.selnotia.ss.Workbook book = parser.getContext();
      // Formats with row, column and the last int argument at 0 and no extra context object;
      // options and compact are passed through unchanged.
      return book.getCalcChain().formatValueWith(value, book, null, 0, 0, options, 0, compact);
   }

   @Override
   public void copy(Const that, CopyContext ctx)
   {
      // The value and the source are assigned from that as they are. Only the entry array goes
      // through clone with ctx.
      PivotOp op = (PivotOp)that;
      value = op.value;
      entries = (RangeRef.RangeRefArray)op.entries.clone(ctx);
      source = op.source;
   }

   /** A formula that belongs to a field of the cache: a calculated field's formula. */
   public static class OpItem extends PivotOp
   {
      /**
       * The cache field the formula belongs to; reset does nothing while it is null.
       */
      private PivotField2 owner;

      public OpItem(PivotField2 owner, CellValue value, RangeRef.RangeRefArray entries)
      {
         super(value, entries);
         this.owner = owner;
      }

      public PivotField2 getOwner()
      {
         return owner;
      }

      public void setOwner(PivotField2 owner)
      {
         this.owner = owner;
      }

      /** links the entries to the fields of the owner's cache again */
      public void reset()
      {
         if (owner != null)
            resolve(owner.getSheet());
      }

      @Override
      public Mutable newInstance(CopyContext ctx)
      {
         // Passes null entries, so the constructor makes an empty array, which copy then replaces
         // with the clone of the source's entries.
         return new OpItem(owner, getRange(), null);
      }

      @Override
      public void copy(Const that, CopyContext ctx)
      {
         super.copy(that, ctx);
         // super.copy has already taken the value, entries and source, and the owner is then
         // mapped to its counterpart in ctx through ItemGroup.copyOf.
         owner = ItemGroup.copyOf(((OpItem)that).owner, ctx);
      }
   }

   /** The formula of a calculated field, kept by the field it defines. */
   public static class FieldSource extends OpItem
   {
      public FieldSource(FormulaField field, CellValue value, RangeRef.RangeRefArray entries)
      {
         super(field, value, entries);
      }

      @Override
      public Mutable newInstance(CopyContext ctx)
      {
         // Overriding keeps copies of the kind FieldSource, which OpItem.newInstance would turn
         // into a plain OpItem.
         return new FieldSource((FormulaField)getOwner(), getRange(), null);
      }
   }

   /** The formula a calculated item applies to the records of its fields. */
   public static class OpEntry extends PivotOp implements PivotSelection.PivotSelectionItem
   {
      public OpEntry(CellValue value, RangeRef.RangeRefArray entries)
      {
         super(value, entries);
      }

      /** links the formula's references to the fields of <code>sheet</code> */
      public void apply(SheetModel sheet)
      {
         resolve(sheet);
      }

      @Override
      public Mutable newInstance(CopyContext ctx)
      {
         return new OpEntry(getRange(), null);
      }
   }

   /** The range of a sheet that a calculated item was made from. */
   public static class RangeSource extends PivotOp
   {
      public RangeSource(CellValue value, RangeRef.RangeRefArray entries)
      {
         super(value, entries);
      }

      @Override
      public Mutable newInstance(CopyContext ctx)
      {
         return new RangeSource(getRange(), null);
      }
   }

   /** The formulas of the calculated fields of a cache, in the order of their definition. */
   public static class OpList extends TypedArrayList
   {
      public OpList()
      {
         super(PivotOp.class);
      }

      @Override
      protected Mutable createInstance(CopyContext copyInfo)
      {
         return new OpList();
      }

      /**
       * Forwards to the base list's insertAt, which takes the element first and the position
       * second.
       */
      public void insertAt(int pos, PivotOp op)
      {
         insertAt(op, pos);
      }
   }
}
