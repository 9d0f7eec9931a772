/*
 * Keeps a list of listeners, optionally limited to one type, and delivers each event to every
 * listener through the subclass's dispatchEvent. Adding checks the type before ListenerList stores
 * the listener, and firing walks a snapshot, so a listener may add or remove listeners while an
 * event is being sent.
 */
package com.selnotia.util;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;

/**
 * A list of listeners that an event is sent to; subclasses say how an event reaches a listener.
 */
public abstract class EventMulticaster extends ListenerList {
  /** The type every listener must have, or null for any listener. */
  private final Class<?> listenerType;

  protected EventMulticaster() {
    this(null);
  }

  protected EventMulticaster(Class<?> listenerType) {
    this.listenerType = listenerType;
  }

  /** Adds <code>l</code> once; a listener of another type than the one given is refused. */
  @Override
  public void addListener(EventListener l) {
    // The type check comes before storing, so a refused listener never joins the list; the
    // exception carries the name of its class.
    if (listenerType != null && !listenerType.isInstance(l))
      throw new IllegalArgumentException(l.getClass().getName());
    super.addListener(l);
  }
  protected abstract void dispatchEvent(EventListener l, EventObject e);

  /**
   * Sends <code>e</code> to every listener, in the order they were added. Listeners that are added
   * or removed meanwhile do not change who this event reaches.
   */
  public void fire(EventObject e) {
    Iterator it = snapshotIterator();
    while (it.hasNext())
      dispatchEvent((EventListener) it.next(), e);
  }

  /** Removes all listeners. */
  public void cleanup() {
    clearListeners();
  }

  public int size() {
    return getListenerCount();
  }
}
