package rallemex.dorvefen.ux.common.model;

import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A server model read back from the values the client sends (as toUxValue sent them).
 */
class UxModelTypeTest {

	static class Planning {
		List<TimeUnit> units;
		List<Date> days;
	}

	@Test
	void listItemsGetTheTypeOfTheirList() {
		final UxModeTypeRepository repository = new UxModeTypeRepository();
		repository.getTypeForServerModelClass(Planning.class);
		final Map<String, Object> values = new LinkedHashMap<>();
		values.put("units", List.of("DAYS", "HOURS"));
		values.put("days", List.of(0L, 86_400_000L));

		final Planning planning = (Planning) repository.convertToServerModel(null, UxModel.create("Planning", 1, values));

		assertEquals(List.of(TimeUnit.DAYS, TimeUnit.HOURS), planning.units);
		assertEquals(List.of(new Date(0L), new Date(86_400_000L)), planning.days);
	}
}
