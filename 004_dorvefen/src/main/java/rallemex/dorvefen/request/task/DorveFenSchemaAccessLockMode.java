package rallemex.dorvefen.request.task;

/**
 * How a task accesses its schema: not at all, shared (read) or exclusive (write).
 */
public enum DorveFenSchemaAccessLockMode {
  /**
   * NONE is what a task given no lock, or a null one, gets.
   */
  NONE,
  READ,
  WRITE
}
