package rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas;

import rallemex.dorvefen.gwt.base.shared.comm.request.GwtAbstractOlapEngineQuery;

import org.jetbrains.annotations.Nullable;

/**
 * Loads a schema from one of its offline snapshots.
 */
public class GwtLoadOfflineSchemaQuery extends GwtAbstractOlapEngineQuery<GwtSchemaLifeCycleReply> {
  private static final long serialVersionUID = 19461597917898L;

  private String schemaFactoryFileName;
  private String offlineSnapshot;

  protected GwtLoadOfflineSchemaQuery() {
  }

  /**
   * Takes a file name, whereas the reload commands take an absolute path; offlineSnapshot picks
   * the snapshot to load.
   */
  public GwtLoadOfflineSchemaQuery(String schemaFactoryFileName, String offlineSnapshot) {
    this.schemaFactoryFileName = schemaFactoryFileName;
    this.offlineSnapshot = offlineSnapshot;
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "Load Offline Schema";
  }

  /**
   * A schema write, like the other load, reload, restore and unload commands.
   */
  @Override
  public boolean isSchemaWrite() {
    return true;
  }

  @Nullable
  public String getSchemaFactoryFileName() {
    return schemaFactoryFileName;
  }

  @Nullable
  public String getOfflineSnapshot() {
    return offlineSnapshot;
  }
}
