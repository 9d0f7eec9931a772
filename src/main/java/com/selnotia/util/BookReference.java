/*
 * Links form a singly linked chain through next; purge and count walk it from a head that the
 * caller keeps.
 */
package com.selnotia.util;

import java.lang.ref.WeakReference;

/**
 * Link of the chain of book contexts made in this process. It does not keep its book alive;
 * purge drops the links whose book is gone.
 */
public class BookReference extends WeakReference<Object> {
  private BookReference next;

  public BookReference(Object book, BookReference next) {
    super(book);
    this.next = next;
  }

  /** The chain from <code>head</code> without the links whose book was collected. */
  public static BookReference purge(BookReference head) {
    // Dead links at the front are dropped first, then each remaining link is pointed past dead
    // successors: from A (dead), B, C (dead), D, purge returns B with next D.
    while (head != null && head.get() == null)
      head = head.next;
    for (BookReference r = head; r != null; r = r.next) {
      BookReference n = r.next;
      while (n != null && n.get() == null)
        n = n.next;
      r.next = n;
    }
    return head;
  }

  /** Number of books in the chain that are still alive. */
  public static int count(BookReference head) {
    int n = 0;
    for (BookReference r = head; r != null; r = r.next)
      if (r.get() != null)
        n++;
    return n;
  }

  public final BookReference getNext() {
    return next;
  }
}
