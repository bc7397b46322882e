/*
 * Base for GVI queries that work on one named OLAP schema, giving read access to the schemas,
 * cubes and data sources that the caller may use. Each lookup takes the engine and the permissions
 * from the request context and passes them, with the stored schema name and a lock mode, to the
 * engine. getExistingLoadedSchema throws when the schema is missing or not allowed, while
 * getLoadedSchema returns null in that case. getLoadedCubes also reorders the cube list so that a
 * cube with perspectives but no parent perspective comes first.
 */
package rallemex.dorvefen.server.gvi.request.common;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.OlapMissingSchemaException;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaInfo;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.server.gvi.request.common.errors.GviSchemaNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public abstract class GviSchemaOlapEngineQuery extends GviOlapEngineQuery {

    /**
     * Schema name given at construction and used by every instance lookup below.
     */
    private final String schema;

    protected GviSchemaOlapEngineQuery(DataSourceParameters dsParameters, String uuid, String schema) {
        super(dsParameters, uuid);
        this.schema = schema;
    }

    @Override
    @Nullable
    public String getSchema() {
        return schema;
    }

    @Override
    public boolean isSchemaWrite() {
        // Queries of this kind only read the schema.
        return false;
    }

    /**
     * Gathers locale, naming context and both permission sets from the context so the engine
     * returns only the schema infos this user may see, named for that locale.
     */
    public List<OlapSchemaInfo> getAuthorizedSchemaInfos(OlapEngineRequestContext olapEngineRequestContext) {
        OlapEngineComponent olapEngine = olapEngineRequestContext.getOlapEngineComponent();

        OlapNameContext nameContext = olapEngineRequestContext.getNameContext();
        Locale locale = olapEngineRequestContext.getLocale();

        OlapRoleApplicationPermissions applicationPermissions = olapEngineRequestContext.getApplicationPermissions();
        IOlapSchemasPermission schemasPermissions = olapEngineRequestContext.getSchemasPermissions();

        return olapEngine.getAuthorizedSchemaInfos(locale, nameContext, olapEngineRequestContext, applicationPermissions, schemasPermissions);
    }

    /**
     * Use this when the query cannot proceed without the schema: a null from the engine, for a
     * missing or forbidden schema, becomes GviSchemaNotFoundException(schema).
     */
    public OlapSchema getExistingLoadedSchema(OlapEngineRequestContext olapEngineRequestContext, DorveFenSchemaAccessLockMode mode) throws GviSchemaNotFoundException {
        OlapEngineComponent olapEngine = olapEngineRequestContext.getOlapEngineComponent();
        OlapSchema loadedSchema = olapEngine.getAuthorizedSchema(olapEngineRequestContext, mode, schema);
        if (loadedSchema == null) {
            throw new GviSchemaNotFoundException(schema);
        }
        return loadedSchema;
    }

    @Nullable
    public OlapSchema getLoadedSchema(OlapEngineRequestContext olapEngineRequestContext, DorveFenSchemaAccessLockMode mode) {
        OlapEngineComponent olapEngine = olapEngineRequestContext.getOlapEngineComponent();
        return olapEngine.getAuthorizedSchema(olapEngineRequestContext, mode, schema);
    }

    @Nullable
    protected OlapCube getLoadedCube(
            OlapEngineRequestContext olapEngineRequestContext,
            DorveFenSchemaAccessLockMode mode,
            @Nullable String cubeName
    ) throws OlapMissingSchemaException {
        OlapEngineComponent olapEngine = olapEngineRequestContext.getOlapEngineComponent();
        // The cube name may be null; the engine decides what that means, and a null result is
        // passed on unchanged.
        return olapEngine.getAuthorizedCube(olapEngineRequestContext, mode, schema, cubeName);
    }

    @Nullable
    public List<OlapCube> getLoadedCubes(OlapEngineRequestContext olapEngineRequestContext, DorveFenSchemaAccessLockMode mode) throws OlapMissingSchemaException {
        return getLoadedCubes(olapEngineRequestContext, mode, schema);
    }

    @Nullable
    public static List<OlapCube> getLoadedCubes(OlapEngineRequestContext olapEngineRequestContext, DorveFenSchemaAccessLockMode mode, String schema) throws OlapMissingSchemaException {
        OlapEngineComponent olapEngine = olapEngineRequestContext.getOlapEngineComponent();
        List<OlapCube> cubes = olapEngine.getAuthorizedCubes(olapEngineRequestContext, mode, schema);

        // Move the first cube having perspectives but no parent perspective to the front of the list.
        if (cubes != null && cubes.size() >= 2) {
            OlapCube firstCube = null;
            for (OlapCube cube : cubes) {
                if (cube.hasPerspective() && cube.getPerspective() == null) {
                    firstCube = cube;
                    break;
                }
            }
            if (firstCube == null) {
                return cubes;
            }
            List<OlapCube> cubesFixed = new ArrayList<>();
            cubesFixed.add(firstCube);
            for (OlapCube cube : cubes) {
                // Compared by identity, so only the chosen instance is skipped and every other
                // cube is copied once.
                if (cube != firstCube) {
                    cubesFixed.add(cube);
                }
            }
            return cubesFixed;
        }
        return cubes;
    }

    @Nullable
    public List<OlapBuilderBaseDataSource<?>> getLoadedDataSources(OlapEngineRequestContext olapEngineRequestContext, DorveFenSchemaAccessLockMode mode) throws OlapMissingSchemaException {
        OlapRoleApplicationPermissions perms = olapEngineRequestContext.getApplicationPermissions();
        if (!perms.isReportDashboardDataSourcesWriterEnabled()) {
            return null;
        }
        OlapEngineComponent olapEngine = olapEngineRequestContext.getOlapEngineComponent();
        return olapEngine.getAuthorizedDataSources(olapEngineRequestContext, mode, schema);
    }
}
