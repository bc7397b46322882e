/*
 * Indexes per-level bitmap stats in a two-level map, keyed first by hierarchy name and then by
 * level name, with hierarchies created lazily by getOrCreateHierarchy. getHierarchy returns the
 * raw inner map, while getHierarchyX wraps it in a Stats view that sums bitmap counts and sizes
 * over that hierarchy's levels.
 */
package rallemex.dorvefen.olap.schema.stats;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapFactsLevelsBitmapsStats {
	/**
	 * HashMap keys are compared exactly, so hierarchy lookups here are case sensitive and
	 * iteration order is unspecified.
	 */
	private final Map<String, Map<String, OlapFactsLevelBitmapStats>> statsPerLevel = new HashMap<>();

	/**
	 * Returns the map's live key view, which changes as hierarchies are added.
	 */
	public Set<String> getHierarchyNames() {
		return statsPerLevel.keySet();
	}

	/**
	 * On the first request for a hierarchy, creates and stores an empty level map, and later calls
	 * return that same map. Callers fill it in place.
	 */
	public Map<String, OlapFactsLevelBitmapStats> getOrCreateHierarchy(String hierarchy) {
		return statsPerLevel.computeIfAbsent(hierarchy, hierarchy_ -> new HashMap<>());
	}

	/**
	 * Returns null for a hierarchy that was never created, whereas getOrCreateHierarchy would
	 * create it.
	 */
	public Map<String, OlapFactsLevelBitmapStats> getHierarchy(String name) {
		return statsPerLevel.get(name);
	}

	/**
	 * Stats receives the same inner map rather than a copy, so levels added afterwards still
	 * appear in its sums. Returns null when the hierarchy is absent.
	 */
	public @Nullable Stats getHierarchyX(String name) {
		Map<String, OlapFactsLevelBitmapStats> stats = statsPerLevel.get(name);
		if (stats != null) {
			return new Stats(name, stats);
		}
		return null;
	}

	public static class Stats {
		private String hierName;
		final Map<String, OlapFactsLevelBitmapStats> levels;

		public Stats(String hierName, Map<String, OlapFactsLevelBitmapStats> levels) {
			this.hierName = hierName;
			this.levels = levels;
		}

		public String getHierName() {
			return hierName;
		}

		/**
		 * Counts bitmaps as the summed member counts of all levels, so levels with 5 and 12
		 * members give 17.
		 */
		public long getBitmapCount() {
			long count = 0;
			for (OlapFactsLevelBitmapStats value : levels.values()) {
				count += value.getMemberCount();
			}
			return count;
		}

		public long getBitmapsRamSize() {
			long size = 0;
			for (OlapFactsLevelBitmapStats value : levels.values()) {
				size += value.getBitmapsRamSize();
			}
			return size;
		}

		public long getBitmapsFilesSize() {
			long size = 0;
			for (OlapFactsLevelBitmapStats value : levels.values()) {
				size += value.getBitmapsFilesSize();
			}
			return size;
		}

		public long getBitmapsFilesLostSize() {
			long size = 0;
			for (OlapFactsLevelBitmapStats value : levels.values()) {
				size += value.getBitmapsFilesLostSize();
			}
			return size;
		}
	}
}
