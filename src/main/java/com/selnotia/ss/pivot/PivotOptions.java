package com.selnotia.ss.pivot;

/**
 * The display options of a pivot table.
 */
public class PivotOptions
{
   /** data fields are named by their own text or their function and field, without the caption pattern */
   private boolean enabled;

   public boolean isEnabled()
   {
      return enabled;
   }

   public void setEnabled(boolean enabled)
   {
      this.enabled = enabled;
   }
}
