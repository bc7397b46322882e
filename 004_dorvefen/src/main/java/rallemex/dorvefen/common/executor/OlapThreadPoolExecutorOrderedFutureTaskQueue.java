package rallemex.dorvefen.common.executor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * The tasks in submission order (FIFO); the tasks of a frozen schema are skipped (except those of
 * the request that froze it) until it is unfrozen. Not thread safe: the service queue locks.
 */
public class OlapThreadPoolExecutorOrderedFutureTaskQueue implements IOlapThreadPoolExecutorFutureTaskQueue<OlapThreadPoolContextFutureTask> {

  private final LinkedList<OlapThreadPoolContextFutureTask> tasks = new LinkedList<>();

  /**
   * Frozen schema -> request allowed to go on.
   */
  private final Map<String, String> frozen = new HashMap<>();

  private boolean isAvailable(OlapThreadPoolContextFutureTask task) {
    // Nothing is frozen, so every task is available without looking at it.
    if (frozen.isEmpty()) {
      return true;
    }
    final String schema = task.getSchemaName();
    if (schema == null) {
      return true;
    }
    final String reqUUID = frozen.get(schema);
    // Schema S frozen for request R: a task of S for R runs, a task of S for any other request or
    // for none waits, and tasks of other schemas run.
    return reqUUID == null || reqUUID.equals(task.getRequestUUID());
  }

  @Override
  public int size() {
    return tasks.size();
  }

  @Override
  public void offer(OlapThreadPoolContextFutureTask task) {
    tasks.addLast(task);
  }

  @Override
  @Nullable
  public OlapThreadPoolContextFutureTask peek() {
    // Held-back tasks keep their place in the list, so once their schema is unfrozen they come
    // before later submissions.
    for (OlapThreadPoolContextFutureTask task : tasks) {
      if (isAvailable(task)) {
        return task;
      }
    }
    return null;
  }

  @Override
  @Nullable
  public OlapThreadPoolContextFutureTask poll() {
    // Uses the same rule as peek, so, with no change in between, it removes the task peek
    // returned.
    final Iterator<OlapThreadPoolContextFutureTask> it = tasks.iterator();
    while (it.hasNext()) {
      final OlapThreadPoolContextFutureTask task = it.next();
      if (isAvailable(task)) {
        it.remove();
        return task;
      }
    }
    return null;
  }

  @Override
  public boolean remove(Object task) {
    // FutureTask keeps the equals of Object, so only this exact task is removed.
    return tasks.remove(task);
  }

  @Override
  public void clear() {
    tasks.clear();
  }

  @Override
  public <T> T[] toArray_(T[] array) {
    final List<OlapThreadPoolContextFutureTask> copy = new ArrayList<>(tasks);
    return copy.toArray(array);
  }

  @Override
  public void onTaskProcessingStarted(OlapThreadPoolContextFutureTask task) {
  }

  @Override
  public void onTaskProcessingCompleted(OlapThreadPoolContextFutureTask task) {
  }

  @Override
  public void freezeForSchema(Logger logger, String reqUUID, String schema) {
    if (logger.isDebugEnabled()) {
      logger.debug("[executor] freeze schema [" + schema + "] for request [" + reqUUID + "]");
    }
    // Freezing the same schema again replaces the request allowed to go on.
    frozen.put(schema, reqUUID);
  }

  @Override
  public void unfreezeForSchema(Logger logger, String reqUUID, String schema) {
    if (logger.isDebugEnabled()) {
      logger.debug("[executor] unfreeze schema [" + schema + "] for request [" + reqUUID + "]");
    }
    // Removed only if still frozen for this same request, so a later freeze by another request is
    // not lifted.
    frozen.remove(schema, reqUUID);
  }
}
