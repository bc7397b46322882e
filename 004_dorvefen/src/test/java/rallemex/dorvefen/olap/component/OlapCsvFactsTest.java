package rallemex.dorvefen.olap.component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.builder.model.builders.facts.OlapBuilderFactMemberSingleLineSolver;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaStats;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaStatsStatus;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The facts of the "Sales" schema: the schema statistics after the load, the NON EMPTY
 * crossjoin that rests on the facts, and the member line of a fact row.
 */
class OlapCsvFactsTest {

	static OlapCsvSalesFixture fixture;
	static OlapEngineRequestContext context;

	@BeforeAll
	static void load() throws Exception {
		fixture = OlapCsvSalesFixture.get();
		context = fixture.newRequestContext();
		OlapCsvMdxTest.context = context;
		OlapCsvMdxTest.schema = fixture.engine.getAuthorizedSchema(context, DorveFenSchemaAccessLockMode.NONE, OlapCsvSalesFixture.SCHEMA);
	}

	@Test
	void statisticsOfTheLoadedSchema() {
		final OlapSchemaStats refreshed = context.refreshSchemaStatistics(OlapCsvSalesFixture.SCHEMA);
		assertEquals(OlapSchemaStatsStatus.UP_TO_DATE, refreshed.getStatus());
		assertEquals(1, refreshed.getTotalDimensionCount());
		assertEquals(1, refreshed.getTotalFactCount());
		assertEquals(5, refreshed.getTotalRowCount());
		// Geo: World, 2 regions, 4 cities; Region: All Regions, 2 regions
		assertEquals(10, refreshed.getTotalMemberCount());
		assertTrue(refreshed.getTotalRamSize() > 0);

		// the statistics the engine gives for the loaded schemas are the latest ones
		final OlapSchemaStats loaded = fixture.engine.getLoadedSchemaStatistics(context.asRuntimeContext(), OlapCsvSalesFixture.SCHEMA);
		assertEquals(5, loaded.getTotalRowCount());
		assertEquals(10, loaded.getTotalMemberCount());
	}

	@Test
	void nonEmptyCrossJoinKeepsTheTuplesWithFacts() {
		final String crossJoin = "[Geo].[Region].[Region].AllMembers * [Geo].[Geo].[City].AllMembers";
		final OlapResSelectStatementDataSet all = OlapCsvMdxTest.select("SELECT [Measures].[Amount] ON 0, " + crossJoin + " ON 1 FROM [Sales]");
		assertEquals(8, all.getRowAxis().getTupleCount());

		final OlapResSelectStatementDataSet nonEmpty = OlapCsvMdxTest.select("SELECT [Measures].[Amount] ON 0, NON EMPTY " + crossJoin + " ON 1 FROM [Sales]");
		assertEquals(List.of("Europe", "Europe", "America", "America"), OlapCsvMdxTest.names(nonEmpty.getRowAxis()));
		assertEquals(15.0, OlapCsvMdxTest.cell(nonEmpty, 0));
		assertEquals(20.0, OlapCsvMdxTest.cell(nonEmpty, 1));
		assertEquals(30.0, OlapCsvMdxTest.cell(nonEmpty, 2));
		assertEquals(7.0, OlapCsvMdxTest.cell(nonEmpty, 3));
	}

	@Test
	void lineUnresolvedInOneSlotStaysUnresolvedWhenAnotherGetsSeveralMembers() {
		final List<OlapTuple> cities = OlapCsvMdxTest.select("SELECT [Measures].[Amount] ON 0, [Geo].[Geo].[City].Members ON 1 FROM [Sales]").getRowAxis().getTuples();
		final OlapBuilderFactMemberSingleLineSolver line = new OlapBuilderFactMemberSingleLineSolver(2);
		line.set(0, (OlapMember) null);
		assertTrue(line.set(1, new OlapMember[] { cities.get(0).getMember(0), cities.get(1).getMember(0) }).isUnresolved());
	}
}
