/*
 * Top-level container for incremental load statistics. It holds lists of dimension, M2M, facts and
 * save point stats, all stored as given, and offers name lookups for dimensions and facts.
 */
package rallemex.dorvefen.olap.schema.stats;

import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapIncrLoadStats {
	private final List<OlapDimensionStats> dimensions;
	private final List<OlapM2MsStats> m2ms;
	private final List<OlapFactsStats> facts;
	private final List<OlapSavePointStats> savePoints;

	public OlapIncrLoadStats(List<OlapDimensionStats> dimensions, List<OlapM2MsStats> m2ms, List<OlapFactsStats> facts,
							 List<OlapSavePointStats> savePoints) {
		this.dimensions = dimensions;
		this.m2ms = m2ms;
		this.facts = facts;
		this.savePoints = savePoints;
	}

	public List<OlapDimensionStats> getDimensions() {
		return dimensions;
	}

	/**
	 * Scans linearly using OlapCaseInsensitiveName.equals and returns the first match, or null
	 * when none matches.
	 */
	public @Nullable OlapDimensionStats getDimension(String name) {
		for (OlapDimensionStats dimension : dimensions) {
			if (OlapCaseInsensitiveName.equals(dimension.getName(), name)) return dimension;
		}

		return null;
	}

	public List<OlapM2MsStats> getM2Ms() {
		return m2ms;
	}

	public List<OlapFactsStats> getFacts() {
		return facts;
	}

	/**
	 * This overload of getFacts finds a single facts entry by name, with the same matching rule.
	 * When two entries match, the earlier one is returned.
	 */
	public @Nullable OlapFactsStats getFacts(String name) {
		for (OlapFactsStats fact : facts) {
			if (OlapCaseInsensitiveName.equals(fact.getName(), name)) return fact;
		}

		return null;
	}

	public List<OlapSavePointStats> getSavePoints() {
		return savePoints;
	}
}
