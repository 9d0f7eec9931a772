/*
 * Collects a calculated item piece by piece: fields and levels are appended, and the formula and
 * source range are attached. execute then registers the item with a sheet model and resolves both
 * against that sheet. Copying is split in two: newInstance makes an empty command for the copied
 * sheet, and copy fills in the rest through the same context.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.CopyHelper;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;

import java.util.ArrayList;

/**
 * A calculated item of a pivot cache: the fields it spans, one level (PivotAction) per field
 * with the items it applies to, the formula it applies (its payload) and the range it was made
 * from.
 */
public class PivotCommand extends MutableConst
{
   /**
    * Not final, because execute moves the item to the target sheet.
    */
   private SheetModel sheet;
   private final ArrayList<PivotField2> fields = new ArrayList<PivotField2>();
   private final ArrayList<PivotAction> actions = new ArrayList<PivotAction>();
   private PivotOp.OpEntry payload;
   private PivotOp source;
   private int depth;

   private PivotCommand(SheetModel sheet)
   {
      this.sheet = sheet;
   }

   public static PivotCommand create(SheetModel sheet)
   {
      return new PivotCommand(sheet);
   }

   public SheetModel getSheet()
   {
      return sheet;
   }

   /** the number of fields the item spans */
   public void setDepth(int depth)
   {
      this.depth = depth;
   }

   public int getDepth()
   {
      return depth;
   }

   public void add(PivotField2 field)
   {
      fields.add(field);
   }

   public int getFieldCount()
   {
      return fields.size();
   }

   /** true once every field the item spans was added */
   public boolean isReady()
   {
      // With depth 3 the item is ready after the third add; with depth 0 it is ready at once.
      return fields.size() >= depth;
   }

   /**
    * Same effect as addAction: both append a level.
    */
   public void addCursor(PivotAction action)
   {
      actions.add(action);
   }

   public void addAction(PivotAction action)
   {
      actions.add(action);
   }

   /** the number of levels */
   public int size()
   {
      return actions.size();
   }

   public PivotAction getAt(int i)
   {
      return actions.get(i);
   }

   public void addEntry(PivotOp.OpEntry entry)
   {
      // Replaces any earlier payload, so the item holds one formula.
      payload = entry;
   }

   public PivotOp.OpEntry getPayload()
   {
      return payload;
   }

   public void setSource(PivotOp source)
   {
      this.source = source;
   }

   public PivotOp getSource()
   {
      return source;
   }

   /** links the formula and the source range to the fields of the cache */
   void resolve()
   {
      // Either part may be absent; each one present is resolved against the current sheet.
      if (payload != null)
         payload.apply(sheet);
      if (source != null)
         source.resolve(sheet);
   }

   /** adds the item to the calculated items of <code>target</code> and links it to the fields */
   public void execute(SheetModel target)
   {
      // The sheet is switched first so resolve links against the target.
      sheet = target;
      // The indexOf check keeps the item from being registered twice, so execute can run again on
      // the same target.
      if (target.getCellChains().indexOf(this) < 0)
         target.addChain(this);
      resolve();
   }

   @Override
   public Mutable newInstance(CopyContext ctx)
   {
      // Only the sheet is mapped here; copy fills in the rest.
      return new PivotCommand((SheetModel)CopyHelper.resolve(sheet, ctx));
   }

   @Override
   public void copy(Const that, CopyContext ctx)
   {
      PivotCommand c = (PivotCommand)that;
      depth = c.depth;
      // The lists are cleared first, so copying onto a used command replaces its contents rather
      // than appending; the levels are rebuilt to point at this command.
      fields.clear();
      for (PivotField2 f : c.fields)
         fields.add(ItemGroup.copyOf(f, ctx));
      actions.clear();
      for (PivotAction a : c.actions)
         actions.add(a.copyFor(this, ctx));
      // Payload and source are cloned through the same context, and stay null when the original
      // has none.
      payload = c.payload != null ? (PivotOp.OpEntry)c.payload.clone(ctx) : null;
      source = c.source != null ? (PivotOp)c.source.clone(ctx) : null;
   }
}
