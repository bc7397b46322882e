package rallemex.dorvefen.olap.eval.set;

import rallemex.dorvefen.exception.OlapErrorLocation;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.schema.OlapSchema;

import org.jetbrains.annotations.Nullable;

/**
 * The static sets of a schema (CREATE SET), evaluated once per permissions.
 */
public class OlapSchemaSetManager extends OlapSetManager {
    public OlapSchemaSetManager(OlapSchema schema) {
        super(schema);
    }

    @Override
    protected String kind() {
        return "schema";
    }

    /**
     * The set is dropped from the schema: its evaluations are deleted.
     */
    public void removeSetDeclaration(@Nullable OlapErrorLocation errorLocation, IOlapSchemaPermission schemaPermissions, OlapSetDeclaration declaration) {
        // The location and permissions are not used: every evaluation of the declaration is
        // deleted, whatever the permissions.
        deleteSetDeclaration(declaration);
    }
}
