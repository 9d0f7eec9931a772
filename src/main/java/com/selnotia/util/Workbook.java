package com.selnotia.util;

import java.util.Date;
import java.util.EventListener;
import java.util.EventObject;

/**
 * Context that may hold data shared between objects in the same book
 */
public class Workbook extends MutableConst {
  /**
   * Created at most once, under LOCK, and shared by every book that calls ensurePool.
   */
  private static ObjectPool sharedPool;  
  /**
   * Head of a singly linked list of named books, chained through next and guarded by LOCK.
   */
  private static Workbook activeHead;
  private static BookReference poolHolder;

  //--------------------------------------------------------------------
  // Event structure
  //--------------------------------------------------------------------
  
  private static abstract class BookEvent extends EventObject {
    protected abstract void notifyListener(BookListener l);
    BookEvent(Workbook book) {
      super(book);
    }
  }
  
  /**
   * Event multicaster for listeners that implement BookListener
   */
  private static class BookEventMulticaster extends EventMulticaster {
    BookEventMulticaster() {
    }
    protected void dispatchEvent(EventListener l, EventObject e) {
      ((BookEvent) e).notifyListener((BookListener) l);
    }
  }
  
  //--------------------------------------------------------------------
  // Instance fields
  //--------------------------------------------------------------------

  private final static Object LOCK = new Object();
  private ObjectPool pool;
  private String name;    
  private Workbook next;
  private String userName;
  private int waiters; // threads waiting to acquire the book
  private int lockCount; // re-entrance: count acquire times, unlock until count is down to 0
  private Object owner; // The thread or other object that owns the book
  private final BookEventMulticaster eventDispatcher = new BookEventMulticaster();
  private final ObjectArray listenerSet = new ObjectArray(com.selnotia.client.BookClient.class);
  private final RecordPool recordPool = new RecordPool(16);
  final CellStore cellStore;
  private final UnicodeCharSet charSet;
  private ComplexParser spareText, spareTextRich;
  final Date createdAt = new Date();
  final BookSettings settings = new BookSettings();      
  public final BookSettings getSettings() { return settings; }
  final CharBuffer leftBuffer = new CharBuffer();
  final CharBuffer rightBuffer = new CharBuffer();
  public final DateFields stringPool = new DateFields();
  final NumberFormatter digitSplitter = new NumberFormatter();  
  final DateFields dateFields = new DateFields();
  private final NumberFormatter numberFormatter = new NumberFormatter();
  private Object[] attachments = new Object[32]; // Slot array for caching workbook objects
  private static int nextSlot; // Next available attachment slot
  final DigitBuffer[] digitBuffers = new DigitBuffer[4];  
  /**
   * One event object is reused for every release notification.
   */
  private final BookEvent notifier = new BookEvent(this) {
    protected void notifyListener(BookListener l) {
      l.bookReleased();
    }  
  };

  private final int buildId;
  private final int licenseKey;
  private final short shortKey;
  private short version = 2;

  private final FormatTable formatFactory;
  private final StyleTable styleFactory;
  public final BooleanValue trueValue;
  public final BooleanValue falseValue;
  public final NumberPattern defaultStyle;

  public Workbook() {
    this(0,0);
  }

  public Workbook(int licenseKey, int buildId) {
    super();
    synchronized (LOCK) {
      // Each new book is registered under LOCK after the existing chain is purged.
      poolHolder = new BookReference(this, BookReference.purge(poolHolder));
    }
    BookSupport.init();
    for (int i = 0; i < 4; i++)
      digitBuffers[i] = new DigitBuffer();     
    this.buildId = buildId != 0 ? buildId : BookSupport.defaultKey();
    int usedLicenseKey = licenseKey != 0 ? licenseKey : BookSupport.defaultKey();
    // A key that fails validation is replaced by a fixed fallback key.
    this.licenseKey = BookSupport.isValidKey(usedLicenseKey) ? usedLicenseKey : 1415342;    
    // Both tables depend on buildId and licenseKey, so those must be assigned first. defaultStyle
    // then depends on formatFactory.
    this.formatFactory = getFormatByKey(this.buildId, this.licenseKey);
    this.styleFactory = getStyleFor(this.buildId, this.licenseKey);      
    this.shortKey = BookSupport.toShortKey(this.licenseKey);
    this.defaultStyle = formatFactory.decimalSeparator;        
    this.cellStore = BookSupport.createCellStore(this);
    charSet = UnicodeCharSet.getInstance(this);
    falseValue = new BooleanValue(this, "FALSE");
    trueValue = new BooleanValue(this, "TRUE");
  }
  
  /**
   * Create a sharing context object
   */
  protected Workbook(Workbook src, CopyContext from) {
    super(src, from);
    synchronized (LOCK) {
      poolHolder = new BookReference(this, BookReference.purge(poolHolder));
    }
    buildId = src.buildId;
    licenseKey = src.licenseKey;
    shortKey = src.shortKey;
    formatFactory = src.formatFactory;
    styleFactory = src.styleFactory;
    trueValue = src.trueValue;
    falseValue = src.falseValue;
    defaultStyle = src.defaultStyle;
    cellStore = BookSupport.createCellStore(this);   
    this.charSet = UnicodeCharSet.getInstance(this);
    for (int i = 0; i < 4; i++)
      this.digitBuffers[i] = new DigitBuffer();
  }

  public Mutable newInstance(CopyContext from) {
    return new Workbook(this, from);
  }

  public void copy(Const obj, CopyContext from) {
    // The version is copied before the base class copies its state.
    version = ((Workbook)obj).version;
    super.copy(obj, from);
  }

  public void ensurePool() {
    if (pool == null) {
      if (sharedPool == null)
        synchronized (LOCK) {
          if (sharedPool == null)
            sharedPool = new ObjectPool(1, 64);          
        }      
      pool = sharedPool;
    }
  }
  
  public ObjectPool getPool() {
    return pool;
  }

  public synchronized void addListener(com.selnotia.client.BookClient listener) {
    this.listenerSet.add(listener);
    listener.setBook(this);
  }

  public synchronized void removeListener(com.selnotia.client.BookClient listener) {
    listener.setBook(null);
    listenerSet.removeElement(listener);
    // A named book that loses its last listener leaves the active list.
    if (this.listenerSet.size() == 0 && this.name != null) {
      unlinkBook(this);
      this.name = null;
    }    
  }

  /**
   * Resolves a name to a book. An empty name counts as null. An existing named book is reused. If
   * none exists, this book takes the name when the listener is its only one; otherwise a new book
   * is made. A null name on a named book either clears the name or yields a new unnamed book.
   */
  public Workbook forName(String name, final com.selnotia.client.BookClient listener) throws InvalidArgumentException {
    Workbook book = this;
    Object prevOwner = this.owner;
    if (name != null && name.length() == 0)
      name = null;    
    if (name != null) {
      synchronized (LOCK) {
        book = activeHead;
        while (book != null) {
          if (book.name.equals(name))
            break;
          book = book.next;
        }
        if (book == null) {
          if (this.listenerSet.size() == 1) {
            book = this;
            if (this.name == null)
              linkBook(this);
            this.name = name;
          } else {
            book = new Workbook();
            linkBook(book);
            book.name = name;              
          }
        }
      }
    } else if (this.name != null) {
      synchronized (LOCK) {
        if (this.listenerSet.size() == 1) {
          this.name = null;          
          unlinkBook(this);          
        } else
          book = new Workbook();
      }       
    }
    if (book != this) {
      // The new book is locked for the previous owner while the listener moves.
      book.acquire(prevOwner);
      try {
        this.removeListener(listener);      
        // Fully releases this book and applies the same hold count to the new book. The unlock
        // below drops only the hold taken at the acquire.
        book.lockTimesFor(prevOwner, this.suspendCurrentThread());
        book.addListener(listener);
      } finally {
        book.unlock();
      }
    }
    return book;
  }

  // Lock management
  //---------------------------------------------------------------------

  /**
   * Determine if the current Thread owns the Workbook
   * 
   * @return true if the current thread is the owner.
   */
  public boolean isOwnedByCurrentThread() {
    return (this.owner == Thread.currentThread());
  }

  /**
   * Determine if a given object is the workbook owner.
   * 
   * @param obj
   *          the candidate for workbook ownership.
   * @return true if the passed object is the workbook owner.
   */
  public boolean isOwner(Object obj) {
    return (this.owner == obj);
  }

  /**
   * Lock the Workbook for exclusive access by the current Thread.
   */
  public void lock() {
    acquire(Thread.currentThread());
  }

  /**
   * Lock the Workbook for exclusive access by the passed object.
   * 
   * @param obj
   *          The object requesting ownership.
   */
  public void acquire(Object obj) {
    // Checked without synchronization. A repeated acquire by the owner only bumps the count.
    if (obj == this.owner) {
      // this lock is exclusive but reentrant for the same object
      this.lockCount++;
      return;
    }
    // Loops until the book has no owner. Waiters are woken by release.
    while (true) {
      synchronized (this) {
        if (this.owner == null) {
          // ownership acquired!
          this.owner = obj;
          this.lockCount = 1;
          return;
        }
        // The book is owned by someone else, wait and try again...
        try {
          this.waiters++;
          wait();
        } catch (InterruptedException ex) {
          // The interrupt is printed and waiting resumes. The caller never sees it.
          ex.printStackTrace();
        } finally {
          this.waiters--;
        }
      }
    }
  }

  /**
   * Release the previous lock acquired by the current Thread.
   */
  public void unlock() {
    release(Thread.currentThread());
  }

  /**
   * Reduce the lock count on the book. Exclusive access is released if the lock
   * count decrements to zero. The passed object must be the workbook's owner.
   * Waiters are notified that the book is available.
   * 
   * @param obj
   *          the object releasing a lock against this workbook; the passed
   *          object must be the workbook's owner.
   */
  public void release(Object obj) {
    // Listeners hear of the release before the owner is cleared.
    if (this.lockCount == 1) {
      fireReleased();
    }
    // At zero, ownership is cleared and one waiter is woken.
    if (--this.lockCount == 0) {
      synchronized (this) {
        this.owner = null;
        if (this.waiters != 0)
          this.notify();
      }
    }
  }

  /**
   * Suspend the current thread and return the suspended lock count.
   * 
   * @return the suspended lock count for use when resuming.
   */
  public int suspendCurrentThread() {
    return suspendFor(Thread.currentThread());
  }

  /**
   * Suspend the current thread and return the suspended lock count.
   * 
   * @param obj
   *          The object requesting suspension.
   * @return the suspended lock count for use when resuming.
   */
  public int suspendFor(Object obj) {
    // A non-owner gets 0. For the owner, the count is forced to 1 so that a single release frees
    // the book. For example, a book held 3 times returns 3 and ends up unlocked.
    int times = 0;
    if (isOwner(obj)) {
      times = this.lockCount;
      this.lockCount = 1;
      release(obj);
    }
    return times;
  }

  /**
   * Shortcut to get book exclusively locked for the current thread.
   * 
   * @param times
   *          the count of times this will be locked on return; excess locks are
   *          NOOPs.
   */
  public void lockTimes(int times) {
    // If times is 0 or less, nothing happens. Otherwise the count rises by times in total,
    // counting the hold from the acquire.
    if (times > 0) {
      acquire(Thread.currentThread());
      this.lockCount += (times - 1);
    }
  }

  /**
   * Shortcut to get book exclusively locked for the given object.
   * 
   * @param obj
   *          the object requesting locking; the owner may be different.
   * @param times
   *          the count of times this will be locked on return; excess locks are
   *          NOOPs.
   */
  public void lockTimesFor(Object obj, int times) {
    if (times > 0) {
      acquire(obj);
      this.lockCount += (times - 1);
    }
  }

  /**
   * Throw an InterruptedException if other threads are waiting for this book.
   */
  public void checkInterrupted() throws InterruptedException {
    // Reports pending waiters as an exception. No thread is actually interrupted.
    if (this.waiters > 0)
      throw new InterruptedException();
  }
 
  /**
   * Add this book to the map of active workbooks.
   * 
   * @param book
   *          the book to process.
   */
  private static void linkBook(Workbook book) {
    synchronized (LOCK) {
      book.next = activeHead;
      activeHead = book;
    }
  }

  /**
   * Remove this book from the map of active workbooks.
   * 
   * @param book
   *          the book to process.
   */
  private static void unlinkBook(Workbook book) {
    synchronized (LOCK) {
      // The book is expected to be on the list.
      if (activeHead == book) {
        activeHead = book.next;
      } else {
        Workbook test = activeHead;
        while (test.next != book) {
          test = test.next;
        }
        test.next = book.next;
      }
      book.next = null;
    }
  }

  //--------------------------------------------------------------------
  // Collaborator access
  //--------------------------------------------------------------------
  public boolean isSpecialBuild() {
    return buildId == 1327752 || buildId == 1327104;
  }

  public final int getBuildId() {
    return buildId;
  }

  public final void setDate1904(boolean date1904) {
    settings.setDate1904(date1904);
  }

  public final int getLicenseKey() {
    return licenseKey;
  }

  public final short getShortKey() {
    return shortKey;
  }

  /**
   * Return a new BookRecord
   */
  public final BookRecord allocateRecord(int type, int size, int dataStart) {
    return recordPool.allocate(type, size, dataStart);
  }

  /**
   * Return BookRecord to reuse pool.
   */
  public final void releaseRecord(BookRecord record) {
    recordPool.release(record);
  }

  /**
   * Return the shared FormatTable object
   */
  /** Id of the locale the book reads and writes values in. */
  public final int getLocaleId() {
    return getFormatFactory().localeId;
  }

  public final FormatTable getFormatFactory() {
    return formatFactory;
  }

  public final FormatTable getFormatById(int id) {
    return BookSupport.createFormatTable(this, id, id);    
  }

  /**
   * Options for formula text in the locale of the format table with the same id.
   */
  public final FormulaOptions getOptions(int id) {
    return FormulaOptions.forLocale(getFormatById(id).locale, id);
  }

  private final CacheTable nameTable = new CacheTable();

  /** The cached values of the book's external names, by index. */
  public final CacheTable getNameTable() {
    return nameTable;
  }

  public final FormatTable getFormatByKey(int time, int key) {
    return BookSupport.createFormatTable(this, time, key);
  }

  public final StyleTable getStyleFactory() {
    return styleFactory;
  }

  public final StyleTable getStyleFor(int time, int key) {
    return BookSupport.createStyleTable(this, time, key);
  }

  public final CellStore getCellStore() {
    return cellStore;
  }
  
  public boolean matchesNames(String name1, String name2) {
    leftBuffer.set(name1);
    rightBuffer.set(name2);
    return leftBuffer.matches(rightBuffer);
  }

  public short getVersion() {
    return version;
  }

  public final UnicodeCharSet getCharSet() {
    return charSet;
  }

  public ComplexParser takeSpareText() {
    // Pops a plain text from a free list chained through next, or creates one when the list is
    // empty.
    ComplexParser text = spareText;
    if (text != null) {
      spareText = text.next;
      text.next = null;
      return text;
    }
    return new ComplexParser(this);
  }
  
  public ComplexParser newTextFrom(String text) {
    ComplexParser result = spareTextRich;
    if (result != null) {
      spareTextRich = result.next;
      result.next = null;
    } else
      result = new ComplexParser(this);
    result.setString(text);
    return result;
  }
  
  public void recycleText(ComplexParser text) {
    // Rich texts keep their data and go to their own free list. Plain texts drop their data before
    // reuse.
    if (text.rich) {
      text.next = spareTextRich;
      spareTextRich = text;
    } else {
      text.source = null; //so no memory leak
      text.next = spareText;
      spareText = text;
    }
  }

  public ComplexParser newTextFromChars(char[] chrs, int from, int len) {
    ComplexParser result = takeSpareText();
    result.setChars(chrs, from, len);
    return result;
  }
  
  public ComplexParser copyText(ComplexParser copy) {
    ComplexParser result = takeSpareText();
    result.setText(copy);
    return result;
  }

  public ComplexParser newTextFromBuffer(CharBuffer buf) {
    ComplexParser result = takeSpareText();
    result.setBuffer(buf);
    return result;
  }
  
  public void formatValue(double value, CharBuffer buf, NumberPattern style) {
    numberFormatter.format(value, buf, style);
  }

  public void formatValueInto(double value, CharBuffer buf, NumberPattern style) {
    buf.clear();
    numberFormatter.format(value, buf, style);
  }

  public void clearSpares() {
    spareTextRich = spareText = null;
  }
  
  public String getUserName() {
    if (userName == null) {
      // A missing property becomes an empty string. Either result is cached.
      userName = System.getProperty("user.name");
      if (userName == null)
        userName = "";
    }
    return userName;
  }

  /**
   * Allocate the next workbook attachment slot index.
   * 
   * @return the next unallocated slot index.
   */
  static int nextSlotIndex() {
    // Slot indexes are global across all books and are never reused.
    synchronized (LOCK) {
      return nextSlot++;
    }
  }

  /**
   * Retrieve the attachment for the given slot index.
   * 
   * @param slot
   *          the attachment slot index.
   * @return the slotted attachment or null.
   */
  Object getAttachment(int slot) {
    // A slot beyond the array reads as null without growing the array.
    return slot >= attachments.length ? null : attachments[slot];
  }

  /**
   * Attach the object to this workbook in the given slot.
   * 
   * @param slot
   *          the attachment slot index.
   * @param obj
   *          the object to attach.
   * @return the attached object.
   */
  Object setAttachment(int slot, Object obj) {
    if (slot >= attachments.length) {
      // Doubles until the array covers nextSlot, which is greater than any allocated slot. For
      // example, length 32 with nextSlot 70 gives 64 and then 128.
      int newSize = attachments.length * 2;
      while (nextSlot > newSize)
        newSize *= 2;
      Object[] newSlots = new Object[newSize];
      System.arraycopy(attachments, 0, newSlots, 0, attachments.length);
      attachments = newSlots;
    }
    attachments[slot] = obj;
    return obj;
  }

  private void fireReleased() {
    // Listener failures are swallowed so the release still completes.
    try {
      eventDispatcher.fire(notifier);
    } catch (Throwable t) {
      //eat it
    }
    eventDispatcher.cleanup(); // Cleanup memory
  }

  /**
   * Add a listener for events from this workbook.
   * 
   * @param l
   *          the event listener to be registered.
   */
  public void addBookListener(BookListener l) {
    eventDispatcher.addListener(l);
  }

  public void removeBookListener(BookListener l) {
    eventDispatcher.removeListener(l);
  }
  
  static class TrialConfig {
    public static boolean enabled = true;
    static long expiresAt = 1557676800000l;
  }
  
  /**
   * Verify if this is a trial version of SelnoTia that has reached its
   * expiration date. Warnings are displayed for 15 days before the
   * trial expires.
   */
  public static class TrialCheck {
    
    /**
     * Exception thrown when the trial version of SelnoTia
     * has expired.
     */
    public static class TrialExpiredError extends Error {
      public TrialExpiredError() {
        super("This trial version of SelnoTia has timed out.\n\n" +
              "To inquire about purchasing a license, please\n" +
              "contact SelnoTia at:\n\n" +
              "    http://www.vendor.example\n");
      }
    }
  
    private static boolean checked = false;
    
    /**
     * Check to see if this trial version of SelnoTia has expired.
     * If SelnoTia does have an expired trial version, display a
     * message informing the user of the expiration.
     * @exception TrialExpiredError if the trial version has expired.
     */
    public static String checkTrial() {
      // Runs once. Within 15 days of expiry it prints and returns a warning. Once expired it
      // throws. After a successful check, later calls return null.
      String warning = null;
      if (!TrialConfig.enabled || checked)            
        return null;
      synchronized (TrialCheck.class) {
        if (!checked) {
          long currTime = System.currentTimeMillis();
          double daysLeft = (TrialConfig.expiresAt - currTime)/(1000*60*60*24d);
          // More than 365 days left is treated as already expired.
          if (daysLeft > 365) {
            TrialConfig.expiresAt = currTime;
            daysLeft = 0;
          }
          Date expirationDate = new Date(TrialConfig.expiresAt); 
          if (daysLeft <= 15) {            
            warning =
              "This is a trial version of SelnoTia which will expire\n" +
              "on or about " + expirationDate.toString() + "\n\n" +
              "To inquire about purchasing a license, please\n" +
              "contact SelnoTia at:\n\n" +
              "    http://www.vendor.example\n";          
            System.out.println("\n\n" + warning);
          }
          if (daysLeft <= 0)
            throw new TrialExpiredError();
          // Set only when no exception is thrown, so an expired trial throws on every call.
          checked = true;
        }
      }
      return warning;
    }
  }
}
