/*
 * Wraps a calculated cache field whose formula is a PivotOp.OpItem. attachOp stores the operation
 * as the field's formula, and updateGroupBounds hands it back cast to OpItem.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;

/**
 * A calculated field defined by name on the cache (defineName): the holder of the defined
 * formula, which the cache also lists among its defined names.
 */
public class CalculatedField extends FormulaField
{
   public CalculatedField(SheetModel sheet)
   {
      super(sheet);
   }

   protected CalculatedField(CalculatedField source, CopyContext copyInfo)
   {
      super(source, copyInfo);
   }

   @Override
   public Mutable createInstance(CopyContext copyInfo)
   {
      return new CalculatedField(this, copyInfo);
   }

   /** makes <code>op</code> the formula of the field */
   public void attachOp(PivotOp.OpItem op)
   {
      setFormula(op);
   }

   /** the formula the field holds */
   public PivotOp.OpItem updateGroupBounds()
   {
      // The cast relies on the formula having been set through attachOp; a formula of another type
      // fails here with a ClassCastException.
      return (PivotOp.OpItem)getFormula();
   }
}
