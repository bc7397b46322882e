package rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas;

import rallemex.dorvefen.gwt.base.shared.comm.request.GwtAbstractOlapEngineQuery;

import org.jetbrains.annotations.Nullable;

/**
 * Loads a deployed schema from its definition file.
 */
public class GwtLoadSchemaQuery extends GwtAbstractOlapEngineQuery<GwtSchemaLifeCycleReply> {
  private static final long serialVersionUID = 940410301312L;

  private String schemaFactoryFileName;
  private boolean keepMdxResultCache;

  protected GwtLoadSchemaQuery() {
  }

  /**
   * Takes a file name, whereas GwtReloadSchemaQuery and GwtFullReloadSchemaQuery take an absolute
   * path; keepMdxResultCache is passed through unchanged.
   */
  public GwtLoadSchemaQuery(String schemaFactoryFileName, boolean keepMdxResultCache) {
    this.schemaFactoryFileName = schemaFactoryFileName;
    this.keepMdxResultCache = keepMdxResultCache;
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "Load Schema";
  }

  /**
   * True: loading replaces the schema state.
   */
  @Override
  public boolean isSchemaWrite() {
    return true;
  }

  @Nullable
  public String getSchemaFactoryFileName() {
    return schemaFactoryFileName;
  }

  public boolean isKeepMdxResultCache() {
    return keepMdxResultCache;
  }
}
