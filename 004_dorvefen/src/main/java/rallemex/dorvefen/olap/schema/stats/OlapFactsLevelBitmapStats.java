/*
 * Accumulates bitmap statistics for one hierarchy level across partitions. Each addForPartition
 * call appends one Partition record, and each getter sums one field over all records, so totals
 * grow as partitions are added. The average word count divides total words by total members, not
 * by the number of partitions.
 */
package rallemex.dorvefen.olap.schema.stats;

import java.util.ArrayList;
import java.util.List;

public class OlapFactsLevelBitmapStats {
	private final String hierarchy;
	private final String level;

	private final List<Partition> partitions = new ArrayList<>();

	public OlapFactsLevelBitmapStats(String hierarchy, String level) {
		this.hierarchy = hierarchy;
		this.level = level;
	}

	/**
	 * Appends without checking for duplicates, so reporting the same partition twice counts it
	 * twice in every total.
	 */
	public void addForPartition(long memberCount, long bitmapsWordCount, long bitmapsRamSize, long bitmapsFilesSize, long bitmapsFilesLostSize) {
		// Partition's constructor takes the lost size before the files size and the RAM size last,
		// so the arguments are passed in that order rather than in this method's order.
		partitions.add(new Partition(memberCount, bitmapsWordCount, bitmapsFilesLostSize, bitmapsFilesSize,
			bitmapsRamSize));
	}

	public String getHierarchy() {
		return hierarchy;
	}

	public String getLevel() {
		return level;
	}

	public long getMemberCount() {
		long count = 0;
		for (Partition partition : partitions) {
			count += partition.memberCount;
		}
		return count;
	}

	public long getBitmapsWordCount() {
		long count = 0;
		for (Partition partition : partitions) {
			count += partition.bitmapsWordCount;
		}
		return count;
	}

	public long getBitmapsRamSize() {
		long count = 0;
		for (Partition partition : partitions) {
			count += partition.bitmapsRamSize;
		}
		return count;
	}

	public long getBitmapsFilesSize() {
		long count = 0;
		for (Partition partition : partitions) {
			count += partition.bitmapsFilesSize;
		}
		return count;
	}

	public long getBitmapsFilesLostSize() {
		long count = 0;
		for (Partition partition : partitions) {
			count += partition.bitmapsFilesLostSize;
		}
		return count;
	}

	/**
	 * An empty list returns 0 early. Partitions of (10 members, 40 words) and (30 members, 80
	 * words) give 120 / 40 = 3, with the cast truncating toward zero. A zero member total gives 0
	 * for 0/0, because NaN casts to 0, and gives Long.MAX_VALUE when words are positive, because
	 * the cast of infinity does that.
	 */
	public long getBitmapsAverageWordCount() {
		if (partitions.isEmpty()) {
			return 0;
		}

		double sum = 0;
		double count = 0;
		for (Partition partition : partitions) {
			sum += partition.bitmapsWordCount;
			count += partition.memberCount;
		}

		return (long) (sum / count);
	}

	/**
	 * Immutable per-partition record whose fields are package-private, so the outer class's sums
	 * read them directly.
	 */
	static class Partition {
		final long bitmapsRamSize;

		final long bitmapsFilesSize;
		final long bitmapsFilesLostSize;
		final long memberCount;
		final long bitmapsWordCount;

		public Partition(long memberCount, long bitmapsWordCount, long bitmapsFilesLostSize, long bitmapsFilesSize,
						 long bitmapsRamSize) {
			this.memberCount = memberCount;
			this.bitmapsWordCount = bitmapsWordCount;
			this.bitmapsFilesLostSize = bitmapsFilesLostSize;
			this.bitmapsFilesSize = bitmapsFilesSize;
			this.bitmapsRamSize = bitmapsRamSize;
		}
	}
}
