package rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas;

import rallemex.dorvefen.gwt.base.shared.comm.request.GwtAbstractOlapEngineQuery;

import org.jetbrains.annotations.Nullable;

/**
 * Fully reloads a schema (incremental load disregarded) from its definition file.
 */
public class GwtFullReloadSchemaQuery extends GwtAbstractOlapEngineQuery<GwtSchemaLifeCycleReply> {
  private static final long serialVersionUID = 365285765946L;

  private String factoryAbsFilePath;
  private boolean keepMdxResultCache;

  protected GwtFullReloadSchemaQuery() {
  }

  public GwtFullReloadSchemaQuery(String factoryAbsFilePath, boolean keepMdxResultCache) {
    this.factoryAbsFilePath = factoryAbsFilePath;
    this.keepMdxResultCache = keepMdxResultCache;
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "Full Reload Schema";
  }

  /**
   * True: this command changes the schema, unlike the post-processing and statistics queries,
   * which return false.
   */
  @Override
  public boolean isSchemaWrite() {
    return true;
  }

  /**
   * Null when built through the no-argument constructor and not yet filled.
   */
  @Nullable
  public String getFactoryAbsFilePath() {
    return factoryAbsFilePath;
  }

  public boolean isKeepMdxResultCache() {
    return keepMdxResultCache;
  }
}
