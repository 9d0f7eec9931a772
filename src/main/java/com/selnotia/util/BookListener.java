/*
 * Declares a single no-argument callback; as an EventListener it fits standard listener lists.
 */
package com.selnotia.util;

import java.util.EventListener;

/**
 * Listener told when a book context is released by its owner.
 */
public interface BookListener extends EventListener {
  void bookReleased();
}
