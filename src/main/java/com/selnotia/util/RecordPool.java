/*
 * Keeps up to capacity records in an array ordered from most to least recently used, with count
 * slots in use. Both allocate and release move the record they touch to slot 0, and every method
 * locks the pool itself.
 */
package com.selnotia.util;

/**
 * A small cache of records kept by type and keys. A record handed back by release is found again
 * by allocate; when the pool is full the record used least recently is dropped.
 */
public class RecordPool {
  private final BookRecord[] records;
  private int count;

  public RecordPool(int capacity) {
    records = new BookRecord[capacity];
  }

  /** The pooled record of that type and keys, or null when there is none. */
  public synchronized BookRecord allocate(int type, int key1, int key2) {
    for (int i = 0; i < count; i++) {
      BookRecord r = records[i];
      // A match stays in the pool. Shifting the i records ahead of it back one place frees slot 0,
      // so [a, b, r, d] with r found at 2 becomes [r, a, b, d].
      if (r.matches(type, key1, key2)) {
        // most recently used records stay at the front
        System.arraycopy(records, 0, records, 1, i);
        records[0] = r;
        return r;
      }
    }
    return null;
  }

  /** Keeps <code>record</code>, in place of one with the same type and keys. */
  public synchronized void release(BookRecord record) {
    if (record == null)
      return;
    int i = 0;
    while (i < count && records[i] != record && !records[i].matches(record.type, record.key1, record.key2))
      i++;
    // No equal record is held. With room, count grows and the new last slot is taken; when full,
    // the last, least recently used record is the one overwritten.
    if (i == count) {
      if (count < records.length)
        count++;
      i = count - 1;
    }
    System.arraycopy(records, 0, records, 1, i);
    records[0] = record;
  }

  public synchronized int size() {
    return count;
  }
}
