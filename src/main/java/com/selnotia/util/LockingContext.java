/*
 * Gives a session a reentrant lock held by one thread, or by any owner object, at a time, built on
 * this object's monitor with wait and notify. When the last level is released it fires a release
 * event to the registered BookListeners. Named sessions sit in a static singly linked list headed
 * by freeList and guarded by the static monitor. acquireSession finds or creates the context for a
 * user and moves the caller's display device and lock depth onto it. Each context also keeps pools
 * of parser buffers, scratch builders and formatters, an id-keyed slot array, and the tables and
 * limits fixed at construction; TrialGuard is a separate static check against a fixed expiry time.
 */
package com.selnotia.util;

import java.util.Date;
import java.util.EventListener;
import java.util.EventObject;

/**
 * Session-local context for caching objects
 * concurrency control, and synchronizing events
 * to users of the session.
 */
@SuppressWarnings({"FieldCanBeLocal"})
public class LockingContext extends SharedContainer
{
 private static ObjectPool sharedCache;
 private static com.selnotia.util.LockingContext freeList;
 // Every constructor replaces this, under the static monitor, with a new reference to the new
 // context built around the result of purging the previous one.
 private static BookReference poolLock;

 private abstract static class LockEvent extends EventObject
 {
  protected abstract void fire(BookListener l);

  LockEvent(LockingContext listenable)
  {
   super(listenable);
  }
 }

 private static class LockEventDispatcher extends EventMulticaster
 {
  protected void dispatchEvent(EventListener targetListener, EventObject event)
  {
   ((LockEvent) event).fire((BookListener) targetListener);
  }
 }

 // synchronization
 private static final Object monitor = new Object();
 private ObjectPool cachedPool;
 private String ownerName;
 private com.selnotia.util.LockingContext nextFree;
 private String userName;
 // Number of threads blocked in lockOwner; unlockOwner notifies only when it is non-zero, and
 // checkInterrupted reads it.
 private int waitCount;
 // Re-entry count for owner; it is meaningful only while owner is non-null.
 private int lockDepth;
 private Object owner;

 // listener helper
 private final LockEventDispatcher listeners = new LockEventDispatcher();
 private final ObjectArray listenerMap = new ObjectArray(com.selnotia.h.PrintSurface.class);

 private final RecordPool pool16 = new RecordPool(16);
 final CellStore sharedStrings;
 private final UnicodeCharSet tokenPool;

 // buffer management
 private ComplexParser freeBuffers;
 private ComplexParser namedBuffers;

 final Date createdAt = new Date();

 // scratch buffers
 final BookSettings textCache = new BookSettings();
 final CharBuffer leftBuilder = new CharBuffer();
 final CharBuffer rightBuilder = new CharBuffer();

 public final DateFields values = new DateFields();

 final NumberFormatter scratch = new NumberFormatter();
 final DateFields cache = new DateFields();

 /** convenience handle for fill function */
 private final NumberFormatter doubleHelper = new NumberFormatter();

 // slot fields
 private Object[] slots = new Object[32];
 private static int slotCounter;

 final DigitBuffer[] lockSlots = new DigitBuffer[4];
 private final LockEvent flushEvent = new LockEvent(this)
 {
  protected void fire(BookListener l)
  {
   l.bookReleased();
  }
 };

 private final int rowLimit;
 private final int colLimit;
 private final short shortCap;
 // Starts at 2 and changes only when copyFromBase copies it from another context.
 private short copyFlags = 2;

 private final FormatTable localeInfo;
 private final StyleTable formatInfo;
 public final BooleanValue trueValue;
 public final BooleanValue falseValue;
 public final NumberPattern booleanSet;

 public LockingContext()
 {
  this(0, 0);
 }

 public LockingContext(int maxCols, int maxRows)
 {
  synchronized (monitor)
  {
   poolLock = new BookReference(this, BookReference.purge(poolLock));
  }

  BookSupport.init();

  for (int j = 0; j < lockSlots.length; j++)
   this.lockSlots[j] = new DigitBuffer();

  // A zero limit means BookSupport's default is used; the column limit falls back to a fixed value
  // when the chosen one fails isValidKey.
  this.rowLimit = (maxRows != 0 ? maxRows : BookSupport.defaultKey());
  int col = maxCols != 0 ? maxCols : BookSupport.defaultKey();
  this.colLimit = BookSupport.isValidKey(col) ? col : 1415342;
  // localeInfo must be set before booleanSet, which is read from it.
  this.localeInfo = getStyleAt(rowLimit, colLimit);
  this.formatInfo = getFormatAt(rowLimit, colLimit);
  this.shortCap = BookSupport.toShortKey(colLimit);
  this.booleanSet = localeInfo.decimalSeparator;
  this.sharedStrings = BookSupport.createCellStore(this);
  this.tokenPool = UnicodeCharSet.getInstanceForId(null, colLimit);

  this.falseValue = new BooleanValue(this, "FALSE");
  this.trueValue = new BooleanValue(this, "TRUE");
 }

 protected LockingContext(com.selnotia.util.LockingContext that, CopyContext context)
 {
  // The copy shares limits, tables and boolean values with the source, but builds its own cell
  // store, character set and lock slots.
  super(that, context);

  synchronized (monitor)
  {
   poolLock = new BookReference(this, BookReference.purge(poolLock));
  }

  this.rowLimit = that.rowLimit;
  this.colLimit = that.colLimit;
  this.shortCap = that.shortCap;
  this.localeInfo = that.localeInfo;
  this.formatInfo = that.formatInfo;
  this.trueValue = that.trueValue;
  this.falseValue = that.falseValue;
  this.booleanSet = that.booleanSet;

  this.sharedStrings = BookSupport.createCellStore(this);
  this.tokenPool = UnicodeCharSet.getInstanceForId(null, colLimit);

  for (int j = 0; j < lockSlots.length; j++)
   this.lockSlots[j] = new DigitBuffer();
 }

 protected Mutable createInstanceBase(CopyContext ctx)
 {
  return new com.selnotia.util.LockingContext(this, ctx);
 }

 protected void copyFromBase(Const that, CopyContext context)
 {
  copyFlags = ((com.selnotia.util.LockingContext) that).copyFlags;
  super.copyFromBase(that, context);
 }

 public void ensurePool()
 {
  // All contexts share one static pool, created on first use; the second null check under the
  // monitor stops two threads from each creating a pool.
  if (cachedPool == null)
  {
   if (sharedCache == null)
   {
    synchronized (monitor)
    {
     if (sharedCache == null)
      sharedCache = new ObjectPool(1, 64);
    }
   }

   cachedPool = sharedCache;
  }
 }

 public ObjectPool getPool()
 {
  return cachedPool;
 }

 /**
  * Adds a display device to the list of devices attached to
  * this session.
  */
 public synchronized void addListener(com.selnotia.h.PrintSurface listener)
 {
  listenerMap.append(listener);
  listener.attach(this);
 }

 /**
  * Removes a display device from the list of devices attached to
  * this session.
  */
 public synchronized void removeListener(com.selnotia.h.PrintSurface listener)
 {
  listener.attach(null);
  listenerMap.removeElement(listener);

  // A named session that loses its last device leaves the session list, so acquireSession can no
  // longer find it.
  if (listenerMap.size() == 0 && ownerName != null)
   unlinkSession(this);
 }

 public com.selnotia.util.LockingContext acquireSession(String userId, com.selnotia.h.PrintSurface listener)
   throws InvalidArgumentException
 {
  com.selnotia.util.LockingContext result = this;
  Object owner = this.owner;

  // An empty user id is treated as no user id.
  if (userId != null && userId.length() == 0)
   userId = null;

  if (userId != null)
  {
   synchronized (monitor)
   {
    result = freeList;

    // Walks the list for a session already owned by userId. Only when none exists does it reuse
    // this context, if the caller's device is its only one, or else create and link a new one.
    for (; ; )
    {
     if (result == null)
     {
      if (listenerMap.size() == 1)
      {
       result = this;

       if (this.ownerName == null)
        linkSession(result);

       this.ownerName = userId;
      }
      else
      {
       result = new com.selnotia.util.LockingContext();
       linkSession(result);
       result.ownerName = userId;
      }
      break;
     }

     if (result.ownerName.equals(userId))
      break;

     result = result.nextFree;
    }
   }
  }
  else if (this.ownerName != null)
  {
   // Without a user id, a named context with one device just drops its name and leaves the list;
   // with more devices the caller gets a fresh unnamed context.
   synchronized (monitor)
   {
    if (listenerMap.size() == 1)
    {
     this.ownerName = null;
     unlinkSession(this);
    }
    else
    {
     result = new com.selnotia.util.LockingContext();
    }
   }
  }

  // Moves the caller to the other context: it is locked for this context's owner, the device is
  // switched over, and the current thread's lock depth here is released and re-applied there.
  // Example: depth 3 here gives 1 from lockOwner, then 2 from lockCount's own lockOwner plus 2
  // more, making 4, and the final unlock leaves 3.
  if (result != this)
  {
   result.lockOwner(owner);

   try
   {
    removeListener(listener);
    result.lockCount(owner, releaseAllLocks());
    result.addListener(listener);
   }
   finally
   {
    result.unlockCurrentThread();
   }
  }

  return result;
 }

 public boolean isOwnedByCurrentThread()
 {
  return owner == Thread.currentThread();
 }

 public boolean isOwner(Object thread)
 {
  return owner == thread;
 }

 public void lockCurrentThread()
 {
  lockOwner(Thread.currentThread());
 }

 public void lockOwner(Object thread)
 {
  // The re-entry path takes no lock, because only the current owner can match owner here.
  if (thread == owner)
  {
   lockDepth++;
   return;
  }

  // Waits on this object's monitor until the owner slot is free. waitCount is raised around wait()
  // so that releasers know to notify; an InterruptedException is printed and the loop waits again.
  for (; ; )
  {
   synchronized (this)
   {
    if (owner == null)
    {
     owner = thread;
     lockDepth = 1;
     return;
    }

    try
    {
     waitCount++;
     wait();
    }
    catch (InterruptedException e)
    {
     e.printStackTrace();
    } finally
    {
     waitCount--;
    }
   }
  }
 }

 public void unlockCurrentThread()
 {
  unlockOwner(Thread.currentThread());
 }

 public void unlockOwner(Object thread)
 {
  // At the last level the release event fires before owner is cleared, so listeners run while the
  // lock is still held.
  if (lockDepth == 1)
   flushListeners();

  if (--lockDepth == 0)
  {
   synchronized (this)
   {
    owner = null;
    // notify wakes a single waiter, which re-checks owner in its loop.
    if (waitCount != 0)
     notify();
   }
  }
 }

 public int releaseAllLocks()
 {
  return releaseOwner(Thread.currentThread());
 }

 public int releaseOwner(Object thread)
 {
  // Returns 0 when the thread does not hold the lock. Otherwise it forces depth to 1 so that one
  // unlockOwner fully releases the lock and fires the event, and returns the old depth so it can
  // be restored elsewhere, as acquireSession does.
  if (!isOwner(thread))
   return 0;

  int result = lockDepth;
  lockDepth = 1;
  unlockOwner(thread);
  return result;
 }

 public void lockRecursive(int count)
 {
  if (count <= 0)
   return;

  lockOwner(Thread.currentThread());
  // Example: count 3 on a free lock gives depth 1 from lockOwner plus 2, making 3; on a lock
  // already held at depth 1 it gives 2 plus 2, making 4.
  lockDepth += count - 1;
 }

 public void lockCount(Object thread, int count)
 {
  if (count <= 0)
   return;

  lockOwner(thread);
  lockDepth += count - 1;
 }

 public void checkInterrupted() throws InterruptedException
 {
  // Throws as soon as any thread is waiting in lockOwner, whether or not any thread was actually
  // interrupted.
  if (waitCount > 0)
   throw new InterruptedException();
 }

 private static void linkSession(com.selnotia.util.LockingContext link)
 {
  synchronized (monitor)
  {
   // New sessions are pushed at the head.
   link.nextFree = freeList;
   freeList = link;
  }
 }

 private static void unlinkSession(com.selnotia.util.LockingContext link)
 {
  synchronized (monitor)
  {
   // Removing a session other than the head walks to its predecessor and splices around it; either
   // way its next pointer is then cleared.
   if (freeList == link)
    freeList = link.nextFree;
   else
   {
    com.selnotia.util.LockingContext sessionWalker = freeList;

    while (sessionWalker.nextFree != link)
     sessionWalker = sessionWalker.nextFree;

    sessionWalker.nextFree = link.nextFree;
   }

   link.nextFree = null;
  }
 }

 public final int getRowLimit()
 {
  return rowLimit;
 }

 public final int getColLimit()
 {
  return colLimit;
 }

 public final short getShortCap()
 {
  return shortCap;
 }

 public final BookRecord getRange(int startRow, int endRow, int type)
 {
  // Records come from pool16 and are handed back through releaseRange.
  return pool16.allocate(type, startRow, endRow);
 }

 public final void releaseRange(BookRecord range)
 {
  pool16.release(range);
 }

 public final FormatTable getLocaleInfo()
 {
  return localeInfo;
 }

 public final FormatTable getStyleByRow(int row)
 {
  return BookSupport.createFormatTable(null, row, row);
 }

 public final FormatTable getStyleAt(int row, int col)
 {
  return BookSupport.createFormatTable(null, row, col);
 }

 public final StyleTable getFormatInfo()
 {
  return formatInfo;
 }

 public final StyleTable getFormatAt(int row, int col)
 {
  return BookSupport.createStyleTable(null, row, col);
 }

 public final CellStore getSharedStrings()
 {
  return sharedStrings;
 }

 public boolean equalsByKey(String left, String right)
 {
  // Both strings pass through this context's two scratch builders, overwriting what they held,
  // before contentEquals compares them.
  leftBuilder.set(left);
  rightBuilder.set(right);
  return leftBuilder.contentEquals(rightBuilder);
 }

 public short getCopyFlags()
 {
  return copyFlags;
 }

 public final UnicodeCharSet getCharSet()
 {
  return tokenPool;
 }

 public ComplexParser takeBuffer()
 {
  // Free buffers form a singly linked list through next; popping one detaches it so it carries no
  // link.
  ComplexParser result = freeBuffers;

  if (result != null)
  {
   freeBuffers = result.next;
   result.next = null;
   return result;
  }
  else
   return new ComplexParser(tokenPool);
 }

 public ComplexParser takeNamedBuffer(String name)
 {
  ComplexParser result = namedBuffers;

  if (result != null)
  {
   namedBuffers = result.next;
   result.next = null;
  }
  else
   result = new ComplexParser(tokenPool);

  result.setString(name);

  return result;
 }

 public void recycleBuffer(ComplexParser buffer)
 {
  // Rich buffers go on the named list as they are; others drop their source and go on the plain
  // list, so takeBuffer and takeNamedBuffer each draw from their own list.
  if (buffer.rich)
  {
   buffer.next = namedBuffers;
   namedBuffers = buffer;
  }
  else
  {
   buffer.source = null;
   buffer.next = freeBuffers;
   freeBuffers = buffer;
  }
 }

 public ComplexParser takeCharBuffer(
   char[] source, int startIndex, int endIndex)
 {
  ComplexParser buffer = takeBuffer();
  buffer.setChars(source, startIndex, endIndex);
  return buffer;
 }

 public ComplexParser copyBuffer(ComplexParser buffer)
 {
  ComplexParser result = takeBuffer();
  result.setText(buffer);
  return result;
 }

 public ComplexParser takeFromBuffer(CharBuffer buffer)
 {
  ComplexParser charBuffer = takeBuffer();
  charBuffer.setBuffer(buffer);
  return charBuffer;
 }

 public void fillDouble(double value, CharBuffer buffer, NumberPattern format)
 {
  doubleHelper.format(value, buffer, format);
 }

 public void fillDoubleClear(double value, CharBuffer buffer, NumberPattern format)
 {
  buffer.clear();
  doubleHelper.format(value, buffer, format);
 }

 public void clearBufferPools()
 {
  namedBuffers = null;
  freeBuffers = null;
 }

 public String getUserName()
 {
  // Read once from the user.name system property and cached; a missing property becomes the empty
  // string, so later calls skip the lookup.
  if (userName == null)
  {
   userName = System.getProperty("user.name");

   if (userName == null)
    userName = "";
  }

  return userName;
 }

 static int nextId()
 {
  synchronized (monitor)
  {
   // Ids come from one static counter shared by all contexts, so an id from here can index the
   // slots of any context.
   return slotCounter++;
  }
 }

 Object getSlot(int slotId)
 {
  // An id past the array's length reads as null instead of failing.
  return slotId >= slots.length ? null : slots[slotId];
 }

 Object setSlot(int slotId, Object val)
 {
  if (slotId >= slots.length)
  {
   // The length doubles until it reaches the number of ids handed out, so any id from nextId fits.
   // Example: length 32 with slotCounter 70 grows to 64, then 128.
   int newLength = slots.length * 2;
   while (slotCounter > newLength)
    newLength *= 2;

   Object[] newSlots = new Object[newLength];
   System.arraycopy(slots, 0, newSlots, 0, slots.length);
   slots = newSlots;
  }

  slots[slotId] = val;
  return val;
 }

 private void flushListeners()
 {
  try
  {
   listeners.fire(flushEvent);
  }
  catch (Throwable t)
  {
   // failures in listeners are ignored
  }

  // cleanup runs even when a listener threw, because the throw is swallowed above.
  listeners.cleanup();
 }

 public void addEventListener(BookListener listener)
 {
  listeners.addListener(listener);
 }

 public void removeEventListener(BookListener listener)
 {
  listeners.removeListener(listener);
 }

 //----------------------------------------------------------------------------

 /**
  * Contains trial duration parameters.
  */
 static class TrialLimits
 {
  public static boolean trialEnabled = true;
  static long trialExpiry = 1554652800000l;
 }

 //----------------------------------------------------------------------------

 /**
  * Determines whether the trial has expired.
  */
 public static class TrialGuard
 {
  public static class TrialExpiredError extends Error
  {
   public TrialExpiredError()
   {
    super("This trial version of SelnoTia has timed out.\n\n" +
      "To inquire about purchasing a license, please\n" +
      "contact SelnoTia at:\n\n" +
      "    http://www.vendor.example\n"
    );
   }
  }

  private static boolean trialActive = false;

  /**
   * Returns null when no notice applies, or the notice text when 15 or fewer days remain, and
   * throws TrialExpiredError once no time is left.
   */
  public static String checkTrial()
  {
   String result = null;

   // trialActive is set only after a check passes, so later calls return null without checking
   // again; the second test under the class lock keeps two threads from both running the check.
   if (TrialLimits.trialEnabled && !trialActive)
   {
    synchronized (TrialGuard.class)
    {
     if (!trialActive)
     {
      long current = System.currentTimeMillis();
      double millisLeft = TrialLimits.trialExpiry - current;
      // daysLeft is fractional: 1.5 days' worth of milliseconds gives 1.5, which prints the notice
      // but does not throw.
      double daysLeft = millisLeft / (double) (1000 * 60 * 60 * 24);

      // Catch trial extension hacks (if more than a year ahead of the current date...)
      if (daysLeft > 365)
      {
       // An expiry more than 365 days away is pulled back to now, so this same call both prints
       // the notice and throws.
       TrialLimits.trialExpiry = current;
       daysLeft = 0;
      }

      Date expiry = new Date(TrialLimits.trialExpiry);

      if (daysLeft <= 15)
      {
       result = "" +
         "This is a trial version of SelnoTia which will expire\n" +
         "on or about " + expiry.toString() + "\n\n" +
         "To inquire about purchasing a license, please\n" +
         "contact SelnoTia at:\n\n" +
         "    http://www.vendor.example\n";

       System.out.println("\n\n" + result);
      }

      if (daysLeft <= 0)
       throw new TrialExpiredError();

      trialActive = true;
     }
    }
   }

   return result;
  }
 }
}
