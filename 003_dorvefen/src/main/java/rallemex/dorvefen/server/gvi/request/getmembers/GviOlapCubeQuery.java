package rallemex.dorvefen.server.gvi.request.getmembers;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.server.gvi.request.common.GviSchemaOlapEngineQuery;

import org.jetbrains.annotations.Nullable;

/**
 * Abstract query implementation for GVI queries referencing specific olap cube.
 *
 */
public abstract class GviOlapCubeQuery
    extends GviSchemaOlapEngineQuery {

  @Nullable
  protected final String cubeName;

  /**
   * Constructor initializing query.
   *
   * @param dsParameters the gvi request data source parameters
   * @param uuid the client request uuid
   * @param schema the olap schema name
   * @param cubeName the olap cube
   */
  public GviOlapCubeQuery(DataSourceParameters dsParameters, String uuid, String schema, @Nullable String cubeName) {
    super(dsParameters, uuid, schema);
    this.cubeName = cubeName;
  }

  /**
   * The dimension permissions of the request's role for this cube. They provide the member filter
   * and the naming context used for output.
   */
  protected IOlapDimensionsPermission getPermissions(OlapEngineRequestContext olapEngineRequestContext, OlapSchema schema,
                                                     OlapCube loadedCube) {
    return olapEngineRequestContext.getSchemaPermissions(schema).getDimensionsPermissions(loadedCube);
  }
}
