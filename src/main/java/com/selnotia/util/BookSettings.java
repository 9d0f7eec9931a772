/*
 * Two flags with plain getters and setters; getDateMode derives from date1904 the 0 or 1 form that
 * date fields take.
 */
package com.selnotia.util;

/**
 * Settings of a book that formatting and calculation read: the date system and whether values are
 * used with the precision they are shown with.
 */
public class BookSettings {
  /**
   * Both default to false, so a new instance uses the 1900 date system and full precision.
   */
  private boolean date1904;
  private boolean precisionAsDisplayed;

  public final boolean isDate1904() {
    return date1904;
  }

  public final void setDate1904(boolean date1904) {
    this.date1904 = date1904;
  }

  /** Date mode of DateFields: 0 for the 1900 system, 1 for the 1904 system. */
  public final int getDateMode() {
    return date1904 ? 1 : 0;
  }

  public final boolean isPrecisionAsDisplayed() {
    return precisionAsDisplayed;
  }

  public final void setPrecisionAsDisplayed(boolean on) {
    this.precisionAsDisplayed = on;
  }
}
