package rallemex.dorvefen.olap.goodies.codecompletion;

import rallemex.dorvefen.authorization.permissions.role.OlapRolePermissions;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperty;
import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;

import java.util.List;

/**
 * In a CELL PROPERTIES clause: the intrinsic cell properties.
 */
public class OlapCodeCompletionCellPropertiesContextInfo extends OlapCodeCompletionContextInfo {

    public OlapCodeCompletionCellPropertiesContextInfo(OlapEngineRequestContext requestContext) {
        // Suggestions are given even for an empty token.
        super(requestContext, true);
    }

    @Override
    protected void addCandidates(OlapRolePermissions permissions, OlapNameContext nameContext, List<String> path,
                                 List<OlapCodeCompletionSuggestion> candidates) {
        // Properties are single names, so nothing is offered after a path.
        if (path.isEmpty()) {
            for (OlapCellProperty property : OlapIntrinsicCellProperties.DEFAULT_EX) {
                candidates.add(new OlapCodeCompletionSuggestion(property.getXmlaName()));
            }
        }
    }
}
