/*
 * Aggregates statistics for one facts table: partitioning and file-storage flags, an optional cell
 * count, unresolved row figures, partition stats and per-level bitmap stats. Most totals are
 * derived on each call by summing the matching partition getter over every partition, so they
 * always match the current list. getRamSize combines bitmap RAM, column RAM and unresolved row RAM
 * into one figure.
 */
package rallemex.dorvefen.olap.schema.stats;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapFactsStats {
	private final String name;
	private final boolean tablePartitioned;
	private final boolean levelPartitioned;
	private final boolean indexInFiles;
	private final boolean factsInFiles;
	/**
	 * A boxed Double, so an unknown cell count can be passed as null instead of a number.
	 */
	private final @Nullable Double cellCount;

	/**
	 * Unresolved rows are recorded for the whole facts table, not per partition, so getRowCount
	 * does not include them.
	 */
	private final long unresolvedRowCount;
	private final long unresolvedRowRamSize;

	private final List<OlapFactsPartitionStats> partitions;

	/**
	 * Kept apart from partitions: none of the partition-summing getters read from it.
	 */
	private final OlapFactsLevelsBitmapsStats statsPerLevel;

	public OlapFactsStats(String name, boolean tablePartitioned, boolean levelPartitioned, boolean indexInFiles,
						  boolean factsInFiles, @Nullable Double cellCount, long unresolvedRowCount, long unresolvedRowRamSize,
						  List<OlapFactsPartitionStats> partitions, OlapFactsLevelsBitmapsStats statsPerLevel) {
		this.name = name;
		this.tablePartitioned = tablePartitioned;
		this.levelPartitioned = levelPartitioned;
		this.indexInFiles = indexInFiles;
		this.factsInFiles = factsInFiles;
		this.cellCount = cellCount;

		this.unresolvedRowCount = unresolvedRowCount;
		this.unresolvedRowRamSize = unresolvedRowRamSize;

		this.partitions = partitions;

		this.statsPerLevel = statsPerLevel;
	}

	public String getName() {
		return name;
	}

	/**
	 * True when either kind of partitioning is set. For example, table false and level true gives
	 * true.
	 */
	public boolean isPartitioned() {
		return isTablePartitioned() || isLevelPartitioned();
	}

	public boolean isTablePartitioned() {
		return tablePartitioned;
	}

	public boolean isLevelPartitioned() {
		return levelPartitioned;
	}

	public boolean isIndexInFiles() {
		return indexInFiles;
	}

	public boolean isFactsInFiles() {
		return factsInFiles;
	}

	public @Nullable Double getCellCount() {
		return cellCount;
	}

	public long getUnresolvedRowCount() {
		return unresolvedRowCount;
	}

	public long getUnresolvedRowRamSize() {
		return unresolvedRowRamSize;
	}

	public List<OlapFactsPartitionStats> getPartitions() {
		return partitions;
	}

	public long getPartitionCount() {
		return partitions.size();
	}

	/**
	 * Sums row counts over all partitions, and an empty list gives 0.
	 */
	public long getRowCount() {
		long count = 0;
		for (OlapFactsPartitionStats partition : partitions) {
			count += partition.getRowCount();
		}

		return count;
	}

	public long getBitmapCount() {
		long count = 0;
		for (OlapFactsPartitionStats partition : partitions) {
			count += partition.getBitmapCount();
		}

		return count;
	}

	public long getBitmapsRamSize() {
		long size = 0;
		for (OlapFactsPartitionStats partition : partitions) {
			size += partition.getBitmapsRamSize();
		}

		return size;
	}

	public long getColumnsRamSize() {
		long size = 0;
		for (OlapFactsPartitionStats partition : partitions) {
			size += partition.getColumnsRamSize();
		}

		return size;
	}

	public long getColumnsFilesSize() {
		long size = 0;
		for (OlapFactsPartitionStats partition : partitions) {
			size += partition.getColumnsFilesSize();
		}

		return size;
	}

	public long getReverseIndexRamSize() {
		long size = 0;
		for (OlapFactsPartitionStats partition : partitions) {
			size += partition.getReverseIndexRamSize();
		}

		return size;
	}

	public long getReverseIndexFilesSize() {
		long size = 0;
		for (OlapFactsPartitionStats partition : partitions) {
			size += partition.getReverseIndexFilesSize();
		}

		return size;
	}

	public long getBitmapsFilesSize() {
		long size = 0;
		for (OlapFactsPartitionStats partition : partitions) {
			size += partition.getBitmapsFilesSize();
		}

		return size;
	}

	public long getBitmapsFilesLostSize() {
		long size = 0;
		for (OlapFactsPartitionStats partition : partitions) {
			size += partition.getBitmapsFilesLostSize();
		}

		return size;
	}

	public OlapFactsLevelsBitmapsStats getStatsPerLevel() {
		return statsPerLevel;
	}

	/**
	 * Excludes reverse index RAM and all file sizes. Bitmaps 100, columns 250 and unresolved 50
	 * give 400.
	 */
	public long getRamSize() {
		return getBitmapsRamSize() + getColumnsRamSize() + getUnresolvedRowRamSize();
	}
}
