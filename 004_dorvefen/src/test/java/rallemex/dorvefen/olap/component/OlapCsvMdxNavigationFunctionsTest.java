package rallemex.dorvefen.olap.component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static rallemex.dorvefen.olap.component.OlapCsvMdxTest.cell;
import static rallemex.dorvefen.olap.component.OlapCsvMdxTest.names;
import static rallemex.dorvefen.olap.component.OlapCsvMdxTest.select;

/**
 * The MDX functions moving along the hierarchies (Members, Children, Parent, CurrentMember,
 * DefaultMember, Hierarchize, Drilldown..., AddCalculatedMembers, Except) over the "Sales" schema:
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
}
