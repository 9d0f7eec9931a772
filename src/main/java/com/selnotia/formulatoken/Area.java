/*
 * An entry that ties a referenced book to a range of its sheets. matches compares by book identity
 * and sheet numbers, and marking an area as used also marks its book.
 */
package com.selnotia.formulatoken;

import com.selnotia.util.IndexedObject;

/**
 * A range of sheets in a referenced book: ref names the book, firstSheet and lastSheet index its
 * sheets. -1 stands for a sheet that no longer exists and -2 for the book itself (names that
 * belong to no sheet).
 */
public final class Area extends IndexedObject {

  public final Ref3d ref;

  public short firstSheet;

  public short lastSheet;

  Area(Ref3d ref,int firstSheet,int lastSheet){
    this.ref=ref;
    // Sheet numbers are narrowed to short, so callers must pass values in short range, including
    // the markers -1 and -2.
    this.firstSheet=(short)firstSheet;
    this.lastSheet=(short)lastSheet;
  }

  public boolean matches(Ref3d ref,int firstSheet,int lastSheet){
    // ref is compared with ==, so an equal but distinct Ref3d does not match.
    return this.ref==ref&&this.firstSheet==firstSheet&&this.lastSheet==lastSheet;
  }

  @Override
  public void setUsedIndexFlag(){
    super.setUsedIndexFlag();
    // The book is marked too, so a used area never leaves its Ref3d unmarked.
    ref.setUsedIndexFlag();
  }
}
