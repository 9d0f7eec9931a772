/*
 * Static lookups that link formula tokens to functions by name. findFunction and
 * getNamespacePrefix both ask FuncLists and keep only the functions that isNamed accepts.
 * findAddin resolves a name against a workbook's own function lists. The class holds no state.
 */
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

  /**
   * No instances are made; all members are static.
   */
  private AddinRegistry(){
  }

  /**
   * The function registered under name (case ignored, a leading "_xlfn." dropped) that formulas
   * know by name rather than by number: an add-in, or a function newer than the BIFF8 table.
   * Null for other names.
   */
  public static BuiltinFunc findFunction(String name){
    if(name==null)
      return null;
    // The prefix test ignores case, so "_XLFN.FOO" is looked up as "FOO".
    if(name.regionMatches(true,0,NEW_FUNCTION_PREFIX,0,NEW_FUNCTION_PREFIX.length()))
      name=name.substring(NEW_FUNCTION_PREFIX.length());
    BuiltinFunc f=FuncLists.lookup(name);
    // A function that is found but known by number is rejected, so callers get null for it just as
    // for an unknown name.
    return f!=null&&isNamed(f)?f:null;
  }

  private static boolean isNamed(BuiltinFunc f){
    // True for add-ins and for function numbers past 367; for example, 368 qualifies and 20 does
    // not.
    return f.m_eFuncNum==BuiltinFunc.eAddin||f.m_eFuncNum>367;
  }

  /**
   * The function lists of the book context loader, through which its add-ins are looked up.
   */
  public static FuncLists getAddinClass(com.selnotia.util.Workbook loader){
    // Nothing is cached in this class, so each call asks FuncLists again.
    return FuncLists.create(loader,0);
  }

  /**
   * The add-in function name stands for in the context of book, or null.
   */
  static BuiltinFunc findAddin(Workbook book,String name){
    // The book's context is used twice: once to get the function lists and once as the loader
    // passed to getAddin.
    com.selnotia.util.Workbook loader=book.getContext();
    return BuiltinFunc.getAddin(getAddinClass(loader),name,loader);
  }

  /**
   * "_xlfn." for a function that the file format does not know by number (a built-in add-in or a
   * function numbered past the BIFF8 table), so that it is written with the prefix; null for user
   * add-ins, names that carry the prefix already and names that are no function.
   */
  public static String getNamespacePrefix(String name){
    // A name that already carries the prefix gives null, so the prefix is never added twice.
    if(name==null||name.regionMatches(true,0,NEW_FUNCTION_PREFIX,0,NEW_FUNCTION_PREFIX.length()))
      return null;
    BuiltinFunc f=FuncLists.lookup(name);
    // User add-ins are excluded even though isNamed would accept them, so they are written without
    // the prefix.
    if(f==null||f instanceof AddinFunc)
      return null;
    return isNamed(f)?NEW_FUNCTION_PREFIX:null;
  }
}
