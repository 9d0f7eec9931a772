/*
 * Runs submitted tasks on a few daemon threads that are started only when needed. submit queues a
 * task and either wakes a waiting worker or, while fewer than threads workers exist, starts one.
 * Workers take tasks from the head of the queue under the pool's lock and run them outside it, and
 * idle and started are guarded by that lock.
 */
package com.selnotia.util;

import java.util.ArrayDeque;

/**
 * A queue of tasks run in the background, such as recalculations, shared by the books that use
 * it. Up to <code>threads</code> daemon threads take the tasks in the order they came; at most
 * <code>capacity</code> tasks wait at a time.
 */
public class ObjectPool {
  private final int threads;
  private final int capacity;
  private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
  private int started;
  private int idle;

  public ObjectPool(int threads, int capacity) {
    // There is always at least one worker; a capacity of 0 or less makes submit reject every task.
    this.threads = Math.max(threads, 1);
    this.capacity = capacity;
  }

  /** Queues <code>task</code>; false when as many tasks are waiting as the pool holds. */
  public synchronized boolean submit(Runnable task) {
    if (tasks.size() >= capacity)
      return false;
    tasks.addLast(task);
    // A waiting worker is woken rather than a new thread started. New threads are made only when
    // none is idle and the limit is not yet reached.
    if (idle > 0)
      notify();
    else if (started < threads) {
      started++;
      Thread t = new Thread(this::work, "book-worker-" + started);
      t.setDaemon(true);
      t.start();
    }
    return true;
  }

  /** Drops the tasks that have not started yet. */
  public synchronized void clear() {
    tasks.clear();
  }

  /** Number of tasks waiting. */
  public synchronized int size() {
    return tasks.size();
  }

  private void work() {
    while (true) {
      Runnable task;
      synchronized (this) {
        while (tasks.isEmpty()) {
          idle++;
          try {
            // wait releases the lock; idle counts the workers parked here, so submit knows whether
            // notify will find one.
            wait();
          } catch (InterruptedException e) {
            idle--;
            // An interrupted worker ends and frees its slot, so a later submit can start a
            // replacement.
            started--;
            return;
          }
          idle--;
        }
        task = tasks.removeFirst();
      }
      try {
        // Runs without holding the lock, so a task may call submit without blocking the other
        // workers.
        task.run();
      } catch (Throwable t) {
        // a failing task does not stop the worker
      }
    }
  }
}
