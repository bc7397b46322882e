/*
 * Snapshot of one facts partition. Row and bitmap figures are passed in directly, alongside
 * measure column stats and reverse index stats. The RAM and file sizes of both lists are summed on
 * demand, so each call walks the list stored at construction.
 */
package rallemex.dorvefen.olap.schema.stats;

import java.util.List;

public class OlapFactsPartitionStats {
	private final String name;

	private final long rowCount;
	private final long bitmapCount;
	private final long bitmapsRamSize;

	private final long bitmapsFilesSize;
	private final long bitmapsFilesLostSize;

	/**
	 * Per-measure column stats, the only source for getColumnsRamSize and getColumnsFilesSize.
	 */
	private final List<OlapMeasureStats> measures;
	/**
	 * Uses the same OlapMeasureStats type as measures but feeds only the reverse index totals, so
	 * the two lists are never mixed in a sum.
	 */
	private final List<OlapMeasureStats> reverseIndex;

	public OlapFactsPartitionStats(String name, long rowCount, long bitmapCount, long bitmapsRamSize,
								   long bitmapsFilesSize, long bitmapsFilesLostSize,
								   List<OlapMeasureStats> measures, List<OlapMeasureStats> reverseIndex) {
		this.name = name;
		this.rowCount = rowCount;
		this.bitmapCount = bitmapCount;
		this.bitmapsRamSize = bitmapsRamSize;

		this.bitmapsFilesSize = bitmapsFilesSize;
		this.bitmapsFilesLostSize = bitmapsFilesLostSize;

		this.measures = measures;
		this.reverseIndex = reverseIndex;
	}

	public String getName() {
		return name;
	}

	public long getRowCount() {
		return rowCount;
	}

	public long getBitmapCount() {
		return bitmapCount;
	}

	public long getBitmapsRamSize() {
		return bitmapsRamSize;
	}

	public long getBitmapsFilesSize() {
		return bitmapsFilesSize;
	}

	public long getBitmapsFilesLostSize() {
		return bitmapsFilesLostSize;
	}

	public List<OlapMeasureStats> getMeasures() {
		return measures;
	}

	public List<OlapMeasureStats> getReverseIndex() {
		return reverseIndex;
	}

	/**
	 * Sums the RAM of measure entries only, leaving reverse index RAM to getReverseIndexRamSize.
	 * An empty list gives 0.
	 */
	public long getColumnsRamSize() {
		long size = 0;
		for (OlapMeasureStats measure : measures) {
			size += measure.getRamSize();
		}

		return size;
	}

	public long getColumnsFilesSize() {
		long size = 0;
		for (OlapMeasureStats measure : measures) {
			size += measure.getFilesSize();
		}

		return size;
	}

	/**
	 * Walks reverseIndex rather than measures. Entries sizing 300 and 200 give 500.
	 */
	public long getReverseIndexFilesSize() {
		long size = 0;
		for (OlapMeasureStats reverseIndexStats : reverseIndex) {
			size += reverseIndexStats.getFilesSize();
		}

		return size;
	}

	public long getReverseIndexRamSize() {
		long size = 0;
		for (OlapMeasureStats reverseIndexStats : reverseIndex) {
			size += reverseIndexStats.getRamSize();
		}

		return size;
	}
}
