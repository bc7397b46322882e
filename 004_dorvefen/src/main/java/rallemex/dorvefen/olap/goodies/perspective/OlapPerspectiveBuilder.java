/*
 * Collects perspective definition lines, sorts them by kind, and builds one OlapPerspective from
 * them. build() creates an empty member filter and an empty renames holder, passes both to the new
 * perspective, and then fills them. Visibility lines are applied first, then renames, then default
 * members. Each rename is checked against renames made earlier in the same build and against names
 * that already exist in its scope, and a clash throws OlapEvaluationException. An entity of a kind
 * a line cannot act on throws MdxParserException. The cube may be null, and then the
 * dimension-name clash against the cube is not checked.
 */
package rallemex.dorvefen.olap.goodies.perspective;

import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.builder.model.def.IOlapBuilderPerspectiveDef;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.exception.OlapErrorLocation;
import rallemex.dorvefen.mdx.parser.exception.MdxParserException;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.entity.OlapCubeEntity;
import rallemex.dorvefen.olap.entity.OlapMeasureGroup;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarAbstractEntity;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapPerspectiveBuilder {
    private final String name;
    private final boolean isDefault;

    /**
     * Null when the builder is made without a cube, as the two-argument constructor does. In that
     * case validateRenameDimension skips its third check.
     */
    @Nullable
    private final OlapRegularCube cube;

    /**
     * Each list keeps its lines in insertion order. That order decides which of two conflicting
     * rename lines fails: the later one does.
     */
    private final List<OlapPerspectiveVisibilityDefinitionLine> visibilityLines = new ArrayList<>();
    private final List<OlapPerspectiveRenameDefinitionLine> renameLines = new ArrayList<>();
    private final List<OlapPerspectiveDefaultDefinitionLine> defaultLines = new ArrayList<>();

    /**
     * Takes the name and default flag from the definition and delegates to the three-argument
     * constructor.
     */
    public OlapPerspectiveBuilder(IOlapBuilderPerspectiveDef def, @Nullable OlapRegularCube cube) {
        this(def.getName(), def.isDefault(), cube);
    }

    public OlapPerspectiveBuilder(String name, boolean isDefault, @Nullable OlapRegularCube cube) {
        this.name = name;
        this.isDefault = isDefault;
        this.cube = cube;
    }

    /**
     * Same as the three-argument constructor with a null cube.
     */
    public OlapPerspectiveBuilder(String name, boolean isDefault) {
        this.isDefault = isDefault;
        this.name = name;
        cube = null;
    }

    public void addLines(List<OlapPerspectiveDefinitionLine> lines) {
        for (OlapPerspectiveDefinitionLine line : lines) {
            addLine(line);
        }
    }

    /**
     * Sorts a line into one of the three lists by its runtime class. A line of any other kind is
     * dropped without error.
     */
    public void addLine(OlapPerspectiveDefinitionLine line) {
        if (line instanceof OlapPerspectiveVisibilityDefinitionLine) {
            visibilityLines.add((OlapPerspectiveVisibilityDefinitionLine) line);
        } else if (line instanceof OlapPerspectiveRenameDefinitionLine) {
            renameLines.add((OlapPerspectiveRenameDefinitionLine) line);
        } else if (line instanceof OlapPerspectiveDefaultDefinitionLine) {
            defaultLines.add((OlapPerspectiveDefaultDefinitionLine) line);
        }
    }

    /**
     * The filter and renames are given to the perspective before they are filled, and the build
     * methods then fill those same objects. If any step throws, no perspective is returned.
     */
    public OlapPerspective build() throws MdxParserException {
        final OlapPerspectiveMemberFilter memberFilter = new OlapPerspectiveMemberFilter(name);
        final OlapPerspectiveRenames renames = new OlapPerspectiveRenames();
        final OlapPerspective perspective = new OlapPerspective(cube, isDefault, name, visibilityLines, renameLines,
                defaultLines, memberFilter, renames);
        buildMemberFilter(perspective, memberFilter);
        buildRenames(perspective, renames);
        buildDefaults(perspective, memberFilter);
        return perspective;
    }

    /**
     * Adds each default line's member to the filter, in line order. Defaults run last, after
     * visibility has been recorded.
     */
    private void buildDefaults(OlapPerspective perspective, OlapPerspectiveMemberFilter memberFilter) {
        for (OlapPerspectiveDefaultDefinitionLine defaultLine : defaultLines) {
            memberFilter.addDefaultMember(defaultLine.getDefaultMember());
        }
    }

    /**
     * Routes each entity that a visibility line yields to the place that records it. Members,
     * hierarchies and levels go only to the filter, and a cube entity goes only to the
     * perspective. A dimension is recorded on the perspective and each of its hierarchies on the
     * filter. A measure group is recorded on both, and each of its measures on the filter.
     */
    private void buildMemberFilter(OlapPerspective perspective, OlapPerspectiveMemberFilter memberFilter)
        throws MdxParserException {
        for (OlapPerspectiveVisibilityDefinitionLine visibilityLine : visibilityLines) {
            visibilityLine.forEachMember(new OlapPerspectiveVisibilityDefinitionLine.Visitor() {
                @Override
                public void visit(OlapNonScalarAbstractEntity mdxEntity, boolean isVisible)
                    throws MdxParserException {
                    if (mdxEntity instanceof OlapMember member) {
                        memberFilter.addEntity(member, isVisible);
                    } else if (mdxEntity instanceof OlapDimension dimension) {
                        perspective.addEntity(dimension, isVisible);
                        for (OlapHierarchy hierarchy : dimension.getHierarchies()) {
                            memberFilter.addEntity(hierarchy, isVisible);
                        }
                    } else if (mdxEntity instanceof OlapHierarchy hierarchy) {
                        memberFilter.addEntity(hierarchy, isVisible);
                    } else if (mdxEntity instanceof OlapLevel level) {
                        memberFilter.addEntity(level, isVisible);
                    } else if (mdxEntity instanceof OlapMeasureGroup measureGroup) {
                        perspective.addEntity(measureGroup, isVisible);
                        memberFilter.addEntity(measureGroup, isVisible);
                        for (OlapMeasureMember measureMember : measureGroup.getMeasures()) {
                            memberFilter.addEntity(measureMember, isVisible);
                        }
                    } else if (mdxEntity instanceof OlapCubeEntity cube) {
                        perspective.addEntity(cube, isVisible);
                    } else {
                        // Any other entity kind aborts the whole build with a parse error that
                        // points at this visibility line.
                        throwInvalidEntityType(visibilityLine, mdxEntity);
                    }
                }
            });
        }
    }

    /**
     * Only dimensions, hierarchies, levels and members can be renamed. Each line is validated
     * before its name is added, so later lines are checked against the names already added. For
     * example, a line renaming dimension A to "X" passes, and a following line renaming dimension
     * B to "X" fails the multiple-rename check.
     */
    private void buildRenames(OlapPerspective perspective, OlapPerspectiveRenames renames) throws MdxParserException {
        for (OlapPerspectiveRenameDefinitionLine renameLine : renameLines) {
            OlapNonScalarAbstractEntity mdxEntity = renameLine.getEntity();
            if (mdxEntity instanceof OlapDimension dimension) {
                validateRenameDimension(renames, renameLine, dimension);
                renames.addName(renameLine.getName(), dimension);
            } else if (mdxEntity instanceof OlapHierarchy hierarchy) {
                validateRenameHierarchy(renames, renameLine, hierarchy);
                renames.addName(renameLine.getName(), hierarchy);
            } else if (mdxEntity instanceof OlapLevel level) {
                validateRenameLevel(renames, renameLine, level);
                renames.addName(renameLine.getName(), level);
            } else if (mdxEntity instanceof OlapMember member) {
                validateRenameMember(renames, renameLine, member);
                renames.addName(renameLine.getName(), member);
            } else {
                throwInvalidEntityType(renameLine, mdxEntity);
            }
        }
    }

    /**
     * The checks run in this order. First, the dimension must not already be renamed; that error
     * reports the entity's MDX. Second, the new name must not be taken by another dimension
     * rename. Third, when a cube is present, the name must not match an existing dimension of that
     * cube.
     */
    private void validateRenameDimension(
        OlapPerspectiveRenames renames, OlapPerspectiveRenameDefinitionLine renameLine, OlapDimension dimension) {
        if (renames.getName(dimension) != null) {
            throw new OlapEvaluationException(createErrorLocation(renameLine),
                OlapErrorCode.PERSPECTIVE_DUPLICATED_DIMENSION_RENAME, renameLine.getEntityMdx());
        }

        if (renames.containsDimensionName(renameLine.getName())) {
            throw new OlapEvaluationException(createErrorLocation(renameLine),
                OlapErrorCode.PERSPECTIVE_MULTIPLE_DIMENSION_RENAME, renameLine.getName());
        }

        if (cube != null && cube.lookupDimensionByName(OlapNameContext.DEFAULT_VALUES, renameLine.getName()) != null) {
            throw new OlapEvaluationException(createErrorLocation(renameLine),
                OlapErrorCode.PERSPECTIVE_EXISTING_DIMENSION_RENAME, renameLine.getName());
        }
    }

    /**
     * Follows the same three checks as for dimensions, but the name scope is the hierarchy's own
     * dimension. Both the rename check and the existing-hierarchy check use that dimension.
     */
    private void validateRenameHierarchy(
        OlapPerspectiveRenames renames, OlapPerspectiveRenameDefinitionLine renameLine, OlapHierarchy hierarchy) {
        if (renames.getName(hierarchy) != null) {
            throw new OlapEvaluationException(createErrorLocation(renameLine),
                OlapErrorCode.PERSPECTIVE_DUPLICATED_HIERARCHY_RENAME, renameLine.getEntityMdx());
        }

        if (renames.containsHierarchyName(hierarchy.getDimension(), renameLine.getName())) {
            throw new OlapEvaluationException(createErrorLocation(renameLine),
                OlapErrorCode.PERSPECTIVE_MULTIPLE_HIERARCHY_RENAME, renameLine.getName());
        }

        OlapDimension dimension = hierarchy.getDimension();
        if (dimension.lookupHierarchyByName(OlapNameContext.DEFAULT_VALUES, renameLine.getName()) != null) {
            throw new OlapEvaluationException(createErrorLocation(renameLine),
                OlapErrorCode.PERSPECTIVE_EXISTING_HIERARCHY_RENAME, renameLine.getName());
        }
    }

    /**
     * Follows the same three checks, scoped to the level's hierarchy. The existing-name check uses
     * that hierarchy's unfilteredLookupLevelByName.
     */
    private void validateRenameLevel(
        OlapPerspectiveRenames renames, OlapPerspectiveRenameDefinitionLine renameLine, OlapLevel level) {
        if (renames.getName(level) != null) {
            throw new OlapEvaluationException(createErrorLocation(renameLine),
                OlapErrorCode.PERSPECTIVE_DUPLICATED_LEVEL_RENAME, renameLine.getEntityMdx());
        }

        if (renames.containsLevelName(level.getHierarchy(), renameLine.getName())) {
            throw new OlapEvaluationException(createErrorLocation(renameLine),
                OlapErrorCode.PERSPECTIVE_MULTIPLE_LEVEL_RENAME, renameLine.getName());
        }

        OlapHierarchy hierarchy = level.getHierarchy();
        if (hierarchy.unfilteredLookupLevelByName(OlapNameContext.DEFAULT_VALUES, renameLine.getName()) != null) {
            throw new OlapEvaluationException(createErrorLocation(renameLine),
                OlapErrorCode.PERSPECTIVE_EXISTING_LEVEL_RENAME, renameLine.getName());
        }
    }

    /**
     * The duplicate-entity check always runs. The name-clash scope then depends on the member's
     * level flags. When names are unique in the level, the level is the scope. When they are
     * unique only within a parent, the parent is the scope. When neither flag is set, only the
     * duplicate check applies.
     */
    private void validateRenameMember(
        OlapPerspectiveRenames renames, OlapPerspectiveRenameDefinitionLine renameLine, OlapMember member) {
        if (renames.getName(member) != null) {
            throw new OlapEvaluationException(createErrorLocation(renameLine),
                OlapErrorCode.PERSPECTIVE_DUPLICATED_MEMBER_RENAME, renameLine.getEntityMdx());
        }

        OlapLevel level = member.getLevel();
        // The new name must be unused among renames in this level and among the level's existing
        // member names.
        if (level.checkNamesUniqueInLevel()) {
            if (renames.containsMemberName(level, renameLine.getName())) {
                throw new OlapEvaluationException(createErrorLocation(renameLine),
                    OlapErrorCode.PERSPECTIVE_MULTIPLE_MEMBER_RENAME_LEVEL, renameLine.getName());
            }

            if (level.lookupMemberByName(renameLine.getName()) != null) {
                throw new OlapEvaluationException(createErrorLocation(renameLine),
                    OlapErrorCode.PERSPECTIVE_EXISTING_MEMBER_RENAME_LEVEL, renameLine.getName());
            }
        }

        // The second condition keeps the parent check from running when the level-wide check above
        // has already applied.
        if (level.checkNameUniqueInParent() && !level.checkNamesUniqueInLevel()) {
            OlapMember memberParent = member.getParent();
            // A member with no parent skips the parent checks. The sibling lookup that follows
            // ignores case.
            if (memberParent != null) {
                if (renames.containsMemberName(memberParent, renameLine.getName())) {
                    throw new OlapEvaluationException(createErrorLocation(renameLine),
                        OlapErrorCode.PERSPECTIVE_MULTIPLE_MEMBER_RENAME_PARENT, renameLine.getName());
                }

                if (memberParent.lookupChildByNameIgnoreCase(renameLine.getName()) != null) {
                    throw new OlapEvaluationException(createErrorLocation(renameLine),
                        OlapErrorCode.PERSPECTIVE_EXISTING_MEMBER_RENAME_PARENT, renameLine.getName());
                }
            }
        }
    }

    /**
     * Builds the error location from the rename line's first token. Without a token, it uses the
     * placeholder text "rename", the hash "?" and -1 for the offsets and the line number.
     */
    private OlapErrorLocation createErrorLocation(OlapPerspectiveRenameDefinitionLine renameLine) {
        CdMdxToken firstToken = renameLine.getFirstToken();
        String mdx = firstToken == null ? "rename" : firstToken.getMdx();
        String mdxHash = firstToken == null ? "?" : firstToken.getMdxHash();
        int from = firstToken == null ? -1 : firstToken.getStartOffset();
        int to = firstToken == null ? -1 : firstToken.getEndOffset();
        int lineNumber = firstToken == null ? -1 : firstToken.getLineNumber();
        return new OlapInstrLocationRange(mdx, mdxHash, from, to, lineNumber);
    }

    /**
     * Always throws. The line number comes from the token's location, or -1 when the line has no
     * first token. The message carries the entity's friendly type name and its MDX text.
     */
    private void throwInvalidEntityType(OlapPerspectiveDefinitionLine line, OlapNonScalarAbstractEntity mdxEntity)
        throws MdxParserException {
        CdMdxToken firstToken = line.getFirstToken();
        int lineNumber = firstToken == null ? -1 : firstToken.getLocation().lineNumber();
        throw new MdxParserException(firstToken, CdMdxErrorCode.PARSE_PERSPECTIVE_INVALID_TYPE,
            mdxEntity.getFriendlyTypeName(), lineNumber, mdxEntity.toMdxString(null, true, 100));
    }
}
