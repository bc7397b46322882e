package rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas;

import rallemex.dorvefen.gwt.base.shared.comm.request.GwtAbstractOlapEngineQuery;
import rallemex.dorvefen.cluster.shared.backup.S_RestoreMode;

import org.jetbrains.annotations.Nullable;

/**
 * Restores a schema from one of its backups.
 */
public class GwtRestoreSchemaQuery extends GwtAbstractOlapEngineQuery<GwtSchemaLifeCycleReply> {
  private static final long serialVersionUID = 323562442013829L;

  private String schema;
  private String schemaFactoryFile;
  private String timestamp;
  private S_RestoreMode mode;

  protected GwtRestoreSchemaQuery() {
  }

  /**
   * schema, schemaFactoryFile, timestamp and mode together pick the backup and how it is restored;
   * timestamp stays text.
   */
  public GwtRestoreSchemaQuery(String schema, String schemaFactoryFile, String timestamp, S_RestoreMode mode) {
    this.schema = schema;
    this.schemaFactoryFile = schemaFactoryFile;
    this.timestamp = timestamp;
    this.mode = mode;
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "Restore Schema";
  }

  /**
   * True: restoring writes the schema.
   */
  @Override
  public boolean isSchemaWrite() {
    return true;
  }

  @Nullable
  public String getSchema() {
    return schema;
  }

  @Nullable
  public String getSchemaFactoryFile() {
    return schemaFactoryFile;
  }

  @Nullable
  public String getTimestamp() {
    return timestamp;
  }

  @Nullable
  public S_RestoreMode getMode() {
    return mode;
  }
}
