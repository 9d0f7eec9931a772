/*
 * Base for pivot cache items: subclasses supply the text, object, type and matching through the
 * abstract methods, and most flags here answer false unless a subclass overrides them. The kind
 * tests check the item's class with instanceof. Each typed accessor throws AssertionError when
 * called on an item of another kind, so callers test the kind first. ValueList keeps the items in
 * a typed array and looks them up by their evaluated text.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.CopyContext;
import com.selnotia.util.IndexedObject;
import com.selnotia.util.Mutable;
import com.selnotia.util.TypedArrayList;
import com.selnotia.util.Workbook;

import java.util.Calendar;

public abstract class Value extends IndexedObject implements Token, PivotNode
{
   public static class ValueList extends TypedArrayList
   {
      /**
       * Typed alias of the backing array, reset in setArray after the base class takes the array,
       * so itemAt needs no cast.
       */
      private Value[] items;

      @Override
      public Mutable newInstance(CopyContext ca)
      {
         return new ValueList();
      }

      public ValueList()
      {
         super(Value.class);
      }

      @Override
      protected void setArray(Object[] array)
      {
         super.setArray(array);
         items = (Value[])array;
      }

      @Override
      public int growthIncrement()
      {
         // Growth is the current size clamped between 100 and 25000: size 40 grows by 100, size
         // 1000 by 1000 and size 60000 by 25000.
         return Math.min(25000, Math.max(100, size()));
      }

      protected Value itemAt(int i)
      {
         return items[i];
      }

      protected int findIndex(CharBuffer s, Workbook ss)
      {
         // Scans from the end, so when texts repeat the highest index wins. Items whose text
         // evaluates to null are skipped, and -1 means no match.
         int idx = size();
         while (--idx >= 0)
         {
            CharBuffer temp = itemAt(idx).evaluate(ss);
            if (temp != null)
            {
               if (temp.compare(ss, s) == 0)
               {
                  return idx;
               }
            }
         }
         return -1;
      }
   }

   /**
    * Flag kept only through setDirty and isDirty.
    */
   private boolean dirty;
   /**
    * Workbook that getDisplayText, stringValue, textValue and toText evaluate the item against; it
    * stays null until setBook is called.
    */
   private Workbook book;

   Value() {}

   protected void setDirty(boolean f)
   {
      dirty = f;
   }

   protected boolean isDirty()
   {
      return dirty;
   }

   Value(Value val, CopyContext ca)
   {
      super(val, ca);
   }

   // whole numbers within the int range are written without formatting
   protected static void writeNumber(Workbook book, CharBuffer outbuf, double value)
   {
      // IEEEremainder by 1 is zero only for whole values: 3.0 is written as "3", while 2.5, and
      // 3e10 (which is past the int range), go through the book's default style.
      if (Math.IEEEremainder(value, 1) == 0 && value <= Integer.MAX_VALUE && value >= Integer.MIN_VALUE)
      {
         outbuf.assign(String.valueOf((int)value));
         return;
      }
      book.formatValue(value, outbuf, book.defaultStyle);
   }

   protected boolean isDefault()
   {
      return false;
   }

   public boolean isError()
   {
      return false;
   }

   public boolean isFormula()
   {
      return false;
   }

   public boolean isBlank()
   {
      return false;
   }

   /** true when the item holds a value, not a blank */
   public boolean isNonEmpty()
   {
      return !isBlank();
   }

   public boolean isArray()
   {
      return false;
   }

   public boolean isVolatile()
   {
      return false;
   }

   public CharBuffer getValue()
   {
      return null;
   }

   public Workbook getBook()
   {
      return book;
   }

   public void setBook(Workbook bk)
   {
      book = bk;
   }

   public int getDepth()
   {
      return 0;
   }

   public void prepare() {}

   public void reset() {}

   public void setHidden(boolean hide) {}

   /** the item's text */
   public CharBuffer getDisplayText()
   {
      return evaluate(book);
   }

   /** a cache item stands in no table: the items of the tables over it are the ones selected or expanded there */
   public boolean isSelected()
   {
      return false;
   }

   public boolean isCalcItem()
   {
      return isFormula();
   }

   public boolean isExpandable()
   {
      return false;
   }

   public boolean isDataField()
   {
      return false;
   }

   /** the item's place in its cache field */
   public int getFieldIndex()
   {
      return getIndex();
   }

   /** a cache item is brought up to date as it is prepared */
   public void refresh()
   {
      prepare();
   }

   public void setExpanded(boolean flag) {}

   protected double getNumber()
   {
      return 0;
   }

   protected abstract CharBuffer evaluate(Workbook ss);

   protected abstract Object toObject();

   protected abstract int getType();

   protected abstract int matchIndex(Workbook ss, Value other, boolean ignoreWS, boolean ignoreCase);

   public boolean isNumber()
   {
      return this instanceof DoubleItem;
   }

   public boolean isString()
   {
      return this instanceof StringItem;
   }

   public boolean isDate()
   {
      return this instanceof DateTimeValue;
   }

   public boolean isText()
   {
      return this instanceof IntItem;
   }

   public boolean isReference()
   {
      return this instanceof BlankItem;
   }

   public boolean isBoolean()
   {
      return this instanceof BoolItem;
   }

   public double numberValue()
   {
      // Each typed accessor below checks its kind first and throws AssertionError on a mismatch
      // instead of converting.
      if (!isNumber())
      {
         throw new AssertionError();
      }
      return getNumber();
   }

   public String stringValue()
   {
      if (!isString())
      {
         throw new AssertionError();
      }
      return evaluate(getBook()).toString();
   }

   public Calendar dateValue()
   {
      if (!isDate())
      {
         throw new AssertionError();
      }
      return ((DateTimeValue)this).toCalendar();
   }

   public boolean booleanValue()
   {
      if (!isBoolean())
      {
         throw new AssertionError();
      }
      return ((BoolItem)this).isTrue();
   }

   public String textValue()
   {
      if (!isText())
      {
         throw new AssertionError();
      }
      return evaluate(getBook()).toString();
   }

   public int getIndex()
   {
      return getLegacyNewIndex();
   }

   /** whether the item is a number shown through its field's number format */
   public boolean isNumberFormatted()
   {
      return isNumber() && !isDate();
   }

   /** the item as text; empty for a blank */
   public CharBuffer toText(com.selnotia.util.LockingContext collator)
   {
      CharBuffer text = evaluate(getBook());
      // A null evaluation becomes a new empty buffer, so callers never get null.
      return text != null ? text : new CharBuffer();
   }

   /** the rank of the item's kind as items sort: numbers, texts, logicals, errors, blanks, dates */
   public int getTypeOrder()
   {
      return ItemOrder.rank(this);
   }

   /** compares with <code>other</code> as items sort, texts in the collation of <code>collator</code> */
   public int compareValue(com.selnotia.util.LockingContext collator, Value other, boolean ignoreWhitespace, boolean ignoreCase)
   {
      // Two items that both have type order 1 compare as text; any other pair is left to
      // ItemOrder.
      if (getTypeOrder() == 1 && other.getTypeOrder() == 1)
      {
         CharBuffer a = toText(collator), b = other.toText(collator);
         if (ignoreWhitespace)
         {
            // String.trim drops leading and trailing characters up to the space character before
            // the texts are compared.
            a = new CharBuffer(a.toString().trim());
            b = new CharBuffer(b.toString().trim());
         }
         // signum reduces the comparison to -1, 0 or 1.
         return Integer.signum(a.compare(collator, b, ignoreCase));
      }
      return ItemOrder.compare(this, other);
   }
}
