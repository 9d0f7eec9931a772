package com.selnotia.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Objects kept for reuse, by class: take hands out a kept instance, give keeps one, up to a
 * limit per class.
 */
public class ObjectPool {
  private final int initialSize;
  private final int maxSize;
  private final Map<Class<?>, List<Object>> free = new HashMap<Class<?>, List<Object>>();

  public ObjectPool(int initialSize, int maxSize) {
    this.initialSize = initialSize;
    this.maxSize = maxSize;
  }

  /** A kept instance of <code>type</code>, or null when none is kept. */
  public synchronized <T> T take(Class<T> type) {
    List<Object> list = free.get(type);
    if (list == null || list.isEmpty())
      return null;
    return type.cast(list.remove(list.size() - 1));
  }

  /** Keeps <code>obj</code> for reuse; false when as many of its class are kept already. */
  public synchronized boolean give(Object obj) {
    List<Object> list = free.get(obj.getClass());
    if (list == null)
      free.put(obj.getClass(), list = new ArrayList<Object>(initialSize));
    if (list.size() >= maxSize)
      return false;
    list.add(obj);
    return true;
  }

  public synchronized int size(Class<?> type) {
    List<Object> list = free.get(type);
    return list == null ? 0 : list.size();
  }

  public synchronized void clear() {
    free.clear();
  }
}
