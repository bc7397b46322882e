package rallemex.dorvefen.cluster.node.context;

import rallemex.dorvefen.cluster.node.facts.N_FactBitmapContainer;
import rallemex.dorvefen.cluster.node.facts.N_FactPage;
import rallemex.dorvefen.cluster.node.facts.N_MdxRequestBitmapCache;
import rallemex.dorvefen.cluster.node.perms.N_SecurityPermissionsManager;
import rallemex.dorvefen.cluster.node.schema.N_Category;
import rallemex.dorvefen.cluster.node.schema.N_Schema;
import rallemex.dorvefen.cluster.shared.context.S_MdxRequestContextInitData;
import rallemex.dorvefen.cluster.shared.context.S_MdxRequestContextRef;
import rallemex.dorvefen.cluster.shared.context.S_SetEvaluatorContextInitData;
import rallemex.dorvefen.cluster.shared.context.S_SetEvaluatorContextRef;
import rallemex.dorvefen.cluster.shared.perms.S_FactPermsDef;
import rallemex.dorvefen.cluster.shared.schema.S_CubeRef;
import rallemex.dorvefen.cluster.shared.schema.S_DefaultsDef;
import rallemex.dorvefen.cluster.shared.schema.S_FactSubCube;
import rallemex.dorvefen.cluster.shared.schema.S_MemberDef;
import rallemex.dorvefen.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.dorvefen.cluster.shared.schema.S_RequestSubCubeRef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaRef;
import rallemex.dorvefen.cluster.shared.schema.S_TupleDimensionality;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * Node-side state of one evaluation of a statement (one cube): slicer and sub-select, the filter
 * bitmaps per fact page and the set evaluator contexts.
 */
public class N_MdxRequestContext implements N_CancellingContext {

    private final N_MdxStatementRequestContext owner;
    private final S_MdxRequestContextRef ref;
    private final boolean dynamic;
    private final S_CubeRef cubeRef;
    @Nullable
    private final S_FactSubCube slicer;
    @Nullable
    private final S_FactSubCube subSelect;
    /**
     * computeIfAbsent on a concurrent map creates at most one cache per fact page, even when
     * several threads ask at the same time.
     */
    private final Map<N_FactPage, N_MdxRequestBitmapCache> bitmapCaches = new ConcurrentHashMap<>();
    private final Map<S_SetEvaluatorContextRef, N_SetEvaluatorContext> setEvaluators = new ConcurrentHashMap<>();

    public N_MdxRequestContext(N_MdxStatementRequestContext owner, S_MdxRequestContextInitData data) {
        this.owner = owner;
        this.ref = data.getRef();
        // The ref points back to this context as soon as it is built.
        this.ref.setReferenced(this);
        this.dynamic = data.isDynamic();
        this.cubeRef = data.getCubeRef();
        this.slicer = data.getSlicer() != null ? data.getSlicer().asNonEmpty() : null;
        this.subSelect = data.getSubSelect() != null ? data.getSubSelect().asNonEmpty() : null;
    }

    public S_MdxRequestContextRef getRef() {
        return ref;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public S_CubeRef getCubeRef() {
        return cubeRef;
    }

    @Override
    public boolean isCancelling() {
        // Cancelling follows the statement context that owns this evaluation.
        return owner.isCancelling();
    }

    public boolean isDrillthroughActive() {
        return owner.isDrillthroughActive();
    }

    public N_Schema getSchemaContext() {
        return owner.getSchemaContext();
    }

    public N_MdxStatementRequestContext getStatementContext() {
        return owner;
    }

    @Nullable
    public S_FactSubCube getSlicer() {
        return slicer;
    }

    @Nullable
    public S_FactSubCube getSubSelect() {
        return subSelect;
    }

    public boolean hasDefaults() {
        S_DefaultsDef defaults = owner.getDefaults();
        // Absent defaults and empty defaults both mean there is nothing to add.
        return defaults != null && !defaults.isEmpty();
    }

    /**
     * Gives the default members of the role on the hierarchies not in the dimensionality.
     */
    public void addDefaults(S_TupleDimensionality except, Consumer<S_MemberDef> action) {
        S_DefaultsDef defaults = owner.getDefaults();
        if (defaults != null) {
            // Gives nothing when the statement has no defaults.
            defaults.forEach(except, action);
        }
    }

    public N_MdxRequestBitmapCache getOrCreateBitmapCache(N_FactPage factPage) {
        // Created on first use and kept for the life of this context.
        return bitmapCaches.computeIfAbsent(factPage, page -> new N_MdxRequestBitmapCache(this, page));
    }

    /**
     * The rows of the container the role may see, null when it may see them all.
     */
    @Nullable
    public OlapBitmap getPermissionsBitmap(N_FactBitmapContainer bitmapContainer) {
        N_SecurityPermissionsManager permissions = owner.getAppContext().getSecurityPermissionsManager();
        String role = owner.getRole();
        S_SchemaRef schemaRef = getSchemaContext().getSchemaRef();
        S_FactPermsDef permsDef = permissions.getSchemaSecurityPermissions(role, schemaRef);
        if (permsDef == null) {
            // Only the roles with schema permissions (switched by the master before their first
            // request) register a definition; full-control roles have none.
            return null;
        }
        return permissions.getOrCreateSchemaSecurityPermissions(role, schemaRef, permsDef, bitmapContainer);
    }

    /**
     * The rows of a category member, looked up in the schema, session or statement categories
     * according to its scope; null when the container does not index the category's dimension.
     */
    @Nullable
    public OlapBitmap getOrCreateCategoryBitmap(N_FactBitmapContainer bitmapContainer, OlapHierarchyScope scope,
                                                int hierarchyIndex, int memberIndex, long cacheId) {
        // The scope decides where the category was registered: for the whole schema, for the
        // session, or for this statement.
        N_Schema schema = getSchemaContext();
        N_Category category;
        switch (scope) {
            case SCHEMA:
                category = schema.lookupCategory(hierarchyIndex, memberIndex, cacheId);
                break;
            case SESSION:
                category = owner.getSessionContext().lookupCategory(schema, hierarchyIndex, memberIndex, cacheId);
                break;
            case REQUEST:
                category = owner.lookupCategory(schema, hierarchyIndex, memberIndex, cacheId);
                break;
            default:
                // Reached only by a scope with no case here.
                throw new RuntimeException("internal error: unexpected category scope [" + scope + "]");
        }
        if (category == null) {
            // A category the master refers to must already exist at that scope with the same cache
            // id. Its absence is an internal error, not an empty filter.
            throw new RuntimeException("internal error: missing category [" + scope + "] [" + hierarchyIndex + ":" + memberIndex + "] [cache-id:" + cacheId + "]");
        }
        return category.getOrCreateCategoryBitmap(this, bitmapContainer);
    }

    public List<S_RequestSubCubeDef> resolveRequestSubCubes(@Nullable List<S_RequestSubCubeRef> subCubeRefs) {
        // Null and empty input both give an immutable empty list, so callers must not add to the
        // result.
        if (subCubeRefs == null || subCubeRefs.isEmpty()) {
            return Collections.emptyList();
        }
        List<S_RequestSubCubeDef> subCubes = new ArrayList<>(subCubeRefs.size());
        for (S_RequestSubCubeRef subCubeRef : subCubeRefs) {
            subCubes.add(owner.resolveRequestSubCube(subCubeRef));
        }
        return subCubes;
    }

    public void createSetEvaluatorContext(S_SetEvaluatorContextInitData data) {
        // A second context with the same ref replaces the first.
        setEvaluators.put(data.getRef(), new N_SetEvaluatorContext(this, data));
    }

    public N_SetEvaluatorContext getSetEvaluatorContext(S_SetEvaluatorContextRef contextRef) {
        N_SetEvaluatorContext context = setEvaluators.get(contextRef);
        // Fails instead of returning null when the context was never created or was already
        // deleted.
        if (context == null) {
            throw new RuntimeException("internal error: missing set evaluator context [" + contextRef + "]");
        }
        return context;
    }

    public void deleteSetEvaluatorContext(S_SetEvaluatorContextRef contextRef) {
        // The back-reference is cleared only when something was removed, so a second delete does
        // nothing.
        if (setEvaluators.remove(contextRef) != null) {
            contextRef.setReferenced(null);
        }
    }
}
