package rallemex.dorvefen.olap.component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rallemex.dorvefen.olap.component.OlapCsvMdxTest.cell;
import static rallemex.dorvefen.olap.component.OlapCsvMdxTest.names;
import static rallemex.dorvefen.olap.component.OlapCsvMdxTest.select;

/**
 * The MDX functions moving along the hierarchies (Members, Children, Parent, CurrentMember,
 * DefaultMember, tuples of them, Descendants, Ancestor, Hierarchize, Drilldown..., AddCalculatedMembers,
 * Except) over the "Sales" schema:
 * Geo.Geo is World > Europe (Paris 15, Berlin 20), America (NYC 30, Lima 7).
 */
class OlapCsvMdxNavigationFunctionsTest {

	@BeforeAll
	static void load() throws Exception {
		OlapCsvMdxTest.load();
	}

	static OlapResSelectStatementDataSet rows(String set) {
		return select("SELECT [Measures].[Amount] ON 0, " + set + " ON 1 FROM [Sales]");
	}

	static List<Double> cells(OlapResSelectStatementDataSet result) {
		List<Double> cells = new ArrayList<>();
		for (int ii = 0; ii < result.getRowAxis().getTupleCount(); ii++) {
			cells.add(cell(result, ii));
		}
		return cells;
	}

	@Test
	void membersChildrenParentAndAllMember() {
		assertEquals(List.of("Europe", "America"), names(rows("[Geo].[Geo].[Region].Members").getRowAxis()));
		assertEquals(List.of("Paris", "Berlin"), names(rows("[Geo].[Geo].[Europe].Children").getRowAxis()));
		// [All] is the all member, whatever its name: it aggregates every fact
		OlapResSelectStatementDataSet result = rows("{[Geo].[Geo].[Paris].Parent, [Geo].[Geo].[All]}");
		assertEquals(List.of("Europe", "World"), names(result.getRowAxis()));
		assertEquals(List.of(35.0, 72.0), cells(result));
	}

	@Test
	void defaultMemberWithAndWithoutParentheses() {
		OlapResSelectStatementDataSet result = rows("{[Geo].[Geo].defaultMember, [Geo].[Region].DefaultMember()}");
		assertEquals(List.of("World", "All Regions"), names(result.getRowAxis()));
		assertEquals(List.of(72.0, 72.0), cells(result));
	}

	@Test
	void currentMemberInCalculatedMember() {
		OlapResSelectStatementDataSet result = select(
				"WITH MEMBER [Measures].[Region Amount] AS Sum({[Geo].[Geo].CurrentMember.Parent}, [Measures].[Amount])\n" +
				"SELECT [Measures].[Region Amount] ON 0, [Geo].[Geo].[City].Members ON 1 FROM [Sales]");
		// the cities of Europe (35) then of America (37)
		assertEquals(List.of(35.0, 35.0, 37.0, 37.0), cells(result));
	}

	@Test
	void tupleOfMemberExpressions() {
		// the share of the region: Paris 15 / 35, Berlin 20 / 35, NYC 30 / 37, Lima 7 / 37
		OlapResSelectStatementDataSet result = select(
				"WITH MEMBER [Measures].[Share] AS [Measures].[Amount] / ([Measures].[Amount], [Geo].[Geo].CurrentMember.Parent)\n" +
				"SELECT [Measures].[Share] ON 0, [Geo].[Geo].[City].Members ON 1 FROM [Sales]");
		assertEquals(List.of(15 / 35.0, 20 / 35.0, 30 / 37.0, 7 / 37.0), cells(result));
		// World (72) + the row: Europe 72 + 35, America 72 + 37
		result = select("WITH MEMBER [Measures].[x] AS ([Measures].[Amount], [Geo].[Geo].DefaultMember) + ([Measures].[Amount], [Geo].[Geo].CurrentMember)\n" +
				"SELECT [Measures].[x] ON 0, [Geo].[Geo].[Region].Members ON 1 FROM [Sales]");
		assertEquals(List.of(107.0, 109.0), cells(result));
		// World has no parent: an empty cell; Paris's parent is Europe (35)
		result = select("WITH MEMBER [Measures].[x] AS ([Measures].[Amount], [Geo].[Geo].CurrentMember.Parent)\n" +
				"SELECT [Measures].[x] ON 0, {[Geo].[Geo].[All], [Geo].[Geo].[Paris]} ON 1 FROM [Sales]");
		assertEquals(Arrays.asList(null, 35.0), cells(result));
	}

	@Test
	void descendantsToLevelAtDistanceAndFlags() {
		assertEquals(List.of("NYC", "Lima"), names(rows("Descendants([Geo].[Geo].[America], [Geo].[Geo].[City])").getRowAxis()));
		assertEquals(List.of("Europe", "America"), names(rows("Descendants([Geo].[Geo].[All], 1)").getRowAxis()));
		// no level: the member and all its descendants
		assertEquals(List.of("Europe", "Paris", "Berlin"), names(rows("Descendants([Geo].[Geo].[Europe])").getRowAxis()));
		assertEquals(List.of("Europe", "America"), names(rows("Descendants([Geo].[Geo].[All], [Geo].[Geo].[Region], SELF)").getRowAxis()));
		assertEquals(List.of("Paris", "Berlin", "NYC", "Lima"), names(rows("Descendants([Geo].[Geo].[All], 1, AFTER)").getRowAxis()));
		assertEquals(List.of("World", "Europe", "America"), names(rows("Descendants([Geo].[Geo].[All], 1, SELF_AND_BEFORE)").getRowAxis()));
		// the leaves down to the level: none above the cities
		assertEquals(List.of("Paris", "Berlin", "NYC", "Lima"), names(rows("Descendants([Geo].[Geo].[All], [Geo].[Geo].[City], LEAVES)").getRowAxis()));
		assertEquals(List.of(), names(rows("Descendants([Geo].[Geo].[All], 1, LEAVES)").getRowAxis()));
		// a level of another hierarchy
		assertEquals(OlapErrorCode.DESCENDANTS_INVALID_LEVEL, OlapCsvMdxErrorTest.errorCode("SELECT [Measures].[Amount] ON 0, Descendants([Geo].[Geo].[Europe], [Geo].[Region].[Region]) ON 1 FROM [Sales]"));
	}

	@Test
	void ancestorByLevelAndDistance() {
		// Lima's region America (37), two steps up World (72); three steps up: null, skipped in the set
		OlapResSelectStatementDataSet result = rows("{Ancestor([Geo].[Geo].[Lima], [Geo].[Geo].[Region]), Ancestor([Geo].[Geo].[Lima], 2), Ancestor([Geo].[Geo].[Lima], 3)}");
		assertEquals(List.of("America", "World"), names(result.getRowAxis()));
		assertEquals(List.of(37.0, 72.0), cells(result));
	}

	@Test
	void hierarchizeBeforeAndAfterChildren() {
		String set = "{[Geo].[Geo].[Lima], [Geo].[Geo].[Europe], [Geo].[Geo].[America], [Geo].[Geo].[Paris], [Geo].[Geo].[All]}";
		assertEquals(List.of("World", "Europe", "Paris", "America", "Lima"), names(rows("Hierarchize(" + set + ")").getRowAxis()));
		assertEquals(List.of("Paris", "Europe", "Lima", "America", "World"), names(rows("Hierarchize(" + set + ", POST)").getRowAxis()));
	}

	@Test
	void drilldownLevelAndMember() {
		// without level: the lowest level of the set (Region) is drilled
		assertEquals(List.of("World", "Europe", "Paris", "Berlin"), names(rows("DrilldownLevel({[Geo].[Geo].[All], [Geo].[Geo].[Europe]})").getRowAxis()));
		// with a level: its members only
		assertEquals(List.of("World", "Europe", "Paris", "Berlin", "Paris"),
				names(rows("DrilldownLevel({[Geo].[Geo].[All], [Geo].[Geo].[Europe], [Geo].[Geo].[Paris]}, [Geo].[Geo].[Region])").getRowAxis()));
		// the calculated children only with INCLUDE_CALC_MEMBERS
		String other = "WITH MEMBER [Geo].[Geo].[Europe].[Other] AS 1\nSELECT [Measures].[Amount] ON 0, ";
		assertEquals(List.of("Europe", "Paris", "Berlin", "Other"), names(select(other + "DrilldownLevel({[Geo].[Geo].[Europe]},,,INCLUDE_CALC_MEMBERS) ON 1 FROM [Sales]").getRowAxis()));
		assertEquals(List.of("Europe", "Paris", "Berlin"), names(select(other + "DrilldownLevel({[Geo].[Geo].[Europe]}) ON 1 FROM [Sales]").getRowAxis()));

		// RECURSIVE: America, a child of World, is drilled too
		assertEquals(List.of("World", "Europe", "America", "NYC", "Lima"),
				names(rows("DrilldownMember({[Geo].[Geo].[All]}, {[Geo].[Geo].[All], [Geo].[Geo].[America]}, RECURSIVE)").getRowAxis()));
		// a member already followed by its children is not drilled again
		assertEquals(List.of("Europe", "Paris", "America", "NYC", "Lima"),
				names(rows("DrilldownMember({[Geo].[Geo].[Europe], [Geo].[Geo].[Paris], [Geo].[Geo].[America]}, {[Geo].[Geo].[Europe], [Geo].[Geo].[America]})").getRowAxis()));
	}

	@Test
	void drilldownMemberTopAndBottom() {
		String regions = "{[Geo].[Geo].[Europe], [Geo].[Geo].[America]}";
		OlapResSelectStatementDataSet top = rows("DrilldownMemberTop(" + regions + ", " + regions + ", 1, [Measures].[Amount])");
		assertEquals(List.of("Europe", "Berlin", "America", "NYC"), names(top.getRowAxis()));
		assertEquals(List.of("Europe", "America", "Lima"), names(rows("DrilldownMemberBottom(" + regions + ", {[Geo].[Geo].[America]}, 1, [Measures].[Amount])").getRowAxis()));

		// each region has 2 cities: a bound of 1 leaves one out (marked for drilldown stop), a bound of 2 none
		assertTrue(top.createGviQueryMetaInformation(null).isMarkedForDrilldownStop());
		assertFalse(rows("DrilldownMemberTop(" + regions + ", " + regions + ", 2, [Measures].[Amount])").createGviQueryMetaInformation(null).isMarkedForDrilldownStop());
	}

	@Test
	void addCalculatedMembersAndExcept() {
		OlapResSelectStatementDataSet result = select("WITH MEMBER [Geo].[Geo].[Europe].[Other] AS 1\n" +
				"SELECT [Measures].[Amount] ON 0, AddCalculatedMembers([Geo].[Geo].[City].Members) ON 1 FROM [Sales]");
		assertEquals(List.of("Paris", "Berlin", "NYC", "Lima", "Other"), names(result.getRowAxis()));
		assertEquals(1.0, cell(result, 4));

		assertEquals(List.of("Berlin", "Lima"), names(rows("Except([Geo].[Geo].[City].Members, {[Geo].[Geo].[Paris], [Geo].[Geo].[NYC]})").getRowAxis()));
		// duplicates go, unless ALL
		String twice = "{[Geo].[Geo].[Lima], [Geo].[Geo].[Berlin], [Geo].[Geo].[Lima]}";
		assertEquals(List.of("Lima", "Berlin"), names(rows("Except(" + twice + ", {[Geo].[Geo].[Paris]})").getRowAxis()));
		assertEquals(List.of("Lima", "Berlin", "Lima"), names(rows("Except(" + twice + ", {[Geo].[Geo].[Paris]}, ALL)").getRowAxis()));
	}
}
