package rallemex.dorvefen.olap.goodies.perspective;

import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;

import java.util.IdentityHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The new names given by a perspective to dimensions, hierarchies, levels and members.
 */
public class OlapPerspectiveRenames {

	/**
	 * Keys are compared by identity. A second name for the same entity replaces the first.
	 */
	private final Map<Object, String> names = new IdentityHashMap<>();

	public void addName(String name, OlapDimension dimension) {
		names.put(dimension, name);
	}

	public void addName(String name, OlapHierarchy hierarchy) {
		names.put(hierarchy, name);
	}

	public void addName(String name, OlapLevel level) {
		names.put(level, name);
	}

	public void addName(String name, OlapMember member) {
		names.put(member, name);
	}

	@Nullable
	public String getName(Object entity) {
		return names.get(entity);
	}

	/**
	 * Names are compared ignoring case. Each check scans every name held, so it costs time in
	 * proportion to the number of renames.
	 */
	public boolean containsDimensionName(String name) {
		for (Map.Entry<Object, String> entry : names.entrySet()) {
			if (entry.getKey() instanceof OlapDimension && entry.getValue().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	public boolean containsHierarchyName(OlapDimension dimension, String name) {
		for (Map.Entry<Object, String> entry : names.entrySet()) {
			// The dimension is compared by identity, not by name.
			if (entry.getKey() instanceof OlapHierarchy hierarchy && hierarchy.getDimension() == dimension
				&& entry.getValue().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	public boolean containsLevelName(OlapHierarchy hierarchy, String name) {
		for (Map.Entry<Object, String> entry : names.entrySet()) {
			if (entry.getKey() instanceof OlapLevel level && level.getHierarchy() == hierarchy
				&& entry.getValue().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	public boolean containsMemberName(OlapLevel level, String name) {
		for (Map.Entry<Object, String> entry : names.entrySet()) {
			if (entry.getKey() instanceof OlapMember member && member.getLevel() == level
				&& entry.getValue().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The parent is compared by identity. A null parent matches the members whose parent is null.
	 */
	public boolean containsMemberName(OlapMember parent, String name) {
		for (Map.Entry<Object, String> entry : names.entrySet()) {
			if (entry.getKey() instanceof OlapMember member && member.getParent() == parent
				&& entry.getValue().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
}
