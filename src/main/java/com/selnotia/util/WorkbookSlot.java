package com.selnotia.util;

/**
 * A cached object for the workbook. This is an abstract base class for
 * collaborator objects that are common to all objects on a workbook. 
 */
public abstract class WorkbookSlot {
  /**
   * Each instance claims its own global slot index at construction.
   */
  private int slotIndex = Workbook.nextSlotIndex();
    
  protected WorkbookSlot() {    
  }
  
  public final Object getCached(Workbook book) {
    Object result = book.getAttachment(slotIndex);
    // A null from createValue is not cached, so it is created again on the next call.
    if (result == null) {
      result = book.setAttachment(slotIndex, createValue(book));
    }
    return result;
  }
  
  protected abstract Object createValue(Workbook book);
}
