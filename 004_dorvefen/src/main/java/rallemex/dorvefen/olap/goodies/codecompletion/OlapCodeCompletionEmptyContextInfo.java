package rallemex.dorvefen.olap.goodies.codecompletion;

import rallemex.dorvefen.authorization.permissions.role.OlapRolePermissions;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;

import java.util.List;

/**
 * No schema: the functions only.
 */
public class OlapCodeCompletionEmptyContextInfo extends OlapCodeCompletionContextInfo {

    public OlapCodeCompletionEmptyContextInfo(OlapEngineRequestContext requestContext) {
        // An empty token gets no suggestions.
        super(requestContext, false);
    }

    @Override
    protected void addCandidates(OlapRolePermissions permissions, OlapNameContext nameContext, List<String> path,
                                 List<OlapCodeCompletionSuggestion> candidates) {
        // Function names are added unescaped; nothing is offered after a path.
        if (path.isEmpty()) {
            for (String name : requestContext.getOlapEngineComponent().getFunctionRepository().getAllFunctionNames()) {
                candidates.add(new OlapCodeCompletionSuggestion(name));
            }
        }
    }
}
