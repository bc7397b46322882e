/*
 * Builds statement-level init data from a live OlapMdxStatementExecutionContext. The schema ref
 * comes from the schema's cluster definition, and the client UUID and role name come from the
 * request context and its current permissions. The default members come from the statement's
 * permissions, converted by S_DefaultsDef.create, and the drillthrough flag comes from the
 * statement.
 */
package rallemex.dorvefen.cluster.shared.context;

import rallemex.dorvefen.authorization.permissions.role.OlapRolePermissions;
import rallemex.dorvefen.authorizationx.permissions.schema.OlapRoleDefaultMembers;
import rallemex.dorvefen.cluster.shared.common.S_ContextRef;
import rallemex.dorvefen.cluster.shared.schema.S_DefaultsDef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaDef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaRef;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.concurrent.atomic.AtomicLong;

public class S_MdxStatementRequestContextRef extends S_ContextRef {
    private static final AtomicLong NEXT_UID = new AtomicLong( 0 );

    // May be modified after creation, do not use except during context init data creation
    private final OlapMdxStatementExecutionContext  m_mdxStatementContext;

    public S_MdxStatementRequestContextRef( OlapMdxStatementExecutionContext context ) {
        super( context.__debug(), NEXT_UID.getAndIncrement() );
        m_mdxStatementContext = context;
    }

    /**
     * Reads the context at call time, so a later call can capture a different role, defaults or
     * drillthrough state than existed at construction.
     */
    public S_MdxStatementRequestContextInitData createObjectInitData() {
        final OlapSchema schema = m_mdxStatementContext.getSchema();
        final S_SchemaDef schemaDef = schema.getClusterSchemaDef();
        final S_SchemaRef schemaRef = schemaDef.getRef();

        final OlapEngineRequestContext reqContext = m_mdxStatementContext.getRequestContext();

        final OlapRolePermissions perms = reqContext.getCurrentPermissions();
        final String requestUUID = reqContext.getRequestClientUUID();
        final String role = perms.getRoleName();

        // Passes null to getDefaultsFromPermissions; what null selects is decided by that method.
        final OlapRoleDefaultMembers defaults = m_mdxStatementContext.getDefaultsFromPermissions( null );
        final S_DefaultsDef defaultsDef = S_DefaultsDef.create( defaults );

        final boolean drillthrough = m_mdxStatementContext.isDrillthroughActive();

        return new S_MdxStatementRequestContextInitData( this, requestUUID, schemaRef, role, defaultsDef, drillthrough );
    }

}
