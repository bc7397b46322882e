package rallemex.dorvefen.olap.goodies.perspective;

import rallemex.dorvefen.olap.entity.OlapMeasureGroup;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.IdentityHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * What a perspective shows or hides of the hierarchies, levels and members, and the default
 * members it sets. An entity not named by the perspective is visible.
 */
public class OlapPerspectiveMemberFilter implements OlapMemberFilter {

    /**
     * Names this filter to callers, and appears in the combined name when a role filter is joined
     * with it.
     */
    private final String perspectiveName;
    /**
     * Keys are compared by identity, so an equal but different entity object is not found.
     * Members, hierarchies, levels and measure groups share this map.
     */
    private final Map<Object, Boolean> visibilities = new IdentityHashMap<>();
    private final Map<OlapHierarchy, OlapMember> defaultMembers = new IdentityHashMap<>();

    public OlapPerspectiveMemberFilter(String perspectiveName) {
        this.perspectiveName = perspectiveName;
    }

    @Override
    public String getName() {
        return perspectiveName;
    }

    @Override
    public boolean isAccepting(OlapMember member) {
        return isVisible(member);
    }

    @Override
    public boolean isAccepting(OlapLevel level) {
        return isVisible(level);
    }

    @Override
    @Nullable
    public OlapMember getRedefinedDefaultMember(OlapHierarchy hierarchy) {
        return getDefaultMember(hierarchy);
    }

    public void addEntity(OlapMember member, boolean visible) {
        visibilities.put(member, visible);
    }

    public void addEntity(OlapHierarchy hierarchy, boolean visible) {
        visibilities.put(hierarchy, visible);
    }

    public void addEntity(OlapLevel level, boolean visible) {
        visibilities.put(level, visible);
    }

    public void addEntity(OlapMeasureGroup measureGroup, boolean visible) {
        visibilities.put(measureGroup, visible);
    }

    public void addDefaultMember(OlapMember member) {
        // There is one default per hierarchy: a later member of the same hierarchy replaces the
        // earlier one.
        defaultMembers.put(member.getHierarchy(), member);
    }

    @Nullable
    public OlapMember getDefaultMember(OlapHierarchy hierarchy) {
        return defaultMembers.get(hierarchy);
    }

    public boolean isVisible(OlapHierarchy hierarchy) {
        return visibilities.getOrDefault(hierarchy, Boolean.TRUE);
    }

    public boolean isVisible(OlapLevel level) {
        // A level is hidden when its hierarchy is hidden, even if the level itself is marked
        // visible.
        return visibilities.getOrDefault(level, Boolean.TRUE) && isVisible(level.getHierarchy());
    }

    /**
     * A member is hidden when it, one of its ancestors or its level is hidden.
     */
    public boolean isVisible(OlapMember member) {
        // The nearest ancestor named by the perspective decides. If the parent is hidden and the
        // child is shown, the child is visible, provided its level is.
        for (OlapMember current = member; current != null; current = current.getParent()) {
            Boolean visible = visibilities.get(current);
            if (visible != null) {
                return visible && isVisible(member.getLevel());
            }
        }
        return isVisible(member.getLevel());
    }
}
