package rallemex.dorvefen.olap.component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static rallemex.dorvefen.olap.component.OlapCsvMdxNavigationFunctionsTest.cells;
import static rallemex.dorvefen.olap.component.OlapCsvMdxNavigationFunctionsTest.rows;
import static rallemex.dorvefen.olap.component.OlapCsvMdxTest.names;
import static rallemex.dorvefen.olap.component.OlapCsvMdxTest.select;
import static rallemex.dorvefen.olap.component.OlapCsvMdxTest.value;

/**
 * The MDX functions working on the values of the tuples of a set (TopCount, TopPercent, TopSum,
 * Order, NonEmpty, Count, LinRegPoint, VisualTotals) and CrossJoin over the "Sales" schema: Europe
 * (Paris 15, Berlin 20) 35, America (NYC 30, Lima 7) 37, all 72.
 */
class OlapCsvMdxSetValueFunctionsTest {

	@BeforeAll
	static void load() throws Exception {
		OlapCsvMdxTest.load();
	}

	@Test
	void topCountPercentAndSum() {
		String cities = "[Geo].[Geo].[City].Members";
		assertEquals(List.of("NYC", "Berlin"), names(rows("TopCount(" + cities + ", 2, [Measures].[Amount])").getRowAxis()));
		// without expression: the first tuples of the set
		assertEquals(List.of("Paris", "Berlin", "NYC"), names(rows("TopCount(" + cities + ", 3)").getRowAxis()));
		// 30 is under 50% of 72 (36), 30 + 20 is not
		assertEquals(List.of("NYC", "Berlin"), names(rows("TopPercent(" + cities + ", 50, [Measures].[Amount])").getRowAxis()));
		// 30 + 20 reaches 40
		assertEquals(List.of("NYC", "Berlin"), names(rows("TopSum(" + cities + ", 40, [Measures].[Amount])").getRowAxis()));
	}

	@Test
	void topSumDropsATrailingZero() {
		// Lima counts 0: NYC 30 + Berlin 20 reach 40, Paris (15) and Lima (0) are past it
		assertEquals(List.of("NYC", "Berlin"), names(rows("TopSum([Geo].[Geo].[City].Members, 40, IIF([Geo].[Geo].CurrentMember IS [Geo].[Geo].[Lima], 0, [Measures].[Amount]))").getRowAxis()));
	}

	@Test
	void orderKeepsOrBreaksTheHierarchy() {
		// ASC: Europe (35) before America (37), the cities sorted within their region
		assertEquals(List.of("Paris", "Berlin", "Lima", "NYC"), names(rows("Order([Geo].[Geo].[City].Members, [Measures].[Amount])").getRowAxis()));
		assertEquals(List.of("World", "America", "NYC", "Lima", "Europe", "Berlin", "Paris"), names(rows("Order([Geo].[Geo].Members, [Measures].[Amount], DESC)").getRowAxis()));
		assertEquals(List.of("NYC", "Berlin", "Paris", "Lima"), names(rows("Order([Geo].[Geo].[City].Members, [Measures].[Amount], BDESC)").getRowAxis()));
	}

	@Test
	void nonEmptyAndCountExcludeEmpty() {
		OlapResSelectStatementDataSet result = select("SELECT [Measures].[Amount] ON 0, NonEmpty([Geo].[Geo].[City].Members) ON 1 FROM [Sales] WHERE [Geo].[Region].[America]");
		assertEquals(List.of("NYC", "Lima"), names(result.getRowAxis()));
		assertEquals(List.of("Paris", "Berlin"), names(rows("NonEmpty([Geo].[Geo].[City].Members, {[Geo].[Region].[Europe]})").getRowAxis()));
		assertEquals(2.0, value("Count(NonEmpty([Geo].[Geo].[City].Members, [Geo].[Region].[America]))"));
		assertEquals(4.0, value("[Geo].[Geo].[City].Members.Count"));
		// (Lima, Europe) has no fact
		assertEquals(1.0, value("Count({[Geo].[Geo].[Paris], [Geo].[Geo].[Lima]} * {[Geo].[Region].[Europe]}, EXCLUDEEMPTY)"));
	}

	@Test
	void crossJoinKeepsTheExistingTuples() {
		OlapResSelectStatementDataSet result = rows("CrossJoin([Geo].[Region].[Region].Members, [Geo].[Geo].[City].Members)");
		assertEquals(List.of("Europe", "Europe", "America", "America"), names(result.getRowAxis()));
		assertEquals("Berlin", result.getRowAxis().getTuples().get(1).getMember(1).getName(OlapCsvMdxTest.context.getNameContext()));
		assertEquals(List.of(15.0, 20.0, 30.0, 7.0), cells(result));
	}

	@Test
	void linRegPoint() {
		// (x, y): Paris (1, 15), Berlin (2, 20), NYC (2, 30), Lima (2, 7): slope 3 / 0.75 = 4,
		// intercept 18 - 4 * 1.75 = 11, at x = 4: 27
		assertEquals(27.0, value("LinRegPoint(4, [Geo].[Geo].[City].Members, [Measures].[Amount], IIF([Geo].[Geo].CurrentMember IS [Geo].[Geo].[Paris], 1, 2))"));
	}

	@Test
	void visualTotalsAggregateTheShownDescendants() {
		OlapResSelectStatementDataSet result = rows("VisualTotals({[Geo].[Geo].[All], [Geo].[Geo].[Europe], [Geo].[Geo].[Paris], [Geo].[Geo].[America]})");
		// World: Paris 15 + America 37, Europe: Paris only
		assertEquals(List.of(52.0, 15.0, 15.0, 37.0), cells(result));
	}

	@Test
	void visualTotalsFiltersOfTheSameTuplesAreEqual() {
		OlapMember paris = rows("{[Geo].[Geo].[Paris]}").getRowAxis().getTuples().get(0).getMember(0);
		assertEquals(new S_VisualTotalsDef(paris.getTupleDimensionality(), List.of(List.of(paris))),
				new S_VisualTotalsDef(paris.getTupleDimensionality(), List.of(List.of(paris))));
	}
}
