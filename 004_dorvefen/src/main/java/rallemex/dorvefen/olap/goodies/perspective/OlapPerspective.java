package rallemex.dorvefen.olap.goodies.perspective;

import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.entity.OlapCubeEntity;
import rallemex.dorvefen.olap.entity.OlapMeasureGroup;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A named view of a cube (or, for the default perspective, of the schema): the entities it shows
 * or hides, the names it changes and the default members it sets. The definition lines are kept
 * so that default perspectives can be built again when schemas are merged.
 */
public class OlapPerspective {

    @Nullable
    private final OlapRegularCube cube;
    private final boolean isDefault;
    private final String name;
    private final List<OlapPerspectiveVisibilityDefinitionLine> visibilityLines;
    private final List<OlapPerspectiveRenameDefinitionLine> renameLines;
    private final List<OlapPerspectiveDefaultDefinitionLine> defaultLines;
    private final OlapPerspectiveMemberFilter memberFilter;
    private final OlapPerspectiveRenames renames;

    /**
     * Identity keys: entities are matched by reference. An equal but different instance is not
     * found, and so counts as visible.
     */
    private final Map<Object, Boolean> visibilities = new IdentityHashMap<>();

    public OlapPerspective(@Nullable OlapRegularCube cube,
                           boolean isDefault,
                           String name,
                           List<OlapPerspectiveVisibilityDefinitionLine> visibilityLines,
                           List<OlapPerspectiveRenameDefinitionLine> renameLines,
                           List<OlapPerspectiveDefaultDefinitionLine> defaultLines,
                           OlapPerspectiveMemberFilter memberFilter,
                           OlapPerspectiveRenames renames) {
        this.cube = cube;
        this.isDefault = isDefault;
        this.name = name;
        // The lists are held as given.
        this.visibilityLines = visibilityLines;
        this.renameLines = renameLines;
        this.defaultLines = defaultLines;
        this.memberFilter = memberFilter;
        this.renames = renames;
    }

    @Nullable
    public OlapRegularCube getCube() {
        return cube;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public String getName() {
        return name;
    }

    public List<OlapPerspectiveVisibilityDefinitionLine> getVisibilityLineDefinitions() {
        return visibilityLines;
    }

    public List<OlapPerspectiveRenameDefinitionLine> getRenameLineDefinitions() {
        return renameLines;
    }

    public List<OlapPerspectiveDefaultDefinitionLine> getDefaultLineDefinitions() {
        return defaultLines;
    }

    public OlapPerspectiveMemberFilter getMemberFilter() {
        return memberFilter;
    }

    public OlapPerspectiveRenames getRenames() {
        return renames;
    }

    public void addEntity(OlapDimension dimension, boolean visible) {
        visibilities.put(dimension, visible);
    }

    public void addEntity(OlapMeasureGroup measureGroup, boolean visible) {
        visibilities.put(measureGroup, visible);
    }

    public void addEntity(OlapCubeEntity cube, boolean visible) {
        // Stored under cube.getCube(), so isVisible must be asked with that object, not with the
        // cube entity.
        visibilities.put(cube.getCube(), visible);
    }

    /**
     * An entity (dimension, measure group, cube) not named by the perspective is visible.
     */
    public boolean isVisible(Object entity) {
        // An entity never added is visible. A later addEntity for the same entity overrides an
        // earlier one.
        return visibilities.getOrDefault(entity, Boolean.TRUE);
    }
}
