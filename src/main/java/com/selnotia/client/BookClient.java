/*
 * A single callback, setBook, hands the client its workbook, and null ends the link.
 */
package com.selnotia.client;

import com.selnotia.util.Workbook;

/**
 * A client of a book context, such as a view or an editor: the context tells it which context it
 * works with, and null when it is removed.
 */
public interface BookClient {
  void setBook(Workbook book);
}
