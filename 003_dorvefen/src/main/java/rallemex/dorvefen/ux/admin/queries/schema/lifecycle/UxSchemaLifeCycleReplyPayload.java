package rallemex.dorvefen.ux.admin.queries.schema.lifecycle;

import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLoadStatus;
import rallemex.dorvefen.ux.common.reply.payload.UxReplyPayload;

import org.jetbrains.annotations.Nullable;

/**
 * The outcome of a schema life-cycle request (load, unload, partitions): the schema and its load
 * status.
 */
@SuppressWarnings("unused")
public class UxSchemaLifeCycleReplyPayload extends UxReplyPayload {

  @Nullable
  private final String schema;
  @Nullable
  private final OlapSchemaLoadStatus status;
  /**
   * Being transient keeps the full status out of serialization. Only schema and status go into the
   * reply, and extractSchemaLifeCycleStatus still returns the full object.
   */
  private final transient OlapSchemaLifeCycleStatus lifeCycleStatus;

  public UxSchemaLifeCycleReplyPayload(OlapSchemaLifeCycleStatus lifeCycleStatus) {
    this.lifeCycleStatus = lifeCycleStatus;
    // lifeCycleStatus must not be null, because both fields are read from it here.
    this.schema = lifeCycleStatus.getSchema();
    this.status = lifeCycleStatus.getLoadStatus();
  }

  @Override
  public OlapSchemaLifeCycleStatus extractSchemaLifeCycleStatus() {
    return lifeCycleStatus;
  }
}
