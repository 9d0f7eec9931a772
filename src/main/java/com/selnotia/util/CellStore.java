/*
 * Ties a copy context to the book context that owns its objects, which getOwner reports back.
 */
package com.selnotia.util;

/**
 * The copy context of a book's own objects: a value cloned through it stays in the same book, so
 * shared objects it reaches are copied once and then reused.
 */
public class CellStore extends CopyContext {
  private final Mutable owner;

  public CellStore(Mutable owner) {
    this.owner = owner;
  }

  /** The book context whose objects are stored here. */
  public final Mutable getOwner() {
    return owner;
  }
}
