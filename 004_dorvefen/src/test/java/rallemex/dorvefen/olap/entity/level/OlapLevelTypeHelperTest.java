package rallemex.dorvefen.olap.entity.level;

import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.Test;
import rallemex.common.collection.CdPair;
import rallemex.dorvefen.enums.OlapLevelType;

import java.util.List;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OlapLevelTypeHelperTest {

	/**
	 * September 2024 starts on a Sunday: its weeks start on the Mondays 26 Aug, 2, 9, 16, 23 and
	 * 30 Sep, the last one holding 30 Sep.
	 */
	@Test
	void weeksOfAMonthStartingMidWeekReachTheMonthEnd() {
		List<CdPair<String, LocalDateTime>> weeks = OlapLevelTypeHelper.getDates(OlapLevelType.WEEK, "yyyy-MM-dd", Locale.ENGLISH,
				new LocalDateTime(2024, 1, 1, 0, 0), new LocalDateTime(2025, 1, 1, 0, 0), OlapLevelType.MONTH, new LocalDateTime(2024, 9, 1, 0, 0));

		assertEquals(6, weeks.size());
		assertEquals("2024-08-26", weeks.get(0).fst);
		assertEquals("2024-09-30", weeks.get(5).fst);
	}
}
