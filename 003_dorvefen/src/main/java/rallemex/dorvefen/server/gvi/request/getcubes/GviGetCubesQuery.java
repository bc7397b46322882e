package rallemex.dorvefen.server.gvi.request.getcubes;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.common.olap.OlapEntityType;
import rallemex.dorvefen.olap.component.OlapMissingSchemaException;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviMdxEntitiesDataTable;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.GviSchemaOlapEngineQuery;
import rallemex.dorvefen.server.gvi.request.common.errors.GviException;
import rallemex.dorvefen.server.gvi.request.common.errors.GviSchemaNotFoundException;

/**
 * Request listing the cubes of a schema
 */
public class GviGetCubesQuery extends GviSchemaOlapEngineQuery {
  /**
   * Constructor
   *
   * @param dsParameters DataTable source parameters
   * @param uuid         session UUID
   * @param schema       optional schema name
   */
  public GviGetCubesQuery(DataSourceParameters dsParameters, String uuid, String schema) {
    super(dsParameters, uuid, schema);
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "GVI Get Cubes"; // NON-NLS
  }

  /**
   * Do execute operation
   *
   * @param queryContext DataTable query context
   * @return DataTable response
   * @throws OlapMissingSchemaException when schema is missing
   * @throws TypeMismatchException      when invalid response supplied
   * @throws GviException               on severe errors
   */
  @Override
  protected GviResponse doExecute(GviQueryContext queryContext)
      throws OlapMissingSchemaException, TypeMismatchException, GviException {
    var olapEngineRequestContext = queryContext.getOlapEngineRequestContext();
    var nameContext = olapEngineRequestContext.getNameContext();
    try {
      var rows = new GviMdxEntitiesDataTable();
      // Without a schema name no lookup is made and the response is an empty table, not an error.
      if (getSchema() != null) {
        var olapCubes = getLoadedCubes(olapEngineRequestContext, DorveFenSchemaAccessLockMode.READ);
        // A null cube collection is treated like an empty one, so the table is still returned with
        // no rows.
        if (olapCubes != null) {
          for (var cube : olapCubes) {
            rows.addWithCaption(
                cube.getCaption(olapEngineRequestContext.getLocale(), nameContext),
                cube.getName(nameContext),
                OlapEntityType.CUBE);
          }
        }
      }
      // Sorting by name gives a stable order independent of how the loaded cubes are iterated.
      rows.orderByName();
      var dataTable = rows.asDataTable();
      return new GviDataTableResponse(queryContext, dsParameters, dataTable);
    } catch (OlapMissingSchemaException ex) {
      throw new GviSchemaNotFoundException(ex.getSchemaName());
    }
  }
}
