package rallemex.dorvefen.enums;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OlapLevelTypeTest {

	@Test
	void halfHourAndQuarterHourParseFromTheirOwnShortNames() {
		assertEquals(OlapLevelType.HALF_HOUR, OlapLevelType.parseShortName("HH"));
		assertEquals(OlapLevelType.QUARTER_HOUR, OlapLevelType.parseShortName("QH"));
	}
}
