/*
 * One reference to a name in another book; definedName and function start null and are public for
 * the code that resolves the name to set, and a null name is stored as empty text.
 */
package com.selnotia.formulatoken;

import com.selnotia.formula.BuiltinFunc;
import com.selnotia.ss.NameRecord;
import com.selnotia.util.IndexedObject;

/**
 * A name defined in another book, as a formula refers to it: its text, the sheet it is local to
 * (-1 for a book-level name), and what it resolved to: the defined name of a loaded book, or an
 * add-in function when the book is not loaded.
 */
public class ExternalRef extends IndexedObject {

  public final String name;

  public int sheetIndex;

  public NameRecord definedName;

  public BuiltinFunc function;

  public ExternalRef(String name,int sheetIndex){
    this.name=name==null?"":name;
    this.sheetIndex=sheetIndex;
  }
}
