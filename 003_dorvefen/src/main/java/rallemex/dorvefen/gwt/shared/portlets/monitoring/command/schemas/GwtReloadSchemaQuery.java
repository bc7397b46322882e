package rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas;

import rallemex.dorvefen.gwt.base.shared.comm.request.GwtAbstractOlapEngineQuery;

import org.jetbrains.annotations.Nullable;

/**
 * Reloads a schema from its definition file.
 */
public class GwtReloadSchemaQuery extends GwtAbstractOlapEngineQuery<GwtSchemaLifeCycleReply> {
  private static final long serialVersionUID = 31580272820849L;

  private String factoryAbsFilePath;
  private boolean keepMdxResultCache;

  protected GwtReloadSchemaQuery() {
  }

  /**
   * Same arguments as GwtFullReloadSchemaQuery; the two differ in type and display name.
   */
  public GwtReloadSchemaQuery(String factoryAbsFilePath, boolean keepMdxResultCache) {
    this.factoryAbsFilePath = factoryAbsFilePath;
    this.keepMdxResultCache = keepMdxResultCache;
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "Reload Schema";
  }

  /**
   * True, as for every command here that answers with a GwtSchemaLifeCycleReply.
   */
  @Override
  public boolean isSchemaWrite() {
    return true;
  }

  @Nullable
  public String getFactoryAbsFilePath() {
    return factoryAbsFilePath;
  }

  public boolean isKeepMdxResultCache() {
    return keepMdxResultCache;
  }
}
