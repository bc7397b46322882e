package rallemex.dorvefen.common.executor;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of blocking queue which delegates to a queue of task queues.
 *
 * @param <TASK> the future task type
 */
public class OlapThreadPoolExecutorServiceQueue<TASK extends IOlapThreadPoolExecutorFutureTask> extends AbstractQueue<Runnable> implements BlockingQueue<Runnable> {
  private final ReentrantLock lock = new ReentrantLock();
  private final Condition available = lock.newCondition();
  private final IOlapThreadPoolExecutorFutureTaskQueue<TASK> tasks;

  public OlapThreadPoolExecutorServiceQueue(IOlapThreadPoolExecutorFutureTaskQueue<TASK> tasks) {
    this.tasks = tasks;
  }

  /**
   * Delegates under the queue lock so it cannot interleave with take or poll.
   */
  public void freezeForSchema(Logger logger, String reqUUID, String schema) {
    final ReentrantLock lock = this.lock;
    lock.lock();
    try {
      this.tasks.freezeForSchema(logger, reqUUID, schema);
    } finally {
      lock.unlock();
    }
  }

  public void unfreezeForSchema(Logger logger, String reqUUID, String schema) {
    final ReentrantLock lock = this.lock;
    lock.lock();
    try {
      this.tasks.unfreezeForSchema(logger, reqUUID, schema);
      // since the unfreeze may have made tasks available again, wake up all the waiting threads
      this.available.signalAll();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Never reports the queue as full, so the pool's rejection path is not reached through capacity.
   */
  public int remainingCapacity() {
    return Integer.MAX_VALUE;
  }

  public boolean isEmpty() {
    return size() == 0;
  }

  public int size() {
    final ReentrantLock lock = this.lock;
    lock.lock();
    try {
      return tasks.size();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Inserts the specified element into this queue; the queue is unbounded so the insertion always succeeds.
   *
   * @param e the element to add
   * @return {@code true} if the element was added to this queue
   * @throws IllegalStateException if the element could not be added
   */
  public boolean add(Runnable e) {
    if (offer(e)) {
      return true;
    }
    throw new IllegalStateException("Queue full");
  }

  /**
   * Inserts the specified element into this queue; never waits since the queue is unbounded.
   *
   * @param e the element to add
   */
  public void put(Runnable e) {
    offer(e);
  }

  /**
   * Inserts the specified element into this queue and signals a waiting consumer.
   *
   * @param e the element to add
   * @return {@code true}
   */
  public boolean offer(Runnable e) {
    final ReentrantLock lock = this.lock;
    lock.lock();
    try {
      // Unchecked cast; an element that is not a future task fails with ClassCastException inside
      // the delegate.
      tasks.offer((TASK) e);
      // One element was added, so waking a single waiting worker is enough.
      available.signal();
      return true;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Inserts the specified element into this queue; never waits since the queue is unbounded.
   *
   * @param e the element to add
   * @param timeout ignored
   * @param unit ignored
   * @return {@code true}
   */
  public boolean offer(Runnable e, long timeout, TimeUnit unit) throws InterruptedException {
    return offer(e);
  }

  /**
   * Retrieves and removes the head of this queue, waiting if necessary
   * until an element becomes available.
   *
   * @return the head of this queue
   * @throws InterruptedException if interrupted while waiting
   */
  public Runnable take() throws InterruptedException {
    final ReentrantLock lock = this.lock;
    lock.lockInterruptibly();
    try {
      // changes here must also be reflected in OlapThreadPoolExecutorServiceQueue.onAfterExecute
      for (; ; ) {
        // Waits for peek rather than size, since the delegate's peek alone decides availability.
        // The lock is held from peek to poll, so the poll returns the same task.
        TASK first = tasks.peek();
        if (first != null) {
          break;
        }
        // Releases the lock while waiting; the loop also covers spurious wakeups.
        available.await();
      }
      TASK task = tasks.poll();
      // Tells the delegate the task left the queue for a worker; paired with onAfterExecute on
      // completion.
      onTaskProcessingStarted(task);
      return task;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Retrieves and removes the head of this queue, or returns {@code null}
   * if this queue is empty.
   *
   * @return the head of this queue, or {@code null} if this queue is empty
   */
  @Nullable
  public Runnable poll() {
    final ReentrantLock lock = this.lock;
    lock.lock();
    try {
      final TASK task = tasks.poll();
      if (task != null) {
        onTaskProcessingStarted(task);
      }
      return task;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Retrieves, but does not remove, the head of this queue, or returns {@code null} if this queue is empty.
   *
   * @return the head of this queue, or {@code null} if this queue is empty
   */
  @Nullable
  public Runnable peek() {
    final ReentrantLock lock = this.lock;
    lock.lock();
    try {
      return tasks.peek();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Retrieves and removes the head of this queue, waiting up to the
   * specified wait time if necessary for an element to become available.
   *
   * @param timeout how long to wait before giving up, in units of
   *        {@code unit}
   * @param unit a {@code TimeUnit} determining how to interpret the
   *        {@code timeout} parameter
   * @return the head of this queue, or {@code null} if the
   *         specified waiting time elapses before an element is available
   * @throws InterruptedException if interrupted while waiting
   */
  @Nullable
  public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
    long nanos = unit.toNanos(timeout);
    final ReentrantLock lock = this.lock;
    lock.lockInterruptibly();
    try {
      for (; ; ) {
        TASK task= tasks.poll();
        if (task != null) {
          onTaskProcessingStarted(task);
          return task;
        } else if (nanos <= 0) {
          return null;
        } else {
          // awaitNanos returns the time left, so repeated wakeups never extend the total wait.
          nanos = available.awaitNanos(nanos);
        }
      }
    } finally {
      lock.unlock();
    }
  }

  public int drainTo(Collection<? super Runnable> c) {
    return drainTo(c, Integer.MAX_VALUE);
  }

  /**
   * @throws NullPointerException          if the collection is null
   * @throws IllegalArgumentException      if the collection is this queue
   */
  public int drainTo(Collection<? super Runnable> c, int maxElements) {
    if (c == null) {
      throw new NullPointerException();
    }
    if (c == this) {
      throw new IllegalArgumentException();
    }
    final ReentrantLock lock = this.lock;
    lock.lock();
    try {
      int n = 0;
      while (n < maxElements) {
        TASK first = tasks.peek();
        if (first == null) {
          break;
        }
        c.add(tasks.poll());
        n++;
      }
      return n;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Returns an iterator over a snapshot of the elements in this queue taken when the iterator is created.
   * The iterator doesn't support removal.
   *
   * @return an iterator over the elements in this queue
   */
  public Iterator<Runnable> iterator() {
    final ReentrantLock lock = this.lock;
    lock.lock();
    Runnable[] runnables;
    try {
      // Copied under the lock; the iterator then walks this snapshot and sees no later changes.
      runnables = tasks.toArray_(new Runnable[0]);
    } finally {
      lock.unlock();
    }
    return new Itr(runnables);
  }

  public void clear() {
    final ReentrantLock lock = this.lock;
    lock.lock();
    try {
      tasks.clear();
    } finally {
      lock.unlock();
    }
  }

  public boolean remove(Object o) {
    final ReentrantLock lock = this.lock;
    lock.lock();
    try {
      return tasks.remove(o);
    } finally {
      lock.unlock();
    }
  }

  public Object[] toArray() {
    final ReentrantLock lock = this.lock;
    lock.lock();
    Object[] objects;
    try {
      objects = tasks.toArray_(new Object[0]);
    } finally {
      lock.unlock();
    }
    return objects;
  }

  public <T> T[] toArray(T[] a) {
    final ReentrantLock lock = this.lock;
    lock.lock();
    T[] array;
    try {
      array = tasks.<T>toArray_(a);
    } finally {
      lock.unlock();
    }
    return array;
  }

  // call on task completion (see OlapThreadPoolExecutorService.afterExecute())
  // changes here must also be reflected in OlapThreadPoolExecutorServiceQueue.take()
  public void onAfterExecute(final TASK task) {
    final ReentrantLock lock = this.lock;
    lock.lock();
    try {
      onTaskProcessingCompleted(task);
    } finally {
      lock.unlock();
    }
  }

  /* Called on task start processing */
  private void onTaskProcessingStarted(@Nullable TASK task) {
    // Guards the poll paths, where no task may be available.
    if (task == null) {
      return;
    }
    tasks.onTaskProcessingStarted(task);
  }

  /* Called on task completion */
  private void onTaskProcessingCompleted(TASK task) {
    tasks.onTaskProcessingCompleted(task);
  }

  static class Itr implements Iterator<Runnable> {
    final Runnable[] runnables;
    int pos = 0;

    public Itr(Runnable[] runnables) {
      this.runnables = runnables;
    }

    @Override
    public boolean hasNext() {
      return pos != runnables.length;
    }

    @Override
    public Runnable next() {
      return runnables[pos++];
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}
