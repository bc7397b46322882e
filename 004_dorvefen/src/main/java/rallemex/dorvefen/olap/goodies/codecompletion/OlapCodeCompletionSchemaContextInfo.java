package rallemex.dorvefen.olap.goodies.codecompletion;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.dorvefen.authorization.permissions.role.OlapRolePermissions;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * In a schema: its dimensions, cubes and functions, then following a path the hierarchies, levels
 * and members of a dimension. Without a schema: the functions only.
 */
public class OlapCodeCompletionSchemaContextInfo extends OlapCodeCompletionContextInfo {

    @Nullable
    protected final OlapSchema schema;

    public OlapCodeCompletionSchemaContextInfo(OlapEngineRequestContext requestContext, @Nullable OlapSchema schema) {
        this(requestContext, schema, false);
    }

    public OlapCodeCompletionSchemaContextInfo(OlapEngineRequestContext requestContext, @Nullable OlapSchema schema, boolean emptyToken) {
        super(requestContext, emptyToken);
        this.schema = schema;
    }

    protected IOlapSchemaPermission getSchemaPermissions(OlapRolePermissions permissions) {
        return permissions.getSchemasPermissions().getSchemaPermissions(requestContext, schema, true);
    }

    /**
     * The cube whose dimensions are offered; none: the dimensions of the schema.
     */
    @Nullable
    protected OlapCube getCube() {
        return null;
    }

    @Override
    protected void addCandidates(OlapRolePermissions permissions, OlapNameContext nameContext, List<String> path,
                                 List<OlapCodeCompletionSuggestion> candidates) {
        if (schema == null) {
            // Without a schema, the candidates are those of the empty context: the functions only.
            new OlapCodeCompletionEmptyContextInfo(requestContext).addCandidates(permissions, nameContext, path, candidates);
            return;
        }
        OlapCube cube = getCube();
        IOlapDimensionsPermission dimensionsPermissions = getSchemaPermissions(permissions).getDimensionsPermissions(cube);
        // Only the dimensions the permissions allow, taken from the cube when there is one.
        List<OlapDimension> dimensions = cube != null ? cube.getOwnDimensions(dimensionsPermissions) : schema.getDimensions(dimensionsPermissions);
        // At the start of a name: dimensions and cubes in brackets, and functions as they are.
        if (path.isEmpty()) {
            for (OlapDimension dimension : dimensions) {
                add(candidates, dimension.getName(nameContext));
            }
            for (OlapCube schemaCube : schema.getCubes(getSchemaPermissions(permissions))) {
                add(candidates, schemaCube.getName(nameContext));
            }
            for (String name : schema.getFunctionRepository().getAllFunctionNames()) {
                candidates.add(new OlapCodeCompletionSuggestion(name));
            }
            return;
        }
        OlapDimension dimension = null;
        // Takes the first dimension whose name matches path[0], case ignored. When none matches,
        // there are no candidates.
        for (OlapDimension candidate : dimensions) {
            if (OlapCaseInsensitiveName.equals(candidate.getName(nameContext), path.get(0))) {
                dimension = candidate;
                break;
            }
        }
        if (dimension == null) {
            return;
        }
        // [Dim].[name] names the members and levels of a dimension of a single hierarchy ([Measures].[Amount])
        OlapHierarchy single = dimension.isSingleHierarchy(dimensionsPermissions) ? dimension.getSingleHierarchy(dimensionsPermissions) : null;
        // After [Dim]. come its hierarchies. A single-hierarchy dimension also goes on to the
        // levels and root members of that hierarchy.
        if (path.size() == 1) {
            for (OlapHierarchy hierarchy : dimension.getHierarchies(dimensionsPermissions)) {
                add(candidates, hierarchy.getName(nameContext));
            }
            if (single == null) {
                return;
            }
        }
        // When path[1] is not a hierarchy of a single-hierarchy dimension, it is read as a member
        // name from index 1. E.g. [Geo].[Europe].[Fr looks up member Europe of the single
        // hierarchy.
        OlapHierarchy hierarchy = path.size() == 1 ? null : dimension.lookupHierarchyByName(nameContext, path.get(1));
        int first = 2;
        if (hierarchy == null) {
            if (single == null) {
                return;
            }
            hierarchy = single;
            first = 1;
        }
        // Right after the hierarchy come its levels and root members.
        if (path.size() == first) {
            for (OlapLevel level : hierarchy.getLevels()) {
                add(candidates, level.getName(nameContext));
            }
            for (int ii = 0; ii < hierarchy.getRootMembers().size(); ii++) {
                add(candidates, hierarchy.getRootMembers().get(ii).getName(nameContext));
            }
            return;
        }
        // Deeper paths give the children of the member named by the rest of the path.
        OlapMember member = lookupMember(hierarchy, nameContext, path, first);
        if (member != null) {
            for (int ii = 0; ii < member.getChildrenCount(); ii++) {
                add(candidates, member.getChild(ii).getName(nameContext));
            }
        }
    }

    /**
     * The member of the path from its name at first (after the dimension and hierarchy names), from
     * the root members down.
     */
    @Nullable
    private static OlapMember lookupMember(OlapHierarchy hierarchy, OlapNameContext nameContext, List<String> path, int first) {
        OlapMember member = null;
        // Takes the first root with that name, case ignored, then one child per further name. Any
        // name not found gives null.
        for (int ii = 0; ii < hierarchy.getRootMembers().size() && member == null; ii++) {
            OlapMember root = hierarchy.getRootMembers().get(ii);
            if (OlapCaseInsensitiveName.equals(root.getName(nameContext), path.get(first))) {
                member = root;
            }
        }
        for (int pp = first + 1; pp < path.size() && member != null; pp++) {
            OlapMember child = null;
            for (int ii = 0; ii < member.getChildrenCount() && child == null; ii++) {
                if (OlapCaseInsensitiveName.equals(member.getChild(ii).getName(nameContext), path.get(pp))) {
                    child = member.getChild(ii);
                }
            }
            member = child;
        }
        return member;
    }

    private static void add(List<OlapCodeCompletionSuggestion> candidates, String name) {
        // Names go in brackets, escaped, so they can be inserted as MDX.
        candidates.add(new OlapCodeCompletionSuggestion("[" + CdMdxUtils.escape(name) + "]", name));
    }
}
