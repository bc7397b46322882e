package rallemex.dorvefen.olap.goodies.codecompletion;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.dorvefen.authorization.permissions.role.OlapRolePermissions;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.List;

/**
 * In a schema: its cubes and functions.
 */
public class OlapCodeCompletionSchemaContextInfo extends OlapCodeCompletionContextInfo {

    protected final OlapSchema schema;

    public OlapCodeCompletionSchemaContextInfo(OlapEngineRequestContext requestContext, OlapSchema schema) {
        this(requestContext, schema, false);
    }

    public OlapCodeCompletionSchemaContextInfo(OlapEngineRequestContext requestContext, OlapSchema schema, boolean emptyToken) {
        super(requestContext, emptyToken);
        this.schema = schema;
    }

    protected IOlapSchemaPermission getSchemaPermissions(OlapRolePermissions permissions) {
        return permissions.getSchemasPermissions().getSchemaPermissions(requestContext, schema, true);
    }

    @Override
    protected void addCandidates(OlapRolePermissions permissions, OlapNameContext nameContext, List<String> path,
                                 List<OlapCodeCompletionSuggestion> candidates) {
        if (path.isEmpty()) {
            for (OlapCube cube : schema.getCubes(getSchemaPermissions(permissions))) {
                String name = cube.getName(nameContext);
                candidates.add(new OlapCodeCompletionSuggestion("[" + CdMdxUtils.escape(name) + "]", name));
            }
            for (String name : schema.getFunctionRepository().getAllFunctionNames()) {
                candidates.add(new OlapCodeCompletionSuggestion(name));
            }
        }
    }
}
