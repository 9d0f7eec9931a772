package com.selnotia.formulatoken;

import com.selnotia.AddinFunc;
import com.selnotia.formula.BuiltinFunc;
import com.selnotia.formula.FuncLists;
import com.selnotia.ss.Workbook;

/**
 * Finds add-in functions for the formula tokens: functions registered under a name (built-in
 * add-ins and user AddinFunc subclasses) and the per-book function lists the lookups go through.
 */
public final class AddinRegistry {

  /** Prefix that marks, in a file, a function newer than the file format. */
  public static final String NEW_FUNCTION_PREFIX="_xlfn.";

  private AddinRegistry(){
  }

  /**
   * The add-in function registered under name (or loaded as the class of that name), or null.
   */
  public static BuiltinFunc findFunction(String name){
    if(name==null)
      return null;
    if(name.regionMatches(true,0,NEW_FUNCTION_PREFIX,0,NEW_FUNCTION_PREFIX.length()))
      name=name.substring(NEW_FUNCTION_PREFIX.length());
    return BuiltinFunc.findByName(name);
  }

  /**
   * The function lists of the book context loader, through which its add-ins are looked up.
   */
  public static FuncLists getAddinClass(com.selnotia.util.Workbook loader){
    return FuncLists.create(loader,0);
  }

  /**
   * The add-in function name stands for in the context of book, or null.
   */
  static BuiltinFunc findAddin(Workbook book,String name){
    com.selnotia.util.Workbook loader=book.getContext();
    return BuiltinFunc.getAddin(getAddinClass(loader),name,loader);
  }

  /**
   * "_xlfn." for a function that the file format does not know by number (a built-in add-in or a
   * function numbered past the BIFF8 table), so that it is written with the prefix; null for user
   * add-ins, names that carry the prefix already and names that are no function.
   */
  public static String getNamespacePrefix(String name){
    if(name==null||name.regionMatches(true,0,NEW_FUNCTION_PREFIX,0,NEW_FUNCTION_PREFIX.length()))
      return null;
    BuiltinFunc f=BuiltinFunc.findByName(name);
    if(f==null||f instanceof AddinFunc)
      return null;
    int num=f.m_eFuncNum;
    return num==BuiltinFunc.eAddin||num>367?NEW_FUNCTION_PREFIX:null;
  }
}
