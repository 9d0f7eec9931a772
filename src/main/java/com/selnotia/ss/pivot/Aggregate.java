/*
 * Accumulates a count, a numeric count, sum, sum of squares, product, minimum and maximum over the
 * values added, and derives each summary function from them without keeping the values.
 */
package com.selnotia.ss.pivot;

/**
 * The running summary of the values of one data field over a set of records, from which each
 * summary function of a pivot table is read.
 */
final class Aggregate
{
   private int count;
   private int numbers;
   private double sum;
   private double sumSquares;
   private double product = 1;
   private double min = Double.POSITIVE_INFINITY;
   private double max = Double.NEGATIVE_INFINITY;

   /** adds one record's value: non-blank values are counted, numbers also summed */
   void add(Value v)
   {
      // Blank and null values are ignored entirely; text raises count but none of the numeric
      // totals.
      if (v == null || v.isBlank())
         return;
      count++;
      if (!v.isNumber())
         return;
      double x = v.getNumber();
      numbers++;
      sum += x;
      sumSquares += x * x;
      product *= x;
      min = Math.min(min, x);
      max = Math.max(max, x);
   }

   boolean isEmpty()
   {
      return count == 0;
   }

   /**
    * The value of <code>function</code> (one of FieldSet's functions); NaN stands for the
    * division-by-zero error of an average or deviation over too few numbers.
    */
   double result(int function)
   {
      switch (function)
      {
         case FieldSet.COUNT:
            return count;
         case FieldSet.COUNT_NUMS:
            return numbers;
         case FieldSet.AVERAGE:
            return numbers == 0 ? Double.NaN : sum / numbers;
         case FieldSet.MAX:
            // With no numbers, MAX, MIN and PRODUCT give 0 rather than the infinite or 1 starting
            // values.
            return numbers == 0 ? 0 : max;
         case FieldSet.MIN:
            return numbers == 0 ? 0 : min;
         case FieldSet.PRODUCT:
            return numbers == 0 ? 0 : product;
         case FieldSet.STDDEV:
            return numbers < 2 ? Double.NaN : Math.sqrt(variance(numbers - 1));
         case FieldSet.STDDEVP:
            return numbers < 1 ? Double.NaN : Math.sqrt(variance(numbers));
         case FieldSet.VAR:
            return numbers < 2 ? Double.NaN : variance(numbers - 1);
         case FieldSet.VARP:
            return numbers < 1 ? Double.NaN : variance(numbers);
         default:
            // Any other function, the sum included, returns the sum.
            return sum;
      }
   }

   private double variance(int divisor)
   {
      double mean = sum / numbers;
      // Uses the sum of squares minus n times the mean squared: for 2 and 4, sumSquares is 20 and
      // the mean 3, so VARP is (20 - 18) / 2 = 1 and VAR is 2 / 1 = 2; the max with 0 keeps
      // rounding from giving a negative variance.
      return Math.max(0, (sumSquares - numbers * mean * mean) / divisor);
   }
}
