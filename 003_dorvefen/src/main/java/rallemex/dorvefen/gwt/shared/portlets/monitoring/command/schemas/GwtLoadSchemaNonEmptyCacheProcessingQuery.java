/*
 * Query carrying a schema name and a load-monitoring flag, with a GwtInfo reply. It always reports
 * itself as reading rather than writing the schema, and as monitored.
 */
package rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas;

import rallemex.dorvefen.gwt.base.shared.comm.request.GwtAbstractQuery;
import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;

public class GwtLoadSchemaNonEmptyCacheProcessingQuery extends GwtAbstractQuery<GwtInfo> {
  private static final long serialVersionUID = 6441903082805434722L;

  private String schema;
  private boolean isLoadMonitoring;


  /**
   * This constructor leaves schema null and the flag false.
   */
  public GwtLoadSchemaNonEmptyCacheProcessingQuery() {
    
  }
  
  public GwtLoadSchemaNonEmptyCacheProcessingQuery(String schema, boolean isLoadMonitoring) {
    this.schema = schema;
    this.isLoadMonitoring = isLoadMonitoring; 
  }
  
  /**
   * The schema name is embedded in the display name, which shows "null" when the no-argument
   * constructor was used.
   */
  @Override
  public String getUserFriendlyTypeName() {
    return "Load Schema NON EMPTY Cache Processing [" + this.schema + "]"; //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public String getSchema() {
    return this.schema;
  }

  @Override
  public boolean isSchemaWrite() {
    return false;
  }

  @Override
  public boolean isMonitored() {
    return true;
  }

  @Override
  public boolean isLoadMonitoring() {
    return this.isLoadMonitoring; 
  }
}
