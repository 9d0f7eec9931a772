/*
 * Stores a record's type and two keys in package-visible fields that matches compares all at once.
 */
package com.selnotia.util;

/**
 * An object that books share through their record pools, found again by its type and two keys
 * (for most records the build and locale ids it was made for).
 */
public class BookRecord {
  private static int lastType;

  int type;
  int key1;
  int key2;

  /** A record type no other kind of record has. */
  protected static synchronized int allocateTypeId() {
    // Pre-increment under the class lock hands out 1, 2, 3 and so on, each once, even across
    // threads, so 0 is never a record type.
    return ++lastType;
  }

  protected BookRecord(int type, int key1, int key2) {
    setKey(type, key1, key2);
  }

  protected final void setKey(int type, int key1, int key2) {
    this.type = type;
    this.key1 = key1;
    this.key2 = key2;
  }

  public final int getType() {
    return type;
  }

  public final boolean matches(int type, int key1, int key2) {
    return this.type == type && this.key1 == key1 && this.key2 == key2;
  }
}
