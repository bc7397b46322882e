package rallemex.dorvefen.cluster.node.context;

import rallemex.dorvefen.cluster.node.schema.N_Category;
import rallemex.dorvefen.cluster.node.schema.N_CategoryManager;
import rallemex.dorvefen.cluster.node.schema.N_Schema;
import rallemex.dorvefen.cluster.shared.context.S_FastCrossjoinContextInitData;
import rallemex.dorvefen.cluster.shared.context.S_FastCrossjoinContextRef;
import rallemex.dorvefen.cluster.shared.context.S_MdxRequestContextInitData;
import rallemex.dorvefen.cluster.shared.context.S_MdxRequestContextRef;
import rallemex.dorvefen.cluster.shared.context.S_MdxStatementRequestContextInitData;
import rallemex.dorvefen.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.dorvefen.cluster.shared.schema.S_CategoryDef;
import rallemex.dorvefen.cluster.shared.schema.S_DefaultsDef;
import rallemex.dorvefen.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.dorvefen.cluster.shared.schema.S_RequestSubCubeRef;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchyScope;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * Node-side state of one MDX statement: its schema, the role and its defaults, the request
 * categories and sub-cubes, and the request and fast crossjoin contexts of its evaluation.
 */
public class N_MdxStatementRequestContext extends N_AbstractContext {

    /**
     * Owned by this session; the statement reaches the application context through it at
     * construction.
     */
    private final N_MdxSessionContext sessionContext;
    private final N_Schema schema;
    private final S_MdxStatementRequestContextRef ref;
    private final String role;
    @Nullable
    private final S_DefaultsDef defaults;
    private final boolean drillthroughActive;

    /**
     * Concurrent maps: contexts and sub-cubes may be registered and looked up from different
     * threads. Registering the same ref again replaces the earlier entry.
     */
    private final Map<S_MdxRequestContextRef, N_MdxRequestContext> requests = new ConcurrentHashMap<>();
    private final Map<S_FastCrossjoinContextRef, N_FastCrossjoinContext> fastCrossjoins = new ConcurrentHashMap<>();
    private final Map<S_RequestSubCubeRef, S_RequestSubCubeDef> subCubes = new ConcurrentHashMap<>();
    /**
     * Every category created for this statement is kept with request scope.
     */
    private final N_CategoryManager categoryManager = new N_CategoryManager(OlapHierarchyScope.REQUEST) {
    };

    @Nullable
    private volatile N_MdxRequestContext lastRequestContext;

    public N_MdxStatementRequestContext(N_MdxSessionContext sessionContext, N_Schema schema, S_MdxStatementRequestContextInitData data) {
        super(sessionContext.getAppContext(), data.getClientUUID());
        this.sessionContext = sessionContext;
        this.schema = schema;
        this.ref = data.getRef();
        // Links the ref back to this context, so holders of the ref can reach it without a map
        // lookup.
        this.ref.setReferenced(this);
        this.role = data.getRole();
        this.defaults = data.getDefaults();
        this.drillthroughActive = data.isDrillthroughActive();
    }

    public S_MdxStatementRequestContextRef getRef() {
        return ref;
    }

    public N_MdxSessionContext getSessionContext() {
        return sessionContext;
    }

    public N_Schema getSchemaContext() {
        return schema;
    }

    public N_ApplicationContext getAppContext() {
        return appContext;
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

    /**
     * Registers the context and makes it the current one. A later create replaces it as current,
     * but earlier contexts stay reachable by ref.
     */
    public void createMdxRequestContext(S_MdxRequestContextInitData data) {
        N_MdxRequestContext context = new N_MdxRequestContext(this, data);
        requests.put(data.getRef(), context);
        lastRequestContext = context;
    }

    /**
     * The ref's own referent takes precedence over the map and is cast unchecked. With neither, a
     * RuntimeException is thrown; null is never returned.
     */
    public N_MdxRequestContext getMdxRequestContext(S_MdxRequestContextRef contextRef) {
        Object referenced = contextRef.getReferenced();
        if (referenced != null) {
            return (N_MdxRequestContext) referenced;
        }
        N_MdxRequestContext context = requests.get(contextRef);
        if (context == null) {
            throw new RuntimeException("internal error: missing MDX request context [" + contextRef + "]");
        }
        return context;
    }

    /**
     * The request context created last for this statement (the one being evaluated).
     */
    public N_MdxRequestContext getMdxRequestContext() {
        N_MdxRequestContext context = lastRequestContext;
        if (context == null) {
            throw new RuntimeException("internal error: missing MDX request context for statement [" + ref + "]");
        }
        return context;
    }

    /**
     * A second context with the same ref replaces the first.
     */
    public void createFastCrossjoinContext(S_FastCrossjoinContextInitData data) {
        fastCrossjoins.put(data.getRef(), new N_FastCrossjoinContext(this, data));
    }

    public N_FastCrossjoinContext getFastCrossjoinContext(S_FastCrossjoinContextRef contextRef) {
        Object referenced = contextRef.getReferenced();
        if (referenced != null) {
            return (N_FastCrossjoinContext) referenced;
        }
        N_FastCrossjoinContext context = fastCrossjoins.get(contextRef);
        if (context == null) {
            throw new RuntimeException("internal error: missing fast crossjoin context [" + contextRef + "]");
        }
        return context;
    }

    public void createCategory(N_Schema schema, S_CategoryDef category, List<S_CategoryDef> children) {
        categoryManager.addCategory(schema, category, children);
    }

    /**
     * May return null; callers must check.
     */
    @Nullable
    public N_Category lookupCategory(N_Schema schema, int hierarchyIndex, int memberIndex, long cacheId) {
        return categoryManager.getCategory(schema, hierarchyIndex, memberIndex, cacheId);
    }

    /**
     * Keyed by the definition's own ref, so resolving that ref returns this same definition.
     */
    public void createRequestSubCube(S_RequestSubCubeDef subCube) {
        subCubes.put(subCube.getRef(), subCube);
    }

    /**
     * Same lookup rule as the contexts: the referent first, then the map, else RuntimeException.
     */
    public S_RequestSubCubeDef resolveRequestSubCube(S_RequestSubCubeRef subCubeRef) {
        Object referenced = subCubeRef.getReferenced();
        if (referenced != null) {
            return (S_RequestSubCubeDef) referenced;
        }
        S_RequestSubCubeDef subCube = subCubes.get(subCubeRef);
        if (subCube == null) {
            throw new RuntimeException("internal error: missing request sub-cube [" + subCubeRef + "]");
        }
        return subCube;
    }
}
