package rallemex.dorvefen.common.executor;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * The tasks waiting in an OlapThreadPoolExecutorServiceQueue; the caller holds the queue's lock.
 */
public interface IOlapThreadPoolExecutorFutureTaskQueue<TASK extends IOlapThreadPoolExecutorFutureTask> {

  int size();

  void offer(TASK task);

  /**
   * The next task available for processing (tasks of a frozen schema are not), null if none.
   */
  @Nullable
  TASK peek();

  /**
   * Removes and returns the task peek would return.
   */
  @Nullable
  TASK poll();

  /**
   * Removes the given task whether or not peek would return it.
   */
  boolean remove(Object task);

  void clear();

  <T> T[] toArray_(T[] array);

  void onTaskProcessingStarted(TASK task);

  void onTaskProcessingCompleted(TASK task);

  /**
   * The tasks of the schema wait, except those of the request reqUUID.
   */
  void freezeForSchema(Logger logger, String reqUUID, String schema);

  /**
   * Lifts the freeze that reqUUID set on the schema.
   */
  void unfreezeForSchema(Logger logger, String reqUUID, String schema);
}
