package rallemex.dorvefen.server.gvi.request.getlevels;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.dorvefen.mdx.parser.MdxParserIdentifierHelper;
import rallemex.dorvefen.olap.component.OlapMissingSchemaException;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviMdxEntitiesDataTable;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.errors.GviException;
import rallemex.dorvefen.server.gvi.request.getmembers.GviOlapCubeQuery;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Request listing the levels of one hierarchy
 */
public class GviGetHierarchyLevelsQuery extends GviOlapCubeQuery {
  /**
   * Hierarchy unique name
   */
  private final String hierarchyUniqueName;

  /**
   * Constructor
   *
   * @param dsParameters        DataTable source parameters
   * @param uuid                session UUID
   * @param schema              optional schema name
   * @param cubeName            optional cube name
   * @param hierarchyUniqueName hierarchy unique name
   */
  public GviGetHierarchyLevelsQuery(
      DataSourceParameters dsParameters, String uuid, String schema, @Nullable String cubeName,
      String hierarchyUniqueName) {
    super(dsParameters, uuid, schema, cubeName);
    this.hierarchyUniqueName = hierarchyUniqueName;
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "GVI Get Hierarchy Levels"; // NON-NLS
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
    var rows = new GviMdxEntitiesDataTable();
    // No schema name means an empty table; this query does not catch the missing-schema exception,
    // so it propagates as declared.
    if (getSchema() != null) {
      var schema = getLoadedSchema(olapEngineRequestContext, DorveFenSchemaAccessLockMode.READ);
      if (schema != null) {
        // The cube name is passed even when null, since levels are looked up through a cube and no
        // schema-wide fallback exists here.
        var olapCube = getLoadedCube(olapEngineRequestContext, DorveFenSchemaAccessLockMode.READ, cubeName);
        if (olapCube != null) {
          getLevels(olapEngineRequestContext, rows, schema, olapCube);
        }
      }
    }

    var dataTable = rows.asDataTable();
    return new GviDataTableResponse(queryContext, dsParameters, dataTable);
  }

  /**
   * Retrieve hierarchy levels
   *
   * @param olapEngineRequestContext OLAP engine request context
   * @param levels                   resulting data-table instance
   * @param schema                   schema
   * @param cube                     cube instance
   */
  private void getLevels(
      OlapEngineRequestContext olapEngineRequestContext,
      GviMdxEntitiesDataTable levels,
      OlapSchema schema,
      OlapCube cube) {

    var permissions = getPermissions(olapEngineRequestContext, schema, cube);
    var nameContext = permissions.getNamingContext(olapEngineRequestContext.getNameContext());
    // An identifier that cannot be parsed yields no rows instead of an error.
    var hierarchyId = MdxParserIdentifierHelper.parseIdentifier(hierarchyUniqueName, "hierarchy"); // NON-NLS
    if (hierarchyId == null) {
      return;
    }

    // No request or session hierarchies are supplied, so only hierarchies defined on the cube
    // itself can be found.
    var requestHierarchies = (List<OlapHierarchy>) null;
    var sessionHierarchies = (List<OlapDimension>) null;
    var olapEntity = cube.lookupEntityByMdxIdentifier(
        nameContext, permissions, requestHierarchies, sessionHierarchies, hierarchyId);
    // Identifiers resolving to anything other than a hierarchy, or to nothing, give an empty
    // table.
    if (olapEntity instanceof OlapHierarchy) {
      var hierarchy = (OlapHierarchy) olapEntity;
      var hierarchyDimension = hierarchy.getDimension();
      // Level visibility follows the hierarchy permission reached through its dimension's
      // permissions, so restricted levels are left out.
      var dimensionPermissions = permissions.getDimensionPermissions(hierarchyDimension);
      var hierarchyPermissions = dimensionPermissions.getHierarchyPermission(hierarchy);
      for (var level : hierarchy.getLevels(hierarchyPermissions)) {
        levels.addWithCaption(olapEngineRequestContext.getLocale(), nameContext, level);
      }
    }
  }
}
