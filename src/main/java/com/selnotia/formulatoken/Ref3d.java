/*
 * Describes a referenced book either through a loaded Workbook or through the names kept at
 * construction. Every sheet query chooses between the two in the same way, so callers need not
 * know which kind they hold. getExternalName caches names per book by text and sheet, and each new
 * entry gets its position in the cache as its legacy index.
 */
package com.selnotia.formulatoken;

import java.util.ArrayList;

import com.selnotia.ss.NameRecord;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.IndexedObject;

/**
 * A book that formulas refer to: the formula's own book, another loaded book, or a book known only
 * by its file name and sheet names (unresolved), such as an external file or an add-in.
 */
public class Ref3d extends IndexedObject {

  /** The loaded book, or null when unresolved. */
  public Workbook workbook;

  /**
   * Set only by the name-based constructor; RefToken.getFlags reads it to flag formulas that point
   * at a book that is not loaded.
   */
  public boolean unresolved;

  /** The sheet ranges of the book whose formulas hold this reference. */
  public final AreaPool areaPool;

  /**
   * The name given at construction; once a book is loaded, getBookName asks the book instead.
   */
  private String bookName;

  private final ArrayList<String> sheetNames=new ArrayList<String>();

  private final ArrayList<ExternalRef> externalNames=new ArrayList<ExternalRef>();

  /**
   * A reference to a loaded book.
   */
  public Ref3d(Workbook workbook,AreaPool areaPool){
    this.workbook=workbook;
    this.areaPool=areaPool;
    bookName=workbook.getName();
  }

  /**
   * A reference to a book known only by name, with the names of its sheets.
   */
  public Ref3d(String bookName,Iterable<String> sheets,AreaPool areaPool){
    this.bookName=bookName==null?"":bookName;
    this.areaPool=areaPool;
    unresolved=true;
    if(sheets!=null)
      for(String s:sheets)
        sheetNames.add(s);
  }

  /**
   * The file name of the book; a loaded book reports its current name.
   */
  public String getBookName(){
    return workbook!=null?workbook.getName():bookName;
  }

  /**
   * The sheet names in position order.
   */
  public java.util.List<String> getSheetNames(){
    ArrayList<String> names=new ArrayList<String>();
    // Goes through getSheetName so that loaded and named books give the list in the same way.
    int count=getSheetCount();
    for(int i=0;i<count;i++)
      names.add(getSheetName(i));
    return names;
  }

  public int getSheetCount(){
    return workbook!=null?workbook.getSheetCount():sheetNames.size();
  }

  /**
   * The name of sheet index, or null when there is no such sheet.
   */
  public String getSheetName(int index){
    if(index<0||index>=getSheetCount())
      return null;
    return workbook!=null?workbook.getSheetAt(index).getName():sheetNames.get(index);
  }

  /**
   * The index of the sheet with the given name (case ignored), or -1.
   */
  public int getSheetIndex(String name){
    if(name==null)
      return -1;
    int count=getSheetCount();
    for(int i=0;i<count;i++){
      // A null entry never matches, because equalsIgnoreCase of null is false.
      if(name.equalsIgnoreCase(getSheetName(i)))
        return i;
    }
    return -1;
  }

  /**
   * The external name with this text on sheet sheetIndex (-1 for a book-level name), added when
   * it is new. In a loaded book the name is looked up among its defined names; in an unresolved
   * book it may stand for an add-in function, which is looked up through the current book.
   * @param current the book whose formula refers to the name.
   */
  public ExternalRef getExternalName(Workbook current,String name,int sheetIndex){
    // Case is ignored, but the sheetIndex must be the same, so a sheet-level name and a book-level
    // name with the same text are separate entries.
    for(ExternalRef e:externalNames){
      if(e.sheetIndex==sheetIndex&&e.name.equalsIgnoreCase(name))
        return e;
    }
    ExternalRef e=new ExternalRef(name,sheetIndex);
    if(workbook!=null){
      // An index outside the book's sheets, including -1, looks the name up with no sheet scope,
      // that is at book level.
      WorksheetImpl scope=sheetIndex>=0&&sheetIndex<workbook.getSheetCount()?workbook.getSheetAt(sheetIndex):null;
      NameRecord n=workbook.findName(name,scope);
      e.definedName=n;
    }
    else if(current!=null){
      // When there is neither a loaded book nor a current book, the entry keeps no definition and
      // no function.
      e.function=AddinRegistry.findAddin(current,name);
    }
    // Set before the entry is added, so the first name gets 0 and the second gets 1.
    e.setLegacyNewIndex(externalNames.size());
    externalNames.add(e);
    return e;
  }
}
