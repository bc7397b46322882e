package rallemex.dorvefen.server.gvi.request.gethierarchies;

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
 * Request listing the hierarchies of a schema or cube
 */
public class GviGetHierarchiesQuery extends GviOlapCubeQuery {
  /**
   * Hierarchy only mode
   */
  private final boolean hierarchyOnly;

  /**
   * Constructor
   *
   * @param dsParameters   DataTable source parameters
   * @param uuid           session UUID
   * @param schema         optional schema name
   * @param cube           optional cube name
   * @param hierarchyOnly  hierarchy only mode
   */
  public GviGetHierarchiesQuery(DataSourceParameters dsParameters, String uuid, String schema, @Nullable String cube,
                                boolean hierarchyOnly) {
    super(dsParameters, uuid, schema, cube);
    this.hierarchyOnly = hierarchyOnly;
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "GVI Get Hierarchies"; // NON-NLS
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
        // A null schema is tolerated and simply gives an empty table.
        var schema = getLoadedSchema(olapEngineRequestContext, DorveFenSchemaAccessLockMode.READ);
        if (schema != null) {
          if (cubeName != null) {
            var olapCube = getLoadedCube(olapEngineRequestContext, DorveFenSchemaAccessLockMode.READ, cubeName);
            if (olapCube != null) {
              getHierarchies(olapEngineRequestContext, rows, schema, olapCube);
            }
          } else {
            getHierarchies(olapEngineRequestContext, rows, schema, null);
          }
        }
      }
      // Rows are sorted only in hierarchy-only mode; otherwise sorting would break the
      // dimension-then-hierarchies grouping and the parent row indexes.
      if (hierarchyOnly) {
        rows.orderByName();
      }
      var dataTable = rows.asDataTable();
      return new GviDataTableResponse(queryContext, dsParameters, dataTable);
    } catch (OlapMissingSchemaException ex) {
      throw new GviSchemaNotFoundException(ex.getSchemaName());
    }
  }

  /**
   * Retrieve hierarchies
   *
   * @param olapEngineRequestContext OLAP engine request context
   * @param hierarchies              resulting data-table instance
   * @param schema                   schema
   * @param cube                     optional cube instance
   */
  private void getHierarchies(OlapEngineRequestContext olapEngineRequestContext,
                              GviMdxEntitiesDataTable hierarchies,
                              OlapSchema schema, @Nullable OlapCube cube) {
    var permissions = getPermissions(olapEngineRequestContext, schema, cube);
    var nameContext = permissions.getNamingContext(olapEngineRequestContext.getNameContext());
    for (var dimension : schema.getDimensions(permissions)) {
      if (cube != null && !cube.isOwnDimension(dimension)) {
        continue;
      }

      // row index of the dimension row the hierarchies hang under, -1 when dimensions are not listed
      var parentId = -1;
      if (!hierarchyOnly) {
        // The size is read before the dimension row is added, so it equals that row's index; e.g.
        // with 3 rows already present the dimension lands at index 3 and its hierarchies point to
        // parent 3.
        parentId = hierarchies.size();
        hierarchies.addWithCaption(olapEngineRequestContext.getLocale(), nameContext, dimension);
      }

      for (var hierarchy : dimension.getHierarchies(permissions)) {
        // Each hierarchy row refers to the dimension row just added, or to -1 in hierarchy-only
        // mode.
        hierarchies.addWithCaption(olapEngineRequestContext.getLocale(), nameContext, hierarchy, parentId);
      }
    }
  }
}
