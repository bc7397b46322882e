package rallemex.dorvefen.olap.entity.hierarchy;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.enums.OlapMemberOrderByType;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.level.OlapLevel;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Models a hierarchy that has no all-level and holds at most one level, created by the constructor
 * when a level name is given. It is built with SCHEMA scope, with the aggrFactOnAncestor flag set
 * and with no timeline support or folder. getLevel and getFactIndexingLevel both resolve to that
 * one level. Levels are appended without any previous/next linking. validateConsistency runs the
 * parent checks, then requires exactly one level and no all-member.
 */
public class OlapFlatHierarchy extends OlapHierarchy {
    // =========================================================================================================================
    // CONSTRUCTOR
    // =========================================================================================================================

    public OlapFlatHierarchy(OlapDimension dimension,
                             int tupleDimensionalityIndex,
                             String name,
                             boolean isBase, boolean isCategory,
                             @Nullable String levelName) {
        super(dimension,
                OlapHierarchyScope.SCHEMA,
                tupleDimensionalityIndex,
                name,
                isBase, isCategory, true,
                null, null);
        // With a null level name the hierarchy starts with no level; getLevel reads index 0 and so
        // needs one to exist.
        if (levelName != null) {
            addLevel(new OlapLevel(this, levelName, 0,
                    OlapMemberOrderByType.NONE, null, true, true, true));
        }
    }

    // =========================================================================================================================
    // COMMON METHODS
    // =========================================================================================================================

    @Override
    public boolean isParentChild() {
        return false;
    }

    @Override
    public OlapLevel addLevel(OlapLevel level) {
        levels.add(level);
        return level;
    }

    @Override
    public List<OlapLevel> getLevels() {
        return levels;
    }

    public OlapLevel getLevel() {
        return levels.get(0);
    }

    @Override
    @Nullable
    public OlapLevel getAllLevel() {
        return null;
    }

    @Override
    public OlapLevel getFactIndexingLevel() {
        return getLastLevel();
    }

    @Override
    public void validateConsistency(OlapBuilderErrorManager errorManager) {
        super.validateConsistency(errorManager);

        OlapNameContext nameContext = errorManager.getNameContext();

        // A flat hierarchy built without a level name fails this check until a level is added.
        if (getLevels().size() != 1) {
            throw new CdProgrammingException("flat hierarchy '" + getUniqueName(nameContext) + "' inconsistency: more than one level.");
        }
        if (getAllLevel() != null) {
            throw new CdProgrammingException("flat hierarchy '" + getUniqueName(nameContext) + "' inconsistency: has a all-level.");
        }
        if (getAllMember() != null) {
            throw new CdProgrammingException("flat hierarchy '" + getUniqueName(nameContext) + "' inconsistency: has a all-member");
        }
    }
}
