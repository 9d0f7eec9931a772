/*
 * Tests Workbook as the context shared by books: a reentrant lock with owners, waiters and
 * listeners that hear the release, and a name registry that moves clients between books. Books of
 * one locale key share their tables and char set, a WorkbookSlot keeps one value per book, and a
 * background queue is shared once a book asks for it. LockingContext locks and hands out buffers
 * the same way. Names carry System.nanoTime() because a name given to one book is seen from other
 * books.
 */
package com.selnotia.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.selnotia.client.BookClient;

/** The book context: its lock, how names lead to books, and what books share. */
class WorkbookContextTest {

  static class Client implements BookClient {
    Workbook book;

    public void setBook(Workbook book) {
      // The book calls this when the client is added, moved to another book, or removed, and
      // passes null on removal.
      this.book = book;
    }
  }

  @Test
  void lockIsReentrantAndReleasedOnLastUnlock() {
    Workbook book = new Workbook();
    AtomicInteger released = new AtomicInteger();
    // Listeners are told when the lock is fully released; counting the calls shows when that
    // happens.
    book.addBookListener(released::incrementAndGet);
    book.lock();
    book.lock();
    assertTrue(book.isOwnedByCurrentThread());
    book.unlock();
    assertTrue(book.isOwnedByCurrentThread());
    assertEquals(0, released.get());
    book.unlock();
    assertFalse(book.isOwnedByCurrentThread());
    assertEquals(1, released.get());
    // listeners hear one release only: they are dropped after it
    book.lock();
    book.unlock();
    assertEquals(1, released.get());
  }

  @Test
  void otherOwnerWaitsUntilTheBookIsFree() throws Exception {
    Workbook book = new Workbook();
    Object other = new Object();
    book.lock();
    CountDownLatch started = new CountDownLatch(1);
    CountDownLatch acquired = new CountDownLatch(1);
    Thread t = new Thread(() -> {
      started.countDown();
      // The lock here is taken for the other object, not for the thread, so ownership is checked
      // later through isOwner(other).
      book.acquire(other);
      acquired.countDown();
    });
    t.start();
    started.await();
    // the waiting thread shows up as a pending waiter
    long deadline = System.currentTimeMillis() + 5000;
    boolean interrupted = false;
    while (!interrupted && System.currentTimeMillis() < deadline) {
      try {
        // Throws InterruptedException once a waiter is pending; the loop polls for up to five
        // seconds because the thread may not have reached acquire yet.
        book.checkInterrupted();
        Thread.sleep(5);
      } catch (InterruptedException e) {
        interrupted = true;
      }
    }
    assertTrue(interrupted);
    assertFalse(acquired.await(50, TimeUnit.MILLISECONDS));
    book.unlock();
    // Only the last unlock by the main thread lets the waiter take the book.
    assertTrue(acquired.await(5, TimeUnit.SECONDS));
    assertTrue(book.isOwner(other));
    t.join();
    book.release(other);
    assertFalse(book.isOwner(other));
  }

  @Test
  void suspendHandsBackTheCountThatLockTimesRestores() {
    Workbook book = new Workbook();
    book.lockTimes(3);
    // Releases all three holds at once and returns how many there were, so they can be restored
    // later.
    assertEquals(3, book.suspendCurrentThread());
    assertFalse(book.isOwnedByCurrentThread());
    assertEquals(0, book.suspendCurrentThread());
    // Takes the book back with two holds, so it stays owned until two unlocks have run.
    book.lockTimes(2);
    book.unlock();
    assertTrue(book.isOwnedByCurrentThread());
    book.unlock();
    assertFalse(book.isOwnedByCurrentThread());
    // A count of 0 takes no lock, so the suspend count can be handed back even when nothing was
    // held.
    book.lockTimes(0);
    assertFalse(book.isOwnedByCurrentThread());
  }

  @Test
  void soleClientsBookTakesTheNameAndOthersJoinIt() throws Exception {
    Workbook first = new Workbook();
    Client a = new Client();
    first.addListener(a);
    assertSame(first, a.book);
    String name = "shared-" + System.nanoTime();
    // The book has only one client, so it takes the name itself and is returned.
    assertSame(first, first.forName(name, a));

    // a second book asking for the same name moves its client to the named book
    Workbook second = new Workbook();
    Client b = new Client();
    second.addListener(b);
    second.lock();
    // The name already belongs to first, so the client moves there, and so does the current
    // thread's hold on second.
    Workbook joined = second.forName(name, b);
    assertSame(first, joined);
    assertSame(first, b.book);
    // the lock held on the old book moves along with the client
    assertFalse(second.isOwnedByCurrentThread());
    assertTrue(first.isOwnedByCurrentThread());
    first.unlock();
    assertFalse(first.isOwnedByCurrentThread());
  }

  @Test
  void nameOfABookWithSeveralClientsGivesANewBook() throws Exception {
    Workbook book = new Workbook();
    Client a = new Client(), b = new Client();
    book.addListener(a);
    book.addListener(b);
    // The book has two clients, so naming it would affect b; instead a new book is made and only a
    // moves to it.
    Workbook named = book.forName("multi-" + System.nanoTime(), a);
    assertNotSame(book, named);
    assertSame(named, a.book);
    assertSame(book, b.book);
  }

  @Test
  void emptyOrNullNameUnnamesASoleClientsBook() throws Exception {
    Workbook book = new Workbook();
    Client a = new Client();
    book.addListener(a);
    String name = "temp-" + System.nanoTime();
    book.forName(name, a);
    // An empty name drops the book's name but keeps the same book for its sole client.
    assertSame(book, book.forName("", a));
    // the name is free again: another book asking for it keeps its own
    Workbook other = new Workbook();
    Client c = new Client();
    other.addListener(c);
    assertSame(other, other.forName(name, c));
    other.removeListener(c);
    assertNull(c.book);
  }

  @Test
  void slotValueIsMadeOncePerBook() {
    AtomicInteger made = new AtomicInteger();
    WorkbookSlot slot = new WorkbookSlot() {
      protected Object createValue(Workbook book) {
        // Returns null the first time and "value" after that.
        return made.incrementAndGet() > 1 ? "value" : null;
      }
    };
    Workbook book = new Workbook();
    assertNull(slot.getCached(book));
    // The null from the first call wasn't kept, so createValue runs again; made reaches 2 and then
    // stays there once the value is cached.
    assertEquals("value", slot.getCached(book));
    assertEquals("value", slot.getCached(book));
    assertEquals(2, made.get());
  }

  @Test
  void booksOfALocaleShareTablesAndCharSet() {
    Workbook book = new Workbook();
    assertSame(book.getCharSet(), UnicodeCharSet.getInstance(book));
    // The format factory is looked up by build id and license key, so another book built with the
    // same pair gets the same instance.
    assertSame(book.getFormatFactory(), book.getFormatByKey(book.getBuildId(), book.getLicenseKey()));
    assertSame(book.getFormatFactory(), new Workbook(book.getLicenseKey(), book.getBuildId()).getFormatFactory());
    assertTrue(book.getCharSet().isDigit('7'));
    // The book's char set recognizes ASCII digits but doesn't include this CJK character.
    assertFalse(book.getCharSet().contains('\u4e00'));
  }

  @Test
  void localeIdOutsideTheKnownOnesFallsBack() {
    // 0x1598AE is the fallback id the book context uses
    assertTrue(BookSupport.isValidKey(0x1598AE));
    assertFalse(BookSupport.isValidKey(0x7FFFFF));
    assertFalse(BookSupport.isValidKey(-1));
    // An invalid key is replaced by the fallback id, which also selects the US locale.
    Workbook book = new Workbook(0x7FFFFF, 0);
    assertEquals(0x1598AE, book.getLicenseKey());
    assertEquals(java.util.Locale.US, book.getFormatFactory().locale);
    assertEquals(0x1598AE, BookSupport.idOf(java.util.Locale.US));
  }

  @Test
  void bookFormatsNumbersWithItsDecimalSymbol() {
    Workbook book = new Workbook(BookSupport.idOf(java.util.Locale.GERMANY), 0);
    CharBuffer out = new CharBuffer();
    // The German locale writes a comma as the decimal separator.
    book.formatValueInto(-1234.5, out, book.defaultStyle);
    assertEquals("-1234,5", out.toString());
    book.formatValueInto(1e20, out, book.defaultStyle);
    assertEquals("1E+20", out.toString());
    // formatValue appends to the buffer, while formatValueInto replaced its contents, so "0,3"
    // lands after the earlier "1E+20"; the sum also comes out as 0,3 with no trailing digits.
    book.formatValue(0.1 + 0.2, out, book.defaultStyle);
    assertEquals("1E+200,3", out.toString());
  }

  @Test
  void copyOfABookSharesItsTablesButNotItsLock() {
    Workbook book = new Workbook();
    // The clone shares the locale tables and trueValue but gets a lock of its own.
    Workbook copy = (Workbook) book.clone(new CopyContext());
    assertSame(book.getFormatFactory(), copy.getFormatFactory());
    assertSame(book.trueValue, copy.trueValue);
    book.lock();
    assertFalse(copy.isOwnedByCurrentThread());
    book.unlock();
  }

  @Test
  void sessionContextLocksAndNamesLikeTheBook() throws Exception {
    LockingContext ctx = new LockingContext();
    ctx.lockRecursive(2);
    // releaseAllLocks returns the count taken by lockRecursive and leaves the thread with no hold.
    assertEquals(2, ctx.releaseAllLocks());
    assertFalse(ctx.isOwnedByCurrentThread());
    assertTrue(ctx.equalsByKey("A1", "A1"));
    ComplexParser text = ctx.takeNamedBuffer("Name");
    // A recycled buffer is handed out again by the next takeNamedBuffer and refilled with the new
    // name.
    ctx.recycleBuffer(text);
    assertSame(text, ctx.takeNamedBuffer("Other"));
    assertEquals("Other", text.toString());
  }

  @Test
  void booksShareOneBackgroundQueueOnceAsked() throws Exception {
    Workbook book = new Workbook();
    // There is no queue until ensurePool is called; after that every book returns the same one.
    assertNull(book.getPool());
    book.ensurePool();
    Workbook other = new Workbook();
    other.ensurePool();
    assertSame(book.getPool(), other.getPool());
    CountDownLatch ran = new CountDownLatch(1);
    assertTrue(book.getPool().submit(ran::countDown));
    assertTrue(ran.await(5, TimeUnit.SECONDS));
  }

  @Test
  void queueRefusesTasksPastItsCapacityAndClearDropsWaitingOnes() throws Exception {
    ObjectPool queue = new ObjectPool(1, 1);
    CountDownLatch release = new CountDownLatch(1);
    CountDownLatch busy = new CountDownLatch(1);
    AtomicInteger later = new AtomicInteger();
    // This task blocks on release, so the worker stays busy while the next submits are tried.
    queue.submit(() -> {
      busy.countDown();
      try {
        release.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    assertTrue(busy.await(5, TimeUnit.SECONDS));
    // While the worker is busy, one more task is queued and the next is refused.
    assertTrue(queue.submit(later::incrementAndGet));
    assertFalse(queue.submit(later::incrementAndGet));
    // Dropping the waiting task before the worker frees up means the counter never runs, so later
    // stays 0.
    queue.clear();
    release.countDown();
    CountDownLatch done = new CountDownLatch(1);
    assertTrue(queue.submit(done::countDown));
    assertTrue(done.await(5, TimeUnit.SECONDS));
    assertEquals(0, later.get());
  }
}
