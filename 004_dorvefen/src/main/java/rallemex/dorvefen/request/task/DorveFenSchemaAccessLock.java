package rallemex.dorvefen.request.task;

import org.jetbrains.annotations.Nullable;

/**
 * The access a task needs on a schema.
 */
public final class DorveFenSchemaAccessLock {

  /**
   * Shared instance for every lock giving no access; isNone() tests the mode, not identity.
   */
  public static final DorveFenSchemaAccessLock NONE = new DorveFenSchemaAccessLock(null, DorveFenSchemaAccessLockMode.NONE);

  @Nullable
  private final String schema;

  private final DorveFenSchemaAccessLockMode mode;

  private DorveFenSchemaAccessLock(@Nullable String schema, DorveFenSchemaAccessLockMode mode) {
    this.schema = schema;
    this.mode = mode;
  }

  /**
   * No schema (or no access) gives NONE.
   */
  public static DorveFenSchemaAccessLock create(@Nullable String schema, DorveFenSchemaAccessLockMode mode) {
    // A missing schema gives NONE even for READ or WRITE, so a non-NONE lock always has a schema.
    if (schema == null || mode == DorveFenSchemaAccessLockMode.NONE) {
      return NONE;
    }
    return new DorveFenSchemaAccessLock(schema, mode);
  }

  @Nullable
  public String getSchema() {
    return schema;
  }

  public DorveFenSchemaAccessLockMode getMode() {
    return mode;
  }

  public boolean isNone() {
    return mode == DorveFenSchemaAccessLockMode.NONE;
  }

  @Override
  public String toString() {
    // e.g. "WRITE[sales]", or "NONE" without a schema.
    return mode + (schema != null ? "[" + schema + "]" : "");
  }
}
