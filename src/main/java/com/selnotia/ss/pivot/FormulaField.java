/*
 * Models a cache field computed from a formula rather than read from records: it starts blank and
 * holds its formula as a PivotOp.OpItem. A copy is made through createInstance followed by
 * copyFrom, and copyFrom clones the formula into the new copy context.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;

/**
 * A calculated field of a pivot cache: it has no records of its own, only a formula over the
 * other fields.
 */
public class FormulaField extends PivotField2
{
   private PivotOp.OpItem formula;

   protected FormulaField(SheetModel sheet)
   {
      super(sheet);
      setBlank(true);
   }

   protected FormulaField(FormulaField source, CopyContext copyInfo)
   {
      // The formula is not taken here; copyFrom brings it.
      super(source, copyInfo);
   }

   @Override
   public Mutable createInstance(CopyContext copyInfo)
   {
      return new FormulaField(this, copyInfo);
   }

   @Override
   public void copyFrom(Const source, CopyContext copyInfo)
   {
      super.copyFrom(source, copyInfo);
      PivotOp.OpItem f = ((FormulaField)source).formula;
      // The formula is cloned against copyInfo so the copy and the source never hold the same
      // formula object; a source without a formula leaves the copy without one.
      formula = f != null ? (PivotOp.OpItem)f.clone(copyInfo) : null;
   }

   /** the formula of the field */
   public PivotOp.OpItem getFormula()
   {
      return formula;
   }

   /** the grouping kept with the field; a calculated field has none of its own records to group */
   public ItemGroup getExtraRecord()
   {
      return getGroup();
   }

   public void setSource(PivotOp.FieldSource source)
   {
      formula = source;
   }

   protected void setFormula(PivotOp.OpItem op)
   {
      formula = op;
   }
}
