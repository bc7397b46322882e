package rallemex.dorvefen.olap.component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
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
	void crossJoinKeepsTheExistingTuples() {
		OlapResSelectStatementDataSet result = rows("CrossJoin([Geo].[Region].[Region].Members, [Geo].[Geo].[City].Members)");
		assertEquals(List.of("Europe", "Europe", "America", "America"), names(result.getRowAxis()));
		assertEquals("Berlin", result.getRowAxis().getTuples().get(1).getMember(1).getName(OlapCsvMdxTest.context.getNameContext()));
		assertEquals(List.of(15.0, 20.0, 30.0, 7.0), cells(result));
	}
}
