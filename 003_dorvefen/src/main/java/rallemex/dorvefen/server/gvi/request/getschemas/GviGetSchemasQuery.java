/*
 * Answers a request for the OLAP schema names that the caller may see, and returns them as a data
 * table of schema entities. doExecute takes four things from the request's engine context: the
 * engine component, the application permissions, the schema permissions and a runtime context. It
 * asks the engine for the authorized schema names and adds one row per name, using the name as its
 * own caption. It then sorts the rows by name and wraps the converted table in a data-table
 * response. The missing-schema, type-mismatch and GVI exceptions that doExecute declares propagate
 * to the caller.
 */
package rallemex.dorvefen.server.gvi.request.getschemas;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.DataTable;

import rallemex.common.olap.OlapEntityType;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.OlapMissingSchemaException;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviMdxEntitiesDataTable;
import rallemex.dorvefen.server.gvi.request.common.GviOlapEngineQuery;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.errors.GviException;

public class GviGetSchemasQuery extends GviOlapEngineQuery {

    public GviGetSchemasQuery(final DataSourceParameters dsParameters, final String uuid) {
        super(dsParameters, uuid);
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Get Schemas";
    }

    @Override
    protected GviResponse doExecute(final GviQueryContext queryContext) throws OlapMissingSchemaException, TypeMismatchException, GviException {
        final OlapEngineRequestContext olapEngineRequestContext = queryContext.getOlapEngineRequestContext();
        final OlapEngineComponent olapEngine = olapEngineRequestContext.getOlapEngineComponent();

        final GviMdxEntitiesDataTable rows = new GviMdxEntitiesDataTable();

        final OlapRoleApplicationPermissions applicationPermissions = olapEngineRequestContext.getApplicationPermissions();
        final IOlapSchemasPermission schemasPermissions = olapEngineRequestContext.getSchemasPermissions();
        final OlapRuntimeContext rContext = olapEngineRequestContext.asRuntimeContext();

        // Filtering by permission happens inside getAllAuthorizedSchemaNames, which gets both
        // permission objects. If it yields no names, the loop adds nothing, and the empty row set
        // is still ordered, converted and returned.
        for (final String name : olapEngine.getAllAuthorizedSchemaNames(rContext, applicationPermissions, schemasPermissions)) {
            rows.addWithCaption(name, name, OlapEntityType.SCHEMA);
        }

        // Sorting runs only after every row is added, so the order of the rows comes from
        // orderByName and not from the order in which the engine listed the names.
        rows.orderByName();

        final DataTable dataTable = rows.asDataTable();
        return new GviDataTableResponse(queryContext, dsParameters, dataTable);
    }

}
