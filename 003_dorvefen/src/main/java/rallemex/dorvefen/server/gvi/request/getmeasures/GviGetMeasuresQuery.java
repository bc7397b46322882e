/*
 * Builds a data table of one cube's measures, grouped under measure-group header rows, for a GVI
 * client. doExecute loads the cube under a read lock and takes the stored measures the caller's
 * permission filter lets through. It sorts them by measure group, appends the cube's calculated
 * measures, then walks the combined list once. It emits a header row whenever the group name
 * changes and a measure row pointing back to that header. With a null schema or cube name, or an
 * unloaded cube, the response carries a table with no rows; a missing schema becomes a
 * schema-not-found error.
 */
package rallemex.dorvefen.server.gvi.request.getmeasures;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.DataTable;

import rallemex.common.collection.CdCollections;
import rallemex.common.collection.CdFilter;
import rallemex.common.olap.OlapEntityType;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.component.OlapMissingSchemaException;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.localization.OlapSchemaLocalization;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviMdxEntitiesDataTable;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.errors.GviException;
import rallemex.dorvefen.server.gvi.request.common.errors.GviSchemaNotFoundException;
import rallemex.dorvefen.server.gvi.request.getmembers.GviOlapCubeQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Get measures query implementation, returning measures list as {@link DataTable} if such measures exist.
 *
 */
public class GviGetMeasuresQuery
    extends GviOlapCubeQuery {

  /**
   * Constructor, initializing query.
   *
   * @param dsParameters the gvi data source parameters
   * @param uuid the client uuid
   * @param schema the schema name
   * @param cubeName the cube name
   */
  public GviGetMeasuresQuery(DataSourceParameters dsParameters, String uuid, String schema, @Nullable String cubeName) {
    super(dsParameters, uuid, schema, cubeName);
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "GVI Get Measures";
  }

  @Override
  protected GviResponse doExecute(GviQueryContext queryContext)
      throws OlapMissingSchemaException, TypeMismatchException, GviException {
    OlapEngineRequestContext olapEngineRequestContext = queryContext.getOlapEngineRequestContext();
    try {
      GviMdxEntitiesDataTable rows = new GviMdxEntitiesDataTable();
      // Both a schema and a cube name are required; without them no rows are added, but an empty
      // table is still returned rather than an error.
      if (getSchema() != null && cubeName != null) {
        OlapCube loadedCube = getLoadedCube(olapEngineRequestContext, DorveFenSchemaAccessLockMode.READ, cubeName);
        if (loadedCube != null) {
          IOlapDimensionsPermission permissions = getPermissions(olapEngineRequestContext, loadedCube.getSchema(),
              loadedCube);
          // Measure names in the rows are resolved through the naming context derived from the
          // cube's dimension permissions, not the request's plain one.
          OlapNameContext nameContext = permissions.getNamingContext(olapEngineRequestContext.getNameContext());

          OlapMeasuresDimension dimension = loadedCube.getMeasuresDimension();
          Locale locale = olapEngineRequestContext.getLocale();
          // Copied into a new list so it can be sorted and extended without altering the
          // collection the dimension returned.
          ArrayList<OlapMember> allMeasures = new ArrayList<OlapMember>(
              dimension.getMeasureMembers(permissions.getMemberFilter()));
          // Sorting by group name puts each group's measures next to each other, which the
          // grouping loop relies on; Collections.sort is stable, so order within a group is kept.
          // A null group name on a stored measure makes compareTo throw.
          Collections.sort(allMeasures, new Comparator<OlapMember>() {
            @Override
            public int compare(OlapMember o1, OlapMember o2) {
              return o1.getMeasureGroupName().compareTo(o2.getMeasureGroupName());
            }
          });

          // Calculated measures are appended after the sort, so they are not ordered by group and
          // are not passed through the permission member filter here.
          ArrayList<OlapMember> calcMeasures = CdCollections.filter(loadedCube.getCalcMembers(), new CdFilter<OlapMember>() {
            @Override
            public boolean accept(OlapMember olapCalculatedMember) {
              return olapCalculatedMember.isMeasure();
            }
          });
          allMeasures.addAll(calcMeasures);

          // A null group name forces a header row before the first measure; -1 is the header index
          // until one exists.
          String currentGroupName = null;
          int currentGroupRowId = -1;
          for (OlapMember measure : allMeasures) {
            // Example: groups A, A, B give row 0 = header A, rows 1 and 2 = measures with parent
            // 0, row 3 = header B, row 4 = measure with parent 3. A calculated measure repeating
            // an earlier, non-adjacent group gets a second header.
            if (currentGroupName == null || !currentGroupName.equals(measure.getMeasureGroupName())) {
              currentGroupName = measure.getMeasureGroupName();
              // Taken before the header is added, so it equals the index the header row will
              // occupy.
              currentGroupRowId = rows.size();

              OlapSchema schema = loadedCube.getSchema();
              OlapSchemaLocalization localization = schema.getLocalization();
              String caption = localization.getMeasureGroupCaption(locale, loadedCube, currentGroupName);
              // Falls back to the raw group name when the localization has no caption for this
              // locale.
              caption = CdStringUtils.isEmpty(caption) ? currentGroupName : caption;

              // Header rows get parent -1, marking them as top level.
              rows.addWithCaption(caption, currentGroupName, -1, OlapEntityType.MEASURE_GROUP);
            }

            rows.addWithCaption(locale, nameContext, measure, currentGroupRowId);
          }
        }
      }

      // asDataTable
      DataTable dataTable = rows.asDataTable();
      return new GviDataTableResponse(queryContext, dsParameters, dataTable);
    } catch (OlapMissingSchemaException ex) {
      // Rethrown as the GVI schema-not-found error carrying the schema name.
      throw new GviSchemaNotFoundException(ex.getSchemaName());
    }
  }
}
