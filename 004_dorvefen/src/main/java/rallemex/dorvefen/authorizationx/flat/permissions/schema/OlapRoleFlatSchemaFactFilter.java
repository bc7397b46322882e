/*
 * Collects the fact-level tuple restrictions of one role on one schema and turns them into a
 * cluster permissions definition. authorizeTuples accepts a member, tuple or tuple-set entity and
 * appends one line per statement; anything else is reported and dropped.
 * createClusterSchemaSecurityPermsDef gives full control when no line was added, and otherwise a
 * definition built from all lines. The copyFor methods hand their new filter the same list object,
 * so lines added through either instance show up in both.
 */
package rallemex.dorvefen.authorizationx.flat.permissions.schema;

import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.dorvefen.authorization.permissions.filter.fact.OlapRoleFactFilter;
import rallemex.dorvefen.cluster.shared.perms.S_FactAllMeasureGroupsPermsDef;
import rallemex.dorvefen.cluster.shared.perms.S_FactFullControlPermsDef;
import rallemex.dorvefen.cluster.shared.perms.S_FactPermsDef;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationTuplesStatement;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarAbstractEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.ArrayList;
import java.util.List;

public class OlapRoleFlatSchemaFactFilter extends OlapRoleFactFilter {
    private final OlapSchema schema;
    private final String roleName;
    private final String name;
    /**
     * One entry per accepted tuples statement, in call order; an empty list means the facts are
     * not restricted.
     */
    private final List<OlapRoleFlatSchemaFactFilterLine> filterLines;

    public OlapRoleFlatSchemaFactFilter(String roleName, OlapSchema schema, String name) {
        this.roleName = roleName;
        this.schema = schema;
        this.name = name;
        this.filterLines = new ArrayList<>();
    }

    /**
     * Takes the list reference as it is; the copy methods rely on this to share lines.
     */
    private OlapRoleFlatSchemaFactFilter(OlapSchema schema, String roleName, String name, List<OlapRoleFlatSchemaFactFilterLine> filterLines) {
        this.schema = schema;
        this.roleName = roleName;
        this.name = name;
        this.filterLines = filterLines;
    }

    /**
     * Keeps schema, role and name, and shares the current line list with the new filter.
     */
    public OlapRoleFlatSchemaFactFilter copyForIncrementalLoad(OlapSchemaIncrLoadInfo incrLoadInfo) {
        return new OlapRoleFlatSchemaFactFilter(this.schema, this.roleName, this.name, this.filterLines);
    }

    public OlapRoleFlatSchemaFactFilter copyForLoadPartitions(OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
        return new OlapRoleFlatSchemaFactFilter(this.schema, this.roleName, this.name, this.filterLines);
    }

    public OlapRoleFlatSchemaFactFilter copyForUnloadPartitions(OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
        return new OlapRoleFlatSchemaFactFilter(this.schema, this.roleName, this.name, this.filterLines);
    }

    /**
     * A wrong entity kind is reported as FLAT_AUTH_INVALID with its friendly type name and adds no
     * line. Only members, tuples and tuple sets reach the cast; the line keeps the statement, the
     * minus flag and the measure group names.
     */
    public void authorizeTuples(OlapRoleDefinitionErrorManager errorManager, MdxAuthorizationTuplesStatement statement, OlapEntity entity, boolean measureGroupNamesMinus, List<OlapRoleFlatQualifiedMeasureGroupName> measureGroupNames) {
        if ((entity instanceof OlapMember) ||
            (entity instanceof OlapTuple) ||
            (entity instanceof OlapTupleSet)) {
            // OK
        } else {
            errorManager.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID, "+tuples (C) expects a member/tuple/tuple-set expression (actual:" + entity.getFriendlyTypeName() + ")");
            return;
        }

        this.filterLines.add(new OlapRoleFlatSchemaFactFilterLine(statement, (OlapNonScalarAbstractEntity) entity, measureGroupNamesMinus, measureGroupNames));
    }

    public void onBuildDone() {
    }

    /**
     * With no lines the role gets full fact control; otherwise all lines go into one definition
     * covering all measure groups.
     */
    @Override
    public S_FactPermsDef createClusterSchemaSecurityPermsDef() {
        if (this.filterLines.isEmpty()) {
            return new S_FactFullControlPermsDef();
        }
        return new S_FactAllMeasureGroupsPermsDef(this.filterLines);
    }
}
