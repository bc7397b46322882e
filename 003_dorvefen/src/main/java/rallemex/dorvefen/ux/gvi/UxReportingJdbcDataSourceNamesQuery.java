package rallemex.dorvefen.ux.gvi;

import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderJdbcDataSource;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.util.ArrayList;
import java.util.List;

/**
 * The names of the JDBC data sources of a schema the reporting may query with SQL (those the
 * role of the user sees).
 */
public class UxReportingJdbcDataSourceNamesQuery extends UxQuery {

  private final String schemaName;

  protected UxReportingJdbcDataSourceNamesQuery(UxQueryMeta meta, OlapRequestId requestId, String schemaName) {
    super(meta, requestId);
    this.schemaName = schemaName;
  }

  @Override
  public String getSchemaName() {
    return schemaName;
  }

  @Override
  public DorveFenSchemaAccessLockMode getSchemaAccessLockMode() {
    // Must match the mode passed to getAuthorizedSchema below.
    return DorveFenSchemaAccessLockMode.READ;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    OlapEngineRequestContext context = queryContext.getOlapEngineRequestContext();
    OlapEngineComponent engine = context.getOlapEngineComponent();
    List<String> names = new ArrayList<>();
    OlapSchema schema = engine.getAuthorizedSchema(context, DorveFenSchemaAccessLockMode.READ, schemaName);
    if (schema != null) {
      // Only the data sources that the user's permissions on this schema allow are listed.
      for (OlapBuilderBaseDataSource<?> dataSource : schema.getReportingDataSources(context.getSchemaPermissions(schema))) {
        // Data sources of any other kind are left out.
        if (dataSource instanceof OlapBuilderJdbcDataSource) {
          names.add(dataSource.getName());
        }
      }
    }
    // Case-insensitive order, in the same reply shape as the schema and cube names.
    names.sort(String.CASE_INSENSITIVE_ORDER);
    return UxReply.actionSuccess(new UxReportingSchemaNamesQuery.Names(names));
  }
}
