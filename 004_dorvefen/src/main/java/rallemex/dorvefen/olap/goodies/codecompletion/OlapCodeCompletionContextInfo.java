package rallemex.dorvefen.olap.goodies.codecompletion;

import rallemex.dorvefen.authorization.permissions.role.OlapRolePermissions;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;

import java.util.List;

/**
 * Where the completion is asked from (no schema, a schema, a cube, the cell properties): what
 * names can be suggested there.
 */
public abstract class OlapCodeCompletionContextInfo {

    protected final OlapEngineRequestContext requestContext;
    /**
     * When false, an empty token with no path gets no suggestions.
     */
    private final boolean emptyToken;

    protected OlapCodeCompletionContextInfo(OlapEngineRequestContext requestContext, boolean emptyToken) {
        this.requestContext = requestContext;
        this.emptyToken = emptyToken;
    }

    /**
     * Whether suggestions are given for an empty token too.
     */
    public boolean isEmptyToken() {
        return emptyToken;
    }

    /**
     * Adds the names (MDX escaped when needed) following the given path of names ([A].[B]...);
     * the path is empty at the start of a name.
     */
    protected abstract void addCandidates(OlapRolePermissions permissions, OlapNameContext nameContext, List<String> path,
                                          List<OlapCodeCompletionSuggestion> candidates);
}
