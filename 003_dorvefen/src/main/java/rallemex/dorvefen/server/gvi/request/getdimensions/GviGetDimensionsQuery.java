package rallemex.dorvefen.server.gvi.request.getdimensions;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.dorvefen.olap.component.OlapMissingSchemaException;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviMdxEntitiesDataTable;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.errors.GviException;
import rallemex.dorvefen.server.gvi.request.common.errors.GviSchemaNotFoundException;
import rallemex.dorvefen.server.gvi.request.getmembers.GviOlapCubeQuery;

import org.jetbrains.annotations.Nullable;

/**
 * Request listing the dimensions of a schema or cube
 */
public class GviGetDimensionsQuery extends GviOlapCubeQuery {
  /**
   * Constructor
   *
   * @param dsParameters DataTable source parameters
   * @param uuid         session UUID
   * @param schema       optional schema name
   * @param cubeName     optional cube name
   */
  public GviGetDimensionsQuery(DataSourceParameters dsParameters, String uuid, String schema,
                               @Nullable String cubeName) {
    super(dsParameters, uuid, schema, cubeName);
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "GVI Get Dimensions"; // NON-NLS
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
    try {
      var rows = new GviMdxEntitiesDataTable();
      if (getSchema() != null) {
        // Unlike the sibling queries, the existing-schema lookup is used here, so no null check
        // follows before the schema is passed on.
        var schema = getExistingLoadedSchema(olapEngineRequestContext, DorveFenSchemaAccessLockMode.READ);
        // With a cube name only that cube's own dimensions are listed; without one every dimension
        // of the schema visible under the permissions is listed.
        if (cubeName != null) {
          var olapCube = getLoadedCube(olapEngineRequestContext, DorveFenSchemaAccessLockMode.READ, cubeName);
          // An unknown or unloaded cube yields an empty table rather than an error.
          if (olapCube != null) {
            getDimensions(olapEngineRequestContext, rows, schema, olapCube);
          }
        } else {
          getDimensions(olapEngineRequestContext, rows, schema, null);
        }
      }
      rows.orderByName();
      var dataTable = rows.asDataTable();
      return new GviDataTableResponse(queryContext, dsParameters, dataTable);
    } catch (OlapMissingSchemaException ex) {
      throw new GviSchemaNotFoundException(ex.getSchemaName());
    }
  }

  /**
   * Retrieve dimensions
   *
   * @param olapEngineRequestContext OLAP engine request context
   * @param dimensions               resulting data-table instance
   * @param schema                   schema
   * @param cube                     optional cube instance
   */
  private void getDimensions(OlapEngineRequestContext olapEngineRequestContext, GviMdxEntitiesDataTable dimensions,
                             OlapSchema schema, @Nullable OlapCube cube) {
    // Permissions depend on the cube when one is given, so the same schema may list different
    // dimensions per cube.
    var permissions = getPermissions(olapEngineRequestContext, schema, cube);
    // The naming context comes from the permissions, so captions and names follow what this user
    // is allowed to see.
    var nameContext = permissions.getNamingContext(olapEngineRequestContext.getNameContext());
    for (var dimension : schema.getDimensions(permissions)) {
      // Schema dimensions are shared across cubes; this filter keeps only those the cube owns.
      if (cube != null && !cube.isOwnDimension(dimension)) {
        continue;
      }
      dimensions.addWithCaption(olapEngineRequestContext.getLocale(), nameContext, dimension);
    }
  }
}
