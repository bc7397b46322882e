package rallemex.dorvefen.cluster.node.context;

import rallemex.dorvefen.cluster.node.schema.N_Category;
import rallemex.dorvefen.cluster.node.schema.N_CategoryManager;
import rallemex.dorvefen.cluster.node.schema.N_Schema;
import rallemex.dorvefen.cluster.shared.context.S_FastCrossjoinContextInitData;
import rallemex.dorvefen.cluster.shared.context.S_FastCrossjoinContextRef;
import rallemex.dorvefen.cluster.shared.context.S_MdxRequestContextInitData;
import rallemex.dorvefen.cluster.shared.context.S_MdxRequestContextRef;
import rallemex.dorvefen.cluster.shared.context.S_MdxSessionContextInitData;
import rallemex.dorvefen.cluster.shared.context.S_MdxSessionContextRef;
import rallemex.dorvefen.cluster.shared.context.S_MdxStatementRequestContextInitData;
import rallemex.dorvefen.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.dorvefen.cluster.shared.context.S_SetEvaluatorContextInitData;
import rallemex.dorvefen.cluster.shared.context.S_SetEvaluatorContextRef;
import rallemex.dorvefen.cluster.shared.schema.S_CategoryDef;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchyScope;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * Node-side state of an MDX session: its statement contexts and its session categories.
 */
public class N_MdxSessionContext {

    private final N_ApplicationContext appContext;
    private final S_MdxSessionContextRef ref;
    private final Map<S_MdxStatementRequestContextRef, N_MdxStatementRequestContext> statements = new ConcurrentHashMap<>();
    /**
     * Session-scoped categories, shared by every statement of this session.
     */
    private final N_CategoryManager categoryManager = new N_CategoryManager(OlapHierarchyScope.SESSION) {
    };

    public N_MdxSessionContext(N_ApplicationContext appContext, S_MdxSessionContextInitData data) {
        this.appContext = appContext;
        this.ref = data.getRef();
        // The back-reference is set at once, so lookups through the ref can skip the map.
        this.ref.setReferenced(this);
    }

    public S_MdxSessionContextRef getRef() {
        return ref;
    }

    public N_ApplicationContext getAppContext() {
        return appContext;
    }

    public void createMdxStatementRequestContext(N_Schema schema, S_MdxStatementRequestContextInitData data) {
        N_MdxStatementRequestContext context = new N_MdxStatementRequestContext(this, schema, data);
        // On a duplicate ref, putIfAbsent keeps the first context and the call fails.
        N_MdxStatementRequestContext prev = statements.putIfAbsent(data.getRef(), context);
        if (prev != null) {
            throw new RuntimeException("internal error: existing MDX statement context [" + data.getRef() + "]");
        }
    }

    public void deleteMdxStatementRequestContext(S_MdxStatementRequestContextRef contextRef) {
        // The back-reference is cleared only when the context was present, so a second delete
        // changes nothing.
        N_MdxStatementRequestContext context = statements.remove(contextRef);
        if (context != null) {
            contextRef.setReferenced(null);
        }
    }

    public N_MdxStatementRequestContext getMdxStatementRequestContext(S_MdxStatementRequestContextRef contextRef) {
        // Fast path: a registered ref carries its context. Otherwise the map is searched by ref as
        // a key.
        Object referenced = contextRef.getReferenced();
        if (referenced != null) {
            return (N_MdxStatementRequestContext) referenced;
        }
        N_MdxStatementRequestContext context = statements.get(contextRef);
        if (context == null) {
            // Fails rather than returning null when the statement context was never created or was
            // already deleted.
            throw new RuntimeException("internal error: missing MDX statement context [" + contextRef + "]");
        }
        return context;
    }

    public void createMdxRequestContext(S_MdxRequestContextInitData data) {
        // Request, crossjoin and set evaluator contexts live under their statement context, so the
        // statement ref must resolve first.
        getMdxStatementRequestContext(data.getMdxStatementContextRef()).createMdxRequestContext(data);
    }

    public N_MdxRequestContext getMdxRequestContext(S_MdxStatementRequestContextRef statementContextRef, S_MdxRequestContextRef contextRef) {
        return getMdxStatementRequestContext(statementContextRef).getMdxRequestContext(contextRef);
    }

    public void createFastCrossjoinContext(S_FastCrossjoinContextInitData data) {
        getMdxStatementRequestContext(data.getMdxStatementContextRef()).createFastCrossjoinContext(data);
    }

    public N_FastCrossjoinContext getFastCrossjoinContext(S_MdxStatementRequestContextRef statementContextRef, S_FastCrossjoinContextRef contextRef) {
        return getMdxStatementRequestContext(statementContextRef).getFastCrossjoinContext(contextRef);
    }

    public void createSetEvaluatorContext(S_SetEvaluatorContextInitData data) {
        getMdxRequestContext(data.getMdxStatementContextRef(), data.getMdxRequestContextRef()).createSetEvaluatorContext(data);
    }

    public void deleteSetEvaluatorContext(S_MdxStatementRequestContextRef statementContextRef, S_MdxRequestContextRef mdxRequestContextRef,
                                          S_SetEvaluatorContextRef contextRef) {
        getMdxRequestContext(statementContextRef, mdxRequestContextRef).deleteSetEvaluatorContext(contextRef);
    }

    public void createCategory(N_Schema schema, S_CategoryDef category, List<S_CategoryDef> children) {
        categoryManager.addCategory(schema, category, children);
    }

    @Nullable
    public N_Category lookupCategory(N_Schema schema, int hierarchyIndex, int memberIndex, long cacheId) {
        return categoryManager.getCategory(schema, hierarchyIndex, memberIndex, cacheId);
    }
}
