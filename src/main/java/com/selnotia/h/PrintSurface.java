package com.selnotia.h;

import com.selnotia.util.LockingContext;

/**
 * A display device attached to a session context; the context tells it which context it belongs
 * to, and null when it is removed.
 */
public interface PrintSurface {
  void attach(LockingContext context);
}
