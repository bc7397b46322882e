package rallemex.dorvefen.olap.eval.catmember;

import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.eval.script.OlapScriptInformation;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;

import org.jetbrains.annotations.Nullable;

/**
 * The category member hierarchies created in a schema (CREATE CATEGORY MEMBER). Every change of
 * the schema data deletes the computed category members, which are computed again on demand.
 */
public class OlapSchemaCategoryMemberManager extends OlapBaseCategoryMemberManager {
    /**
     * The one schema whose information this manager handles.
     */
    private final OlapSchema schema;

    public OlapSchemaCategoryMemberManager(OlapSchema schema) {
        this.schema = schema;
    }

    @Override
    public OlapHierarchyScope getScope() {
        return OlapHierarchyScope.SCHEMA;
    }

    @Override
    protected SchemaInformation createSchemaInformation(OlapSchema schema) {
        // Nothing is overridden; the schema scope adds no behaviour of its own.
        return new SchemaInformation(schema) {
        };
    }

    @Nullable
    private SchemaInformation info() {
        // Null when no information is kept for the schema. Every handler below then does nothing.
        return getSchemaInfo(schema);
    }

    public void onSchemaUnloaded() {
        // Unlike the other handlers, this one removes the entry first. Later events for this
        // schema then find no information, and the removed one gets its session-end cleanup.
        SchemaInformation info = schemaInfos.remove(schema);
        if (info != null) {
            info.onSessionDestroyed();
        }
    }

    public void onSchemaMerged() {
        SchemaInformation info = info();
        if (info != null) {
            info.onSchemaMerged();
        }
    }

    public void onSchemaMergedOnError() {
        SchemaInformation info = info();
        if (info != null) {
            info.onSchemaMergedOnError();
        }
    }

    public void onSchemaPartitionsUnloaded(OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
        SchemaInformation info = info();
        if (info != null) {
            info.onSchemaPartitionsUnloaded(unloadPartitionsInfo);
        }
    }

    public void onSchemaPartitionsLoaded(OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
        SchemaInformation info = info();
        if (info != null) {
            info.onSchemaPartitionsLoaded(loadPartitionsInfo);
        }
    }

    public void onSchemaPartitionsLoadError() {
        SchemaInformation info = info();
        if (info != null) {
            info.onSchemaPartitionsLoadError();
        }
    }

    public void onSchemaIncrLoaded(OlapSchemaIncrLoadInfo incrLoadInfo) {
        SchemaInformation info = info();
        if (info != null) {
            info.onSchemaIncrLoaded(incrLoadInfo);
        }
    }

    public void onScriptStatementApplied(OlapScriptInformation information) {
        SchemaInformation info = info();
        if (info != null) {
            info.onScriptStatementApplied(information);
        }
    }

    public void onWriteBackCommitted() {
        SchemaInformation info = info();
        if (info != null) {
            info.onWriteBackCommitted();
        }
    }

    public void onSecurityPermissionsRemoved() {
        SchemaInformation info = info();
        if (info != null) {
            info.onSecurityPermissionsRemoved();
        }
    }

    public void onSecurityPermissionsSwitched(@Nullable IOlapSchemaPermission permissions) {
        SchemaInformation info = info();
        if (info != null) {
            info.onSecurityPermissionsSwitched(permissions);
        }
    }
}
