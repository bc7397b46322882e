package rallemex.dorvefen.server.gvi.request.getlevels;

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
 * Request listing the levels of a schema or cube
 */
public class GviGetLevelsQuery extends GviOlapCubeQuery {
  /**
   * Level only mode
   */
  private final boolean levelOnly;

  /**
   * Constructor
   *
   * @param dsParameters DataTable source parameters
   * @param uuid         session UUID
   * @param schema       optional schema name
   * @param cubeName     optional cube name
   * @param levelOnly    level only mode
   */
  public GviGetLevelsQuery(DataSourceParameters dsParameters, String uuid, String schema, @Nullable String cubeName,
                           boolean levelOnly) {
    super(dsParameters, uuid, schema, cubeName);
    this.levelOnly = levelOnly;
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "GVI Get Levels"; // NON-NLS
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
      // Without a schema name, or with an unloaded schema, the table is returned empty.
      if (getSchema() != null) {
        var schema = getLoadedSchema(olapEngineRequestContext, DorveFenSchemaAccessLockMode.READ);
        if (schema != null) {
          if (cubeName != null) {
            var olapCube = getLoadedCube(olapEngineRequestContext, DorveFenSchemaAccessLockMode.READ, cubeName);
            if (olapCube != null) {
              getLevels(olapEngineRequestContext, rows, schema, olapCube);
            }
          } else {
            getLevels(olapEngineRequestContext, rows, schema, null);
          }
        }
      }
      // Sorting happens only in level-only mode; otherwise it would separate levels from their
      // hierarchy rows and invalidate the parent indexes.
      if (levelOnly) {
        rows.orderByName();
      }
      var dataTable = rows.asDataTable();
      return new GviDataTableResponse(queryContext, dsParameters, dataTable);
    } catch (OlapMissingSchemaException ex) {
      throw new GviSchemaNotFoundException(ex.getSchemaName());
    }
  }

  /**
   * Retrieve levels
   *
   * @param olapEngineRequestContext OLAP engine request context
   * @param levels                   resulting data-table instance
   * @param schema                   schema
   * @param cube                     optional cube instance
   */
  private void getLevels(OlapEngineRequestContext olapEngineRequestContext, GviMdxEntitiesDataTable levels,
                         OlapSchema schema, @Nullable OlapCube cube) {
    var permissions = getPermissions(olapEngineRequestContext, schema, cube);
    var nameContext = permissions.getNamingContext(olapEngineRequestContext.getNameContext());
    for (var dimension : schema.getDimensions(permissions)) {
      if (cube != null && !cube.isOwnDimension(dimension)) {
        continue;
      }

      // Dimension permissions are fetched once per dimension and reused for each of its
      // hierarchies.
      var dimensionPermissions = permissions.getDimensionPermissions(dimension);
      for (var hierarchy : dimension.getHierarchies(permissions)) {
        // row index of the hierarchy row the levels hang under, -1 when hierarchies are not listed
        var parentId = -1;
        if (!levelOnly) {
          // The size before adding is the index the hierarchy row will get; e.g. 5 existing rows
          // put the hierarchy at 5 and its levels use parent 5.
          parentId = levels.size();
          levels.addWithCaption(olapEngineRequestContext.getLocale(), nameContext, hierarchy);
        }

        // Levels are filtered by the per-hierarchy permission, not the schema-wide one used for
        // dimensions and hierarchies.
        var hierarchyPermissions = dimensionPermissions.getHierarchyPermission(hierarchy);
        for (var level : hierarchy.getLevels(hierarchyPermissions)) {
          levels.addWithCaption(olapEngineRequestContext.getLocale(), nameContext, level, parentId);
        }
      }
    }
  }
}
