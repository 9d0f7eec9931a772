package com.selnotia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Options for conversion to PDF.
 */
public final class PrintOptions {

  private int copies = 1;
  private boolean autoMap = true;
  /**
   * Both stay null here, so the getters return null and callers fall back to system font
   * directories and Identity-H.
   */
  private List fontNames = null;
  private Map encodings = null;

  /**
   * Initialize the options class.
   */
  public PrintOptions() {
  }


  /**
   * @return a list of Strings that identify font directories
   */
  public List fontDirectories() {
    // A new list is built on every call.
    return SystemFonts.getFontDirectories();
  }

  /**
   * @return <code>true</code> if the font mapper is to be used when
   *         printing, <code>false</code> if not.
   */
  public boolean isAutoMap() {
    return autoMap;
  }

  /**
   * @return the List of fontNames or null for a default of all system fonts.
   */
  public List getFontNames() {
    // Returns copies, so callers cannot change the stored collections.
    return fontNames == null ? null : new ArrayList(fontNames);
  }

  /**
   * @return a Map of fontNames to encodings or null for a default of Identity-H
   *         for all fonts in the fontNames list.
   */
  public Map getEncodings() {
    return encodings == null ? null : new HashMap(encodings);
  }
}
