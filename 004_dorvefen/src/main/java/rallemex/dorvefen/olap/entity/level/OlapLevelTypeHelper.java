/*
 * Splits a time range into consecutive buckets of one level type and returns each bucket's member
 * name with its start. Without a parent level, the buckets cover the whole dimension range from
 * dimStartTime to dimEndTime. With a parent level, they cover only one parent bucket, starting at
 * parentLevelStartDate or dimStartTime. Each bucket runs from its aligned start to
 * level.getNextDate of that start, and only buckets that CdJodaTimeUtil.isInBound accepts for the
 * dimension range are kept.
 */
package rallemex.dorvefen.olap.entity.level;

import rallemex.common.collection.CdPair;
import rallemex.common.exception.CdRuntimeException;
import rallemex.dorvefen.enums.OlapLevelType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;
import org.joda.time.CdJodaTimeUtil;
import org.joda.time.LocalDateTime;

public abstract class OlapLevelTypeHelper {

	public static List<CdPair<String, LocalDateTime>> getDates(OlapLevelType level, String levelNameFormat, Locale levelNameLocale, LocalDateTime dimStartTime, LocalDateTime dimEndTime, @Nullable OlapLevelType parentLevel, @Nullable LocalDateTime parentLevelStartDate) {
		// The level must be finer than its parent: from dimStartTime, its next boundary has to
		// come strictly before the parent's, or the call fails.
		if (parentLevel != null && !level.getNextDate(dimStartTime).isBefore(parentLevel.getNextDate(dimStartTime))) {
			throw new CdRuntimeException("Level should be properly ordered: this:[" + level + "] / parent:[" + parentLevel + "]");
		}

		// parent bucket start
		LocalDateTime currentBucketStart = parentLevelStartDate == null ? dimStartTime : parentLevelStartDate;
		// Aligning the start to the level gives every bucket a boundary that is valid for this
		// level type.
		currentBucketStart = level.transformToValidDate(currentBucketStart);

		// Without a parent the whole dimension range is one bucket; otherwise iteration stops at
		// the parent's next boundary, counted from the parent start before its alignment.
		final LocalDateTime bucketEndDate = parentLevel == null ? dimEndTime : parentLevel.getNextDate(parentLevelStartDate == null ? dimStartTime : parentLevelStartDate);

		List<CdPair<String, LocalDateTime>> children = new ArrayList<>();

		// A do-while computes at least one bucket, even when the start is already at or past
		// bucketEndDate.
		do {
			// building current bucket [start,end)
			final LocalDateTime currentBucketEnd = level.getNextDate(currentBucketStart);

			// A bucket the bound check rejects is skipped, but iteration still moves past it.
			if (CdJodaTimeUtil.isInBound(dimStartTime, dimEndTime, currentBucketStart, currentBucketEnd)) {
				// create child name
				final String name = level.getMemberNameFor(levelNameFormat, levelNameLocale, currentBucketStart);
				children.add(new CdPair<>(name, currentBucketStart));
			}
			// Each bucket's end becomes the next bucket's start, so the buckets leave no gaps and
			// do not overlap.
			currentBucketStart = currentBucketEnd;
		} while (currentBucketStart.isBefore(bucketEndDate));

		return children;
	}
}
