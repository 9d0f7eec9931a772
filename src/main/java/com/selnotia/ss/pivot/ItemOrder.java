/*
 * Ranks a pivot item by its kind, then compares two items of the same kind, so that callers can
 * put cache items in the order cells sort.
 */
package com.selnotia.ss.pivot;

/**
 * The order that the items of a pivot cache field sort in, as cells sort: numbers by value, then
 * texts ignoring case, then FALSE before TRUE, then errors, then blanks; dates, which order only
 * among themselves, come after every other kind.
 */
final class ItemOrder
{
   static final int NUMBER = 1;
   static final int STRING = 2;
   static final int BOOLEAN = 3;
   static final int ERROR = 4;
   static final int DATE = 5;
   static final int BLANK = 6;
   static final int GROUP = 7;

   private ItemOrder()
   {
   }

   /** rank of the kind of item: 0 numbers, 1 texts, 2 logicals, 3 errors, 4 blanks, 5 dates */
   static int rank(Value v)
   {
      // A null counts as blank, and blank is tested before date and number, so a blank value never
      // ranks as a number.
      if (v == null || v.isBlank())
         return 4;
      if (v.isDate())
         return 5;
      if (v.isNumber())
         return 0;
      // Group items rank with texts, so they sort by their labels.
      if (v instanceof StringItem || v instanceof GroupItem)
         return 1;
      if (v.isBoolean())
         return 2;
      return 3;
   }

   /** negative, 0 or positive as <code>a</code> sorts before, with or after <code>b</code> */
   static int compare(Value a, Value b)
   {
      int ra = rank(a), rb = rank(b);
      // Items of different kinds are ordered by rank alone: for example, a text (1) always comes
      // before a logical (2), whatever their contents.
      if (ra != rb)
         return ra < rb ? -1 : 1;
      switch (ra)
      {
         case 0:
         case 5:
            return Double.compare(a.getNumber(), b.getNumber());
         case 1:
            // Texts compare by the string of their evaluated value with case ignored, and the
            // result is reduced to -1, 0 or 1.
            return Integer.signum(a.evaluate(a.getBook()).toString().compareToIgnoreCase(b.evaluate(b.getBook()).toString()));
         case 2:
            return Double.compare(a.getNumber(), b.getNumber());
         case 3:
            return Integer.compare(((IntItem)a).getCode(), ((IntItem)b).getCode());
         default:
            return 0;
      }
   }
}
