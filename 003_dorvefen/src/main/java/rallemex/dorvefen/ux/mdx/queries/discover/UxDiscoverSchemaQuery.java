package rallemex.dorvefen.ux.mdx.queries.discover;

import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.mdx.UxMdxConsoleQuery;
import rallemex.dorvefen.ux.mdx.queries.discover.result.UxDiscoverSchema;
import rallemex.dorvefen.ux.mdx.queries.discover.result.UxDiscoverSchemaCube;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the cubes of a schema visible to the user, with their caption in his locale.
 */
public class UxDiscoverSchemaQuery extends UxMdxConsoleQuery {

    private final String schemaName;

    protected UxDiscoverSchemaQuery(UxQueryMeta meta, OlapRequestId requestId, String schemaName) {
        super(meta, requestId);
        this.schemaName = schemaName;
    }

    /**
     * Overridden together with getSchemaAccessLockMode; both describe the schema this query reads.
     */
    @Override
    public String getSchemaName() {
        return schemaName;
    }

    @Override
    public DorveFenSchemaAccessLockMode getSchemaAccessLockMode() {
        // Must match the READ mode used in executeQuery; keep them in step.
        return DorveFenSchemaAccessLockMode.READ;
    }

    @Override
    protected UxReply executeQuery(UxQueryContext queryContext) {
        OlapEngineRequestContext engineRequestContext = queryContext.getOlapEngineRequestContext();
        OlapEngineComponent engine = engineRequestContext.getOlapEngineComponent();
        // A null schema is answered with null cubes as a success, not as an error.
        OlapSchema schema = engine.getAuthorizedSchema(engineRequestContext, DorveFenSchemaAccessLockMode.READ, schemaName);
        if (schema == null) {
            return UxReply.actionSuccess(new UxDiscoverSchema(schemaName, null));
        }
        OlapNameContext nameContext = engineRequestContext.getNameContext();
        Locale locale = engineRequestContext.getLocale();
        List<UxDiscoverSchemaCube> cubes = new ArrayList<>();
        // Only the cubes allowed by this request's schema permissions are listed.
        for (OlapCube cube : schema.getCubes(engineRequestContext.getSchemaPermissions(schema))) {
            // The name comes from the name context, the caption in the request locale.
            cubes.add(new UxDiscoverSchemaCube(cube.getName(nameContext), cube.getCaption(locale, nameContext)));
        }
        return UxReply.actionSuccess(new UxDiscoverSchema(schemaName, cubes));
    }
}
