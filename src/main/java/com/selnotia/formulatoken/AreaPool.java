/*
 * Interns the external-book references (Ref3d) and sheet ranges (Area) used by one workbook's
 * formulas. forBook hands out one pool per book. getRef and getArea search the pool's lists
 * linearly and append only when nothing matches, stamping each new entry with its list position
 * through setLegacyNewIndex, so indices stay dense and follow insertion order.
 */
package com.selnotia.formulatoken;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import com.selnotia.ss.Workbook;

/**
 * The books and sheet ranges that the formulas of one book refer to. Each distinct book and each
 * distinct sheet range is kept once, so that tokens referring to the same range share it; the
 * position of a range or book is the index written to the file.
 */
public final class AreaPool {

  /**
   * Weak keys let a pool be dropped once its book is otherwise unreachable; this map is only
   * touched inside the lock in forBook.
   */
  private static final Map<Workbook,AreaPool> pools=new WeakHashMap<Workbook,AreaPool>();

  private final ArrayList<Ref3d> refs=new ArrayList<Ref3d>();

  private final ArrayList<Area> areas=new ArrayList<Area>();

  /**
   * The pool of the formulas of book, created on first use.
   */
  public static AreaPool forBook(Workbook book){
    synchronized(pools){
      AreaPool pool=pools.get(book);
      if(pool==null){
        pool=new AreaPool();
        pools.put(book,pool);
      }
      return pool;
    }
  }

  /**
   * The reference to a loaded book, added when it is new.
   */
  public Ref3d getRef(Workbook book){
    // Loaded books are matched by identity, not by name.
    for(Ref3d r:refs){
      if(r.workbook==book)
        return r;
    }
    return add(new Ref3d(book,this));
  }

  /**
   * The reference to the same unloaded book as other (same file name, case ignored), added with
   * other's sheet names when it is new.
   */
  public Ref3d getRef(Ref3d other){
    if(other.workbook!=null)
      return getRef(other.workbook);
    for(Ref3d r:refs){
      // Only unloaded entries are compared by name, so a loaded book and an unloaded one with the
      // same file name stay separate entries.
      if(r.workbook==null&&r.getBookName().equalsIgnoreCase(other.getBookName()))
        return r;
    }
    return add(new Ref3d(other.getBookName(),other.getSheetNames(),this));
  }

  private Ref3d add(Ref3d ref){
    // The index is taken before the add, so the first ref gets 0, the second 1, and so on.
    ref.setLegacyNewIndex(refs.size());
    refs.add(ref);
    return ref;
  }

  /**
   * The shared range for ref and the sheets first..last, added when it is new.
   */
  public Area getArea(Ref3d ref,int first,int last){
    for(Area a:areas){
      if(a.matches(ref,first,last))
        return a;
    }
    Area a=new Area(ref,first,last);
    a.setLegacyNewIndex(areas.size());
    areas.add(a);
    return a;
  }
}
