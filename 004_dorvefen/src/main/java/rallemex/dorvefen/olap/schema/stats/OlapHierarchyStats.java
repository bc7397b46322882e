/*
 * Stats for one hierarchy: a name, an index, base and hollow flags, and per-level stats that are
 * summed into member and RAM totals on each call.
 */
package rallemex.dorvefen.olap.schema.stats;

import java.util.List;

public class OlapHierarchyStats {
	private final String name;
	private final int index;
	private final boolean base;
	private final List<OlapLevelStats> levels;
	private final boolean hollow;

	public OlapHierarchyStats(String name, int index, boolean base, boolean hollow, List<OlapLevelStats> levels) {
		this.name = name;
		this.index = index;
		this.base = base;
		this.hollow = hollow;
		this.levels = levels;
	}

	public String getName() {
		return name;
	}

	public int getIndex() {
		return index;
	}

	public boolean isBase() {
		return base;
	}


	public boolean isHollow() {
		return hollow;
	}

	public List<OlapLevelStats> getLevels() {
		return levels;
	}

	/**
	 * Counts list entries, including any null ones that the sums below treat as zero.
	 */
	public long getLevelCount() {
		return levels.size();
	}

	/**
	 * A null level adds 0, so a list holding null and a level of 7 members gives 7.
	 */
	public long getMemberCount() {
		long count = 0;
		for (OlapLevelStats level : levels) {
			count += level == null ? 0 : level.getMemberCount();
		}

		return count;
	}

	/**
	 * Uses the same null handling as getMemberCount, summing each level's full getRamSize.
	 */
	public long getRamSize(){
		long count = 0;
		for (OlapLevelStats level : levels) {
			count += level == null ? 0 : level.getRamSize();
		}

		return count;
	}
}
