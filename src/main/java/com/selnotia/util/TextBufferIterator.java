/*
 * Implements java.text.CharacterIterator over the chars array of a CharBuffer, with begin index 0
 * and an end fixed when the iterator is built. first, last, next, previous and setIndex move pos
 * and return current, which gives DONE once pos reaches the end. clone copies the position onto a
 * new iterator over the same buffer.
 */
package com.selnotia.util;

import java.text.CharacterIterator;

/**
 * Iterates over the characters of a text buffer, so that the java.text break iterators can read
 * it without a string being made.
 */
public class TextBufferIterator implements CharacterIterator {
  private final CharBuffer text;
  /**
   * Taken from text.length at construction; later changes to the buffer's length are not followed.
   */
  private final int end;
  private int pos;

  public TextBufferIterator(CharBuffer text) {
    this.text = text;
    this.end = text.length;
  }

  public char first() {
    pos = 0;
    return current();
  }

  public char last() {
    // For empty text pos stays 0, which equals end, so last returns DONE.
    pos = end > 0 ? end - 1 : 0;
    return current();
  }

  public char current() {
    return pos < end ? text.chars[pos] : DONE;
  }

  public char next() {
    // At the end next stays put and keeps returning DONE.
    if (pos < end)
      pos++;
    return current();
  }

  public char previous() {
    // At the beginning previous returns DONE without moving.
    if (pos == 0)
      return DONE;
    pos--;
    return current();
  }

  public char setIndex(int position) {
    // end itself is allowed and gives DONE.
    if (position < 0 || position > end)
      throw new IllegalArgumentException(String.valueOf(position));
    pos = position;
    return current();
  }

  public int getBeginIndex() {
    return 0;
  }

  public int getEndIndex() {
    return end;
  }

  public int getIndex() {
    return pos;
  }

  @Override
  public Object clone() {
    TextBufferIterator copy = new TextBufferIterator(text);
    copy.pos = pos;
    return copy;
  }
}
