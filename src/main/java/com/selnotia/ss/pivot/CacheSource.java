/*
 * Ties a pivot cache to another cache of the same book as its source: source is the cache that is
 * read, and sheet is the cache that reads it. bind refuses a missing source and refuses a cache
 * that would read itself. Copying resolves the source through the copy context, and compare counts
 * both the raw source and its resolved form as the same source.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.DataSource;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.CopyHelper;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;

/**
 * A pivot cache source that is another cache of the book: the cache reads the records of that
 * one.
 */
public class CacheSource extends MutableConst implements DataSource
{
   private SheetModel source;
   private SheetModel sheet;
   private boolean used;

   public CacheSource(SheetModel source)
   {
      this.source = source;
   }

   public SheetModel getSourceCache()
   {
      return source;
   }

   /** binds the source to the cache that reads it */
   public void bindSheet(SheetModel sheet)
   {
      this.sheet = sheet;
   }

   public SheetModel getSheet()
   {
      return sheet;
   }

   public void bind(SheetModel sheet) throws InvalidArgumentException
   {
      // A cache cannot be its own source, since it would then read its own records.
      if (source == null || source == sheet)
         throw new InvalidArgumentException("BadSource");
      bindSheet(sheet);
   }

   public void setUsed()
   {
      used = true;
   }

   public boolean isUsed()
   {
      return used;
   }

   /** 0 when both read the same cache, or the copy of it in <code>info</code>; 1 otherwise */
   public int compare(CacheSource other, CopyContext info)
   {
      if (other == null)
         return 1;
      Object mine = CopyHelper.resolve(source, info);
      // Matching either the resolved source or the raw source lets a copy compare equal to the
      // original whether or not its source has been resolved yet.
      return mine == other.source || source == other.source ? 0 : 1;
   }

   @Override
   public Mutable newInstance(CopyContext ctx)
   {
      return new CacheSource((SheetModel)CopyHelper.resolve(source, ctx));
   }

   @Override
   public void copy(Const that, CopyContext ctx)
   {
      CacheSource c = (CacheSource)that;
      // Only the source and the used flag are copied. The reading cache stays unset on the copy
      // until bindSheet is called.
      source = (SheetModel)CopyHelper.resolve(c.source, ctx);
      used = c.used;
   }
}
