package com.selnotia;

import com.selnotia.util.InvalidArgumentException;

/**
 * A DataValidation object represents data validation information for excel cells.
 */
public class DataValidation {
  /** Validation type that allows any data to be entered in the cells. */
  public static int eAny = 0;
  /** Validation type that allows only integer to be entered in the cells. */
  public static int eInteger = 1;
  /** Validation type that allows only numeric(integer or decimal) to be entered in the cells. */
  public static int eDecimal = 2;
  /** Validation type that allows the data in the cell is validated by a user-defined formula. */
  public static int eUser = 3;
  /** Validation type that allows only date to be entered in the cells. */
  public static int eDate = 4;
  /** Validation type that allows only time to be entered in the cells. */
  public static int eTime = 5;
  /** Validation type that allows only string of specified length to be entered in the cells. */
  public static int eTextLength = 6;
  /** Validation type */
  public static int eFormula = 7;

  /** Validation icon type of the error message window: Stop. */
  public static int eStop = 0;
  /** Validation icon type of the error message window: Warning. */
  public static int eWarning = 1;
  /** Validation icon type of the error message window: Information. */
  public static int eInfo = 2;

  /** Validation operator. */
  public static int eBetween = 0;
  /** Validation operator. */
  public static int eNotBetween = 1;
  /** Validation operator. */
  public static int eEqual = 2;
  /** Validation operator. */
  public static int eNotEqual = 3;
  /** Validation operator. */
  public static int eGreater = 4;
  /** Validation operator. */
  public static int eLess = 5;
  /** Validation operator. */
  public static int eGreaterOrEqual = 6;
  /** Validation operator. */
  public static int eLessOrEqual = 7;

  /**
   * All state lives in this record; the wrapper keeps no copy, so setters write through and
   * getters always read the current values.
   */
  private com.selnotia.spreadsheet.DataValidation record;

  /**
   * The record is stored as given. Null is not checked here and would only fail on the first
   * getter or setter.
   */
  DataValidation(com.selnotia.spreadsheet.DataValidation dvRecord) {
    record = dvRecord;
  }

  /**
   * Returns the same live record the setters modify, for use by other classes in this package.
   */
  com.selnotia.spreadsheet.DataValidation getRecord() {
    return record;
  }

  /**
   * Gets Type of the data validation rule(e.g. eAny, eInteger, eDecimal ...)
   * @see #setType(int)
   */
  public int getType() {
    return record.getValidationType();
  }

  /**
   * Sets Type of the data validation rule(e.g. eAny, eInteger, eDecimal ...)
   * @param dataType
   * @see #getType()
   */
  public void setType(int dataType) {
    // The value is not checked against eAny..eFormula (0 to 7) here; any int goes straight to the
    // record.
    record.setValidationType(dataType);
  }

  /**
   * Gets operator of the data validation rule(e.g. eBetween, eNotBetween, eGreaterOrEqual...)
   * @see #setOperator(int)
   */
  public int getOperator() {
    return record.getOperator();
  }

  /**
   * Sets operator of the data validation rule(e.g. eBetween, eNotBetween, eGreaterOrEqual...)
   * @param operator
   * @see #getOperator()
   */
  public void setOperator(int operator) {
    // No range check is made against eBetween..eLessOrEqual (0 to 7); the int is stored as given.
    record.setOperator(operator);
  }

  /**
   * Gets error style of the data validation rule(e.g. eStop, eWarning, eInfo)
   * @see #setErrorStyle(int)
   */
  public int getErrorStyle() {
    return record.getErrorStyle();
  }

  /**
   * Sets error style of the data validation rule(e.g. eStop, eWarning, eInfo)
   * @param errorStyle
   * @see #getErrorStyle()
   */
  public void setErrorStyle(int errorStyle) {
    // Expects eStop, eWarning or eInfo (0 to 2). Nothing checks the value in this method.
    record.setErrorStyle(errorStyle);
  }

  /**
   * Gets the first formula expression of the data validation.
   * @see #setFormula1(String)
   */
  public String getFormula1() {
    return record.getFormula1(0, 0);
  }

  /**
   * Sets the first formula expression of the data validation.
   * @param text
   * @see #getFormula1()
   */
  public void setFormula1(String text) throws InvalidArgumentException {
    // The same two zero arguments are used by getFormula1 and setFormula1, so text written here is
    // read back under identical arguments. Text the record rejects raises InvalidArgumentException
    // to the caller.
    record.setFormula1(text, 0, 0);
  }

  /**
   * Gets the second formula expression of the data validation.
   * @see #setFormula2(String)
   */
  public String getFormula2() {
    return record.getFormula2(0, 0);
  }

  /**
   * Sets the second formula expression of the data validation.
   * @param text
   * @see #getFormula2()
   */
  public void setFormula2(String text) throws InvalidArgumentException {
    // Mirrors setFormula1 with the same fixed zero arguments. Whether this second formula is used
    // at all depends on the operator, for example eBetween.
    record.setFormula2(text, 0, 0);
  }

  /**
   * Gets the Text of an alert message when the user enters invalid data.
   * @see #setErrorBoxText(String)
   */
  public String getErrorBoxText() {
    return record.getErrorMessage();
  }

  /**
   * Sets the Text of an alert message when the user enters invalid data.
   * @param errorBoxText
   * @see #getErrorBoxText()
   */
  public void setErrorBoxText(String errorBoxText) {
    record.setErrorMessage(errorBoxText);
  }

  /**
   * Gets the Error message title.
   * @see #setErrorBoxTitle(String)
   */
  public String getErrorBoxTitle() {
    return record.getErrorTitle();
  }

  /**
   * Sets the Error message title.
   * @param errorBoxTitle
   * @see #getErrorBoxTitle()
   */
  public void setErrorBoxTitle(String errorBoxTitle) {
    record.setErrorTitle(errorBoxTitle);
  }

  /**
   * Gets the Text of an initial message shown to the user.
   * @see #setPromtBoxText(String)
   */
  public String getPromtBoxText() {
    return record.getPrompt();
  }

  /**
   * Sets the Text of an initial message shown to the user.
   * @param promtBoxText
   * @see #getPromtBoxText()
   */
  public void setPromtBoxText(String promtBoxText) {
    record.setPrompt(promtBoxText);
  }

  /**
   * Gets the prompt title shown to the user.
   * @see #setPromtBoxTitle(String)
   */
  public String getPromtBoxTitle() {
    return record.getPromptTitle();
  }

  /**
   * Sets the prompt title shown to the user.
   * @param promtBoxTitle
   * @see #getPromtBoxTitle()
   */
  public void setPromtBoxTitle(String promtBoxTitle) {
    record.setPromptTitle(promtBoxTitle);
  }

  /**
   * Gets Boolean value to cells which are blank to be validated. If True, blank cells are not validated.
   * @see #setAllowBlank(boolean)
   */
  public boolean isAllowBlank() {
    return record.allowBlank;
  }

  /**
   * Sets Boolean value to cells which are blank to be validated. If True, blank cells are not validated.
   * @param v
   * @see #isAllowBlank()
   */
  public void setAllowBlank(boolean v) {
    record.allowBlank = v;
  }

  /**
   * Gets Boolean value to display an error message when data is entered in the range that does not pass the data validation rule.
   * @see #setShowErrorMessage(boolean)
   */
  public boolean isShowErrorMessage() {
    return record.showError;
  }

  /**
   * Sets Boolean value to display an error message when data is entered in the range that does not pass the data validation rule.
   * @param v
   * @see #isShowErrorMessage()
   */
  public void setShowErrorMessage(boolean v) {
    record.showError = v;
  }

  /**
   * Gets whether shows input message 
   * @see #setShowInputMessage(boolean)
   */
  public boolean isShowInputMessage() {
    return record.showPrompt;
  }

  /**
   * Sets boolean whether shows input message.
   * @param v
   * @see #isShowInputMessage()
   */
  public void setShowInputMessage(boolean v) {
    record.showPrompt = v;
  }

  /**
   * Gets boolean whether shows drop down list. If values are specified, True displays a button next to the cell that displays a list of values.
   * @see #setShowDropDown(boolean)
   */
  public boolean isShowDropDown() {
    return record.inCellDropdown;
  }

  /**
   * Sets boolean whether shows drop down list. If values are specified, True displays a button next to the cell 
   * that displays a list of values. 
   * @param v
   * @see #isShowDropDown()
   */
  public void setShowDropDown(boolean v) {
    record.inCellDropdown = v;
  }

  /**
   * checks whether current data validation is empty
   */
  public boolean isEmpty() {
    // Emptiness is decided entirely by the record; this wrapper adds no state of its own.
    return record.isEmpty();
  }

}
