/*
 * Immutable snapshot built by S_MdxStatementRequestContextRef.createObjectInitData: the ref
 * itself, the requesting client's UUID, the schema ref, the current role name, the role's default
 * members as S_DefaultsDef, and whether drillthrough is active.
 */
package rallemex.dorvefen.cluster.shared.context;

import rallemex.dorvefen.cluster.shared.schema.S_DefaultsDef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaRef;

import org.jetbrains.annotations.Nullable;

public class S_MdxStatementRequestContextInitData {

    private final S_MdxStatementRequestContextRef   ref;

    /**
     * Taken from the request's client UUID, not from this ref's uid.
     */
    private final String                            clientUUID;
    private final S_SchemaRef                       schemaRef;

    private final String                            role;
    /**
     * Holds whatever S_DefaultsDef.create returned for the role's default members.
     */
    @Nullable
    private final S_DefaultsDef                     defaults;

    private final boolean                           drillthroughActive;

    public S_MdxStatementRequestContextInitData( S_MdxStatementRequestContextRef ref, String clientUUID, S_SchemaRef schemaRef,
                                                 String role, @Nullable S_DefaultsDef defaults, boolean drillthroughActive )
    {
        this.ref = ref;
        this.clientUUID = clientUUID;
        this.schemaRef = schemaRef;
        this.role = role;
        this.defaults = defaults;
        this.drillthroughActive = drillthroughActive;
    }

    public S_MdxStatementRequestContextRef getRef() {
        return ref;
    }

    public String getClientUUID() {
        return clientUUID;
    }

    public S_SchemaRef getSchemaRef() {
        return schemaRef;
    }

    public String getRole() {
        return role;
    }

    @Nullable
    public S_DefaultsDef getDefaults() {
        return defaults;
    }

    public boolean isDrillthroughActive() {
        return drillthroughActive;
    }
}
