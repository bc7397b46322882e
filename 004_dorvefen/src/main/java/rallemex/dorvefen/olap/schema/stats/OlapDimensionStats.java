/*
 * Holds load statistics for one dimension as a name plus its hierarchy stats, and rolls
 * per-hierarchy figures up into dimension totals by summing over the list on each call. The base
 * hierarchy is picked once, at construction.
 */
package rallemex.dorvefen.olap.schema.stats;

import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapDimensionStats {
	private final String name;
	private final @Nullable OlapHierarchyStats baseHierarchy;
	private final List<OlapHierarchyStats> hierarchies;

	public OlapDimensionStats(String name, List<OlapHierarchyStats> hierarchies) {
		this.name = name;

		// Scans every hierarchy. If several are flagged base, the last one in the list wins, and
		// if none is flagged, the base stays null.
		OlapHierarchyStats baseHierarchy = null;

		for (OlapHierarchyStats hierarchy : hierarchies) {
			if (hierarchy.isBase()) baseHierarchy = hierarchy;
		}

		this.baseHierarchy = baseHierarchy;
		// The list is stored as given, so the count and sum getters reflect whatever it holds when
		// they are called.
		this.hierarchies = hierarchies;
	}

	public String getName() {
		return name;
	}

	public @Nullable OlapHierarchyStats getBaseHierarchy() {
		return baseHierarchy;
	}

	public List<OlapHierarchyStats> getHierarchies() {
		return hierarchies;
	}

	/**
	 * Returns the first hierarchy whose name matches through OlapCaseInsensitiveName.equals, or
	 * null when none does.
	 */
	public @Nullable OlapHierarchyStats getHierarchy(String name) {
		for (OlapHierarchyStats hierarchy : hierarchies) {
			if (OlapCaseInsensitiveName.equals(hierarchy.getName(), name)) return hierarchy;
		}

		return null;
	}

	public long getHierarchyCount() {
		return hierarchies.size();
	}

	/**
	 * Adds up each hierarchy's own level count, so two hierarchies with 3 and 2 levels give 5.
	 */
	public long getLevelCount() {
		long count = 0;
		for (OlapHierarchyStats hierarchy : hierarchies) {
			count += hierarchy.getLevelCount();
		}

		return count;
	}

	public long getMemberCount() {
		long count = 0;
		for (OlapHierarchyStats hierarchy : hierarchies) {
			count += hierarchy.getMemberCount();
		}

		return count;
	}

	public long getRamSize() {
		long count = 0;
		for (OlapHierarchyStats hierarchy : hierarchies) {
			count += hierarchy.getRamSize();
		}

		return count;
	}
}
