/*
 * Models a hierarchy whose ordered levels are linked in both directions and may begin with an
 * optional all-level. The constructor adds the all-level first when asked, and addLevel keeps it
 * in first place and links each new level to the previous last one. validateConsistency takes one
 * of two rule sets, depending on whether the first level is an all-level. Member traversal and key
 * lookup visit the all-member first and then the levels in order. isHollow returns a flag that
 * stays false until checkAndSetHollow computes it from the levels.
 */
package rallemex.dorvefen.olap.entity.hierarchy;

import rallemex.common.collection.CdAction;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderBaseHierarchy;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderExcelTimeLineSupport;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapMemberKey;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapMultiLevelHierarchy extends OlapHierarchy {
    /**
     * Fixed at construction; reported by isParentChild.
     */
    private final boolean parentChild;
    /**
     * Cached result of checkAndSetHollow; false until that method runs.
     */
    private boolean isHollow;

    public OlapMultiLevelHierarchy(OlapDimension dimension,
                                   OlapHierarchyScope scope,
                                   int tupleDimensionalityIndex,
                                   String name,
                                   boolean isBase, boolean isCategory,
                                   boolean addAllLevel,
                                   @Nullable String allLevelName,
                                   boolean aggrFactOnAncestor,
                                   boolean parentChild, @Nullable OlapBuilderExcelTimeLineSupport excelTimeLineSupport, @Nullable String folderName) {
        super(dimension, scope, tupleDimensionalityIndex,
                name, isBase, isCategory,
                aggrFactOnAncestor, excelTimeLineSupport, folderName);
        // An all-level name that is null or empty falls back to the builder's default name.
        if (addAllLevel) {
            String levelName = allLevelName == null || allLevelName.isEmpty()
                    ? OlapBuilderBaseHierarchy.DEFAULT_ALL_LEVEL_NAME
                    : allLevelName;
            addLevel(OlapLevel.createAllLevel(this, levelName));
        }
        this.parentChild = parentChild;
    }

    @Override
    public boolean isParentChild() {
        return parentChild;
    }


    /**
     * Rejects a level owned by another hierarchy, and rejects an all-level once any level exists,
     * which keeps the all-level in first place only. Otherwise it links the current last level and
     * the new one in both directions before appending. For example, adding Month after [All, Year]
     * sets Year.next to Month and Month.previous to Year.
     */
    @Override
    public OlapLevel addLevel(OlapLevel level) {
        if (level.getHierarchy() != this) {
            throw new CdProgrammingException("Level inconsistency.");
        }
        if (level.isAll() && !levels.isEmpty()) {
            throw new CdProgrammingException("Level inconsistency.");
        }
        if (!levels.isEmpty()) {
            OlapLevel last = levels.get(levels.size() - 1);
            last.setNextLevel(level);
            level.setPreviousLevel(last);
        }
        levels.add(level);
        return level;
    }

    @Override
    public List<OlapLevel> getLevels() {
        return levels;
    }

    @Override
    @Nullable
    public OlapLevel getAllLevel() {
        OlapLevel firstLevel = levels.isEmpty() ? null : levels.get(0);
        return firstLevel != null && firstLevel.isAll() ? firstLevel : null;
    }

    @Override
    public OlapLevel getFactIndexingLevel() {
        return getLastLevel();
    }

    @Override
    public void validateConsistency(OlapBuilderErrorManager errorManager) {
        super.validateConsistency(errorManager);

        if (getAllLevel() != null) {
            assertConsistencyForHasAll(errorManager.getNameContext());
        } else {
            assertConsistencyForNotHasAll(errorManager.getNameContext());
        }
    }

    /**
     * Requires the all-level to hold exactly one member, and requires an all-member that reports
     * itself as all.
     */
    private void assertConsistencyForHasAll(OlapNameContext nameContext) {
        if (getLevels().size() < 1) {
            throw new CdProgrammingException("multi-level (has-all) hierarchy '" + getUniqueName(nameContext) + "' inconsistency: no level.");
        }
        OlapLevel allLevel = getAllLevel();
        if (allLevel == null) {
            throw new CdProgrammingException("multi-level (has-all) hierarchy '" + getUniqueName(nameContext) + "' inconsistency: no all-level.");
        }

        if (!allLevel.isAll()) {
            throw new CdProgrammingException("multi-level (has-all) hierarchy '" + getUniqueName(nameContext) + "' inconsistency: all-level is not all-level.");
        }
        if (allLevel.getMemberCount() != 1) {
            throw new CdProgrammingException("multi-level (has-all) hierarchy '" + getUniqueName(nameContext) + "' inconsistency: all-level has more than one member.");
        }
        OlapMember allMember = getAllMember();
        if (allMember == null) {
            throw new CdProgrammingException("Multilevel (hasAll-1) hierarchy inconsistency.");
        }
        if (!allMember.isAll()) {
            throw new CdProgrammingException("Multilevel (hasAll-2) hierarchy inconsistency.");
        }
    }

    /**
     * Requires at least one level, no all-level and no all-member. It also requires that the
     * non-null default member, taken with no filter, is not an all-member.
     */
    private void assertConsistencyForNotHasAll(OlapNameContext nameContext) {
        if (getLevels().size() < 1) {
            throw new CdProgrammingException("multi-level (no-all) hierarchy '" + getUniqueName(nameContext) + "' inconsistency: no level.");
        }
        if (getAllLevel() != null) {
            throw new CdProgrammingException("multi-level (no-all) hierarchy '" + getUniqueName(nameContext) + "' inconsistency: has all-level");
        }
        if (getAllMember() != null) {
            throw new CdProgrammingException("multi-level (no-all) hierarchy '" + getUniqueName(nameContext) + "' inconsistency: has all-member");
        }
        if (getNonNullDefaultMember(null).isAll()) {
            throw new CdProgrammingException("multi-level (no-all) hierarchy '" + getUniqueName(nameContext) + "' inconsistency: default member is all.");
        }
    }

    @Override
    public void forEachMember(CdAction<OlapMember> action) {
        OlapMember allMember = getAllMember();
        if (allMember != null) {
            action.apply(allMember);
        }
        for (OlapLevel level : levels) {
            if (level.isAll()) {
                continue;
            }
            level.getDataHandler().forEachMember(action);
        }
    }

    @Nullable
    public OlapMember lookupMemberByKey(Comparable lookupKep) {
        OlapMember allMember = getAllMember();
        if (allMember != null) {
            OlapMemberKey key = allMember.getKey();
            if (key.isSingleValue()) {
                if (key.getValue().equals(lookupKep)) {
                    return allMember;
                }
            }
        }
        for (OlapLevel level : levels) {
            OlapMember lookupMember = level.lookupMemberByKeyValue(lookupKep);
            if (lookupMember != null) {
                return lookupMember;
            }
        }
        return null;
    }

    /**
     * The hierarchy is hollow only when every non-all level is hollow. For example, [All,
     * Year(hollow), Month(not hollow)] gives false, while [All, Year(hollow)] gives true. A
     * hierarchy with only an all-level, or with no levels at all, also counts as hollow.
     */
    public void checkAndSetHollow() {
        boolean isHollow = true;
        for (int i = 0; i < levels.size(); i++) {
            OlapLevel olapLevel = levels.get(i);
            if (!olapLevel.isAll() && !olapLevel.isHollow()) {
                isHollow = false;
                break;
            }
        }

        this.isHollow = isHollow;
    }

    @Override
    public boolean isHollow() {
        return isHollow;
    }
}
