package com.selnotia.util;

import java.util.EventListener;
import java.util.Iterator;

// Class for consolidating management of event listeners and notification.

public abstract class ListenerList extends ConstBase
{
  private final ObjectArray listeners;

  {
    listeners = new ObjectArray( EventListener.class);
  }

  // add a listener to this class.
  public void addListener(EventListener listener) {
    // if this the listener is already listening then do not add it again,
    // otherwise append it to the end of the list.
    if(!containsListener(listener)) {
      appendListener(listener);
    }
  }

  // Cloning is not supported.
  
  public final Const clone( CopyContext copyinfo) {
    // Always throws; listeners are moved between lists with copyListeners instead.
    throw new UnsupportedOperationException();
  }
  
  public void copyListeners(Const obj, CopyContext copyinfo) {
    ListenerList rhs = (ListenerList)obj;
    
    // Replaces the current listeners rather than merging, copying the references in order.
    listeners.clear();
    for(int i = 0; i < rhs.listeners.size(); ++i) {
      listeners.add(rhs.listeners.get(i));
    }
  }
  
  /* Reset the listeners */
  public void reset()
  {
    clearListeners();
  }
  
  public void removeListener(EventListener listener) {
    // if the listener is listening then remove it from the list of listeners, otherwise
    // do nothing
    int index = indexOfListener(listener);
    if(index != -1) {
      removeAt(index);
    }
  }

  protected boolean containsListener(EventListener listener) {
    return indexOfListener(listener) != -1;
  }
  
  private int indexOfListener(EventListener listener) {
    int i = getListenerCount();
    // Scans from the last listener back and stops at the first identical one; with no match the
    // loop leaves i at -1.
    while(--i >= 0 && listener != getListener(i)) {}
    return i;
  }

  protected int getListenerCount() {
    return listeners.size();
  }

  protected EventListener getListener(int index) {
    return (EventListener)listeners.get(index);
  }

  protected Iterator iterator() {
    return listeners.iterator();
  }

  protected Iterator snapshotIterator()
  {
    CopyContext copyinfo = CopyContext.begin();
    // Iterates a list copied within a context begun and ended here, not the live list.
    Iterator iter = ((ObjectArray)listeners.copy(copyinfo)).iterator();
    copyinfo.end();
    return iter;
  }

  protected void removeAt(int index) {
    listeners.removeRange(index, 1);
  }
  
  protected void clearListeners() {
    listeners.clear();
  }
  
  private void appendListener(EventListener listener) {
    listeners.add(listener);
  }
}
