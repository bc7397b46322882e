package rallemex.dorvefen.request.task;

import rallemex.dorvefen.request.request.DorveFenRequest;

import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

/**
 * One unit of work of a request, run by the task executor under its schema access lock.
 */
public abstract class DorveFenTask {

  /**
   * Shared by all tasks and starting at 1, so ids are unique within the running JVM and increase
   * in creation order.
   */
  private static final AtomicLong UID = new AtomicLong(1);

  private final long id = UID.getAndIncrement();

  private final DorveFenRequest request;

  private final String name;

  private final DorveFenSchemaAccessLock schemaAccessLock;

  protected DorveFenTask(DorveFenRequest request, String name, @Nullable DorveFenSchemaAccessLock schemaAccessLock) {
    this.request = request;
    this.name = name;
    // A null lock becomes NONE, so getSchemaAccessLock() never returns null.
    this.schemaAccessLock = schemaAccessLock != null ? schemaAccessLock : DorveFenSchemaAccessLock.NONE;
  }

  public long getId() {
    return id;
  }

  public DorveFenRequest getRequest() {
    return request;
  }

  public String getName() {
    return name;
  }

  public DorveFenSchemaAccessLock getSchemaAccessLock() {
    return schemaAccessLock;
  }

  @Override
  public String toString() {
    // e.g. "load-12 [uuid] READ[sales]".
    return name + "-" + id + " [" + request.getClientUUID() + "] " + schemaAccessLock;
  }
}
