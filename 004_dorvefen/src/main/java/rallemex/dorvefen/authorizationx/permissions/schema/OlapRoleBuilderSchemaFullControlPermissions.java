package rallemex.dorvefen.authorizationx.permissions.schema;

import rallemex.dorvefen.olap.schema.OlapSchema;

/**
 * The full control the schema builder runs with.
 */
public class OlapRoleBuilderSchemaFullControlPermissions extends OlapRoleSchemaFullControlPermissions {

    /**
     * This adds nothing to the full control permissions; only its type tells it apart.
     */
    public OlapRoleBuilderSchemaFullControlPermissions(OlapSchema schema) {
        super(schema);
    }
}
