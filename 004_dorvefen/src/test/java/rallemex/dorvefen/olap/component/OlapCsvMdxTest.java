package rallemex.dorvefen.olap.component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.common.exception.ICdException;
import rallemex.common.mdx.scanner.CdMdxLocation;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxStatementCompilationInfo;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.dorvefen.olap.entity.result.OlapResAxis;
import rallemex.dorvefen.olap.entity.result.OlapResCell;
import rallemex.dorvefen.olap.entity.result.OlapResDrillthroughStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.goodies.codecompletion.OlapCodeCompletion;
import rallemex.dorvefen.olap.goodies.codecompletion.OlapCodeCompletionCubeContextInfo;
import rallemex.dorvefen.olap.goodies.codecompletion.OlapCodeCompletionSuggestion;
import rallemex.dorvefen.olap.goodies.drillthrough.OlapDrillthroughCollection;
import rallemex.dorvefen.olap.goodies.drillthrough.OlapDrillthroughCollectionRow;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.pub.olap.IOlapNumeric;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.tidytable.MdxTidyTable;
import rallemex.dorvefen.tidytable.MdxTidyTableHelper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * MDX over the "Sales" schema, compiled and executed through OlapEngineMdxHelper.
 */
class OlapCsvMdxTest {

	/**
	 * Loaded once and shared with other test classes through the static helpers below.
	 */
	static OlapEngineRequestContext context;
	static OlapSchema schema;

	@BeforeAll
	static void load() throws Exception {
		OlapCsvSalesFixture fixture = OlapCsvSalesFixture.get();
		context = fixture.newRequestContext();
		schema = fixture.engine.getAuthorizedSchema(context, DorveFenSchemaAccessLockMode.NONE, OlapCsvSalesFixture.SCHEMA);
	}

	/**
	 * Does not check for errors, so tests that expect an error result can use it.
	 */
	static OlapResStatementDataSet run(String mdx) {
		OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(context);
		OlapEngineMdxStatementCompilationInfo compiled = helper.compileMdxStatement(OlapCsvSalesFixture.SCHEMA, mdx, null);
		return helper.executeMdxStatement(compiled, schema);
	}

	/**
	 * On an error result, fails with the engine's exception text.
	 */
	static OlapResSelectStatementDataSet select(String mdx) {
		OlapResStatementDataSet result = run(mdx);
		assertFalse(result.isError(), () -> String.valueOf(result.getException()));
		return assertInstanceOf(OlapResSelectStatementDataSet.class, result);
	}

	/**
	 * Reads only the first member of each tuple, in axis order.
	 */
	static List<String> names(OlapResAxis axis) {
		OlapNameContext names = context.getNameContext();
		List<String> list = new ArrayList<>();
		for (OlapTuple tuple : axis.getTuples()) {
			list.add(tuple.getMember(0).getName(names));
		}
		return list;
	}

	/**
	 * Returns null for an empty cell. Otherwise the VALUE property must be numeric.
	 */
	static Double cell(OlapResSelectStatementDataSet result, int ordinal) {
		OlapResCell cell = result.getCells().getCell(ordinal);
		if (cell.isEmpty()) {
			return null;
		}
		return ((IOlapNumeric) cell.getRequestPropertyValue(OlapIntrinsicCellProperties.VALUE)).doubleValue();
	}

	/**
	 * The value of the expression, as the one cell of a calculated measure.
	 */
	static Double value(String expression) {
		// The expression becomes a calculated measure on the only axis. Its single cell, ordinal
		// 0, is evaluated at the default members of every other hierarchy.
		return cell(select("WITH MEMBER [Measures].[x] AS " + expression + "\nSELECT [Measures].[x] ON 0 FROM [Sales]"), 0);
	}

	@Test
	void selectWithTwoAxesSlicerCalculatedMemberAndSet() {
		OlapResSelectStatementDataSet result = select(
				"WITH MEMBER [Measures].[Double] AS [Measures].[Amount] * 2\n" +
				"     SET [Big Cities] AS Filter([Geo].[Geo].[City].AllMembers, [Measures].[Amount] > 10)\n" +
				"SELECT {[Measures].[Amount], [Measures].[Double]} ON COLUMNS,\n" +
				"       [Big Cities] ON ROWS\n" +
				"FROM [Sales]\n" +
				"WHERE [Geo].[Region].[Europe]");
		assertEquals(2, result.getAxisCount());
		assertTrue(result.isWithSlicer());
		assertEquals(List.of("Amount", "Double"), names(result.getColumnAxis()));
		// NYC (30) is not in Europe; the cities come in the order of the rows
		assertEquals(List.of("Paris", "Berlin"), names(result.getRowAxis()));
		// The column index varies fastest: (Paris, Amount) 15, (Paris, Double) 30, (Berlin,
		// Amount) 20, (Berlin, Double) 40.
		assertEquals(15.0, cell(result, 0));
		assertEquals(30.0, cell(result, 1));
		assertEquals(20.0, cell(result, 2));
		assertEquals(40.0, cell(result, 3));
	}

	@Test
	void selectCitiesAndCrossJoinOperator() {
		OlapResSelectStatementDataSet cities = select("SELECT [Measures].[Amount] ON 0, [Geo].[Geo].[City].AllMembers ON 1 FROM [Sales]");
		assertEquals(List.of("Paris", "Berlin", "NYC", "Lima"), names(cities.getRowAxis()));
		assertEquals(15.0, cell(cities, 0));
		assertEquals(7.0, cell(cities, 3));

		OlapResSelectStatementDataSet result = select(
				"SELECT [Measures].[Amount] ON 0,\n" +
				"       [Geo].[Region].[Region].AllMembers * {[Geo].[Geo].[Europe].[Paris], [Geo].[Geo].[America].[Lima]} ON 1\n" +
				"FROM [Sales]");
		// 2 regions × 2 cities gives 4 tuples, including pairs that have no facts.
		assertEquals(4, result.getRowAxis().getTupleCount());
		assertEquals(List.of("Europe", "Europe", "America", "America"), names(result.getRowAxis()));
		assertEquals(15.0, cell(result, 0));
		// (Europe, Lima) and (America, Paris) have no facts, so their cells are empty and read as
		// null.
		assertNull(cell(result, 1));
		assertNull(cell(result, 2));
		assertEquals(7.0, cell(result, 3));
	}

	@Test
	void subSelectFiltersTheFactsOfHierarchiesNotOnAnAxis() {
		// The subselect restricts the total to Paris (15) even though Geo is on no axis of the
		// outer SELECT.
		assertEquals(15.0, cell(select("SELECT [Measures].[Amount] ON 0 FROM (SELECT {[Geo].[Geo].[Paris]} ON 0 FROM [Sales])"), 0));

		OlapResSelectStatementDataSet result = select(
				"SELECT [Measures].[Amount] ON 0, [Geo].[Region].[Region].AllMembers ON 1\n" +
				"FROM (SELECT {[Geo].[Geo].[Paris], [Geo].[Geo].[Lima]} ON 0 FROM [Sales])");
		// Both regions stay. Europe counts only Paris and America only Lima.
		assertEquals(List.of("Europe", "America"), names(result.getRowAxis()));
		assertEquals(15.0, cell(result, 0));
		assertEquals(7.0, cell(result, 1));
	}

	@Test
	void syntaxErrorIsReportedWithItsPosition() {
		String mdx = "SELECT\n  {[Measures].[Amount] ON 0\nFROM [Sales]";
		OlapResStatementDataSet result = run(mdx);
		assertTrue(result.isError());
		ICdException error = result.getException();
		CdMdxLocation location = assertInstanceOf(CdMdxLocation.class, error.getError().getLocation());
		assertEquals(2, location.lineNumber());
		assertEquals(mdx.indexOf("ON 0"), location.offset());
	}

	@Test
	void arithmeticAndIif() {
		assertEquals(7.0, value("1 + 2 * 3"));
		assertEquals(2.5, value("(10 - 5) / 2"));
		// At the default members, Amount is the total 72.
		assertEquals(144.0, value("[Measures].[Amount] * 2"));
		assertEquals(1.0, value("IIF([Measures].[Amount] > 50, 1, 0)"));
		// The tuple pins Lima (7), so the condition is false.
		assertEquals(0.0, value("IIF(([Measures].[Amount], [Geo].[Geo].[America].[Lima]) > 10, 1, 0)"));
	}

	@Test
	void sumFilterBottomCount() {
		// Paris 15 + NYC 30.
		assertEquals(45.0, value("Sum({[Geo].[Geo].[Europe].[Paris], [Geo].[Geo].[America].[NYC]}, [Measures].[Amount])"));
		// Berlin 20 + NYC 30. Paris (15) fails the strict > 15.
		assertEquals(50.0, value("Sum(Filter([Geo].[Geo].[City].AllMembers, [Measures].[Amount] > 15), [Measures].[Amount])"));
		OlapResSelectStatementDataSet result = select(
				"SELECT [Measures].[Amount] ON 0, BottomCount([Geo].[Geo].[City].AllMembers, 2, [Measures].[Amount]) ON 1 FROM [Sales]");
		// BottomCount sorts ascending: Lima 7, Paris 15.
		assertEquals(List.of("Lima", "Paris"), names(result.getRowAxis()));
	}

	@Test
	void drillthroughReturnsTheFactRowsUpToMaxRows() {
		// MAXROWS 2 caps the returned rows but not the count.
		OlapResStatementDataSet result = run("DRILLTHROUGH MAXROWS 2 SELECT [Measures].[Amount] ON 0 FROM [Sales] WHERE [Geo].[Geo].[Europe]");
		assertFalse(result.isError(), () -> String.valueOf(result.getException()));
		OlapDrillthroughCollection collection = assertInstanceOf(OlapResDrillthroughStatementDataSet.class, result).getCollection();
		assertEquals(List.of("Amount"), collection.getHeader().getIdentifiers());
		// Europe has 3 fact rows (Paris 10, Berlin 20, Paris 5): 2 are returned, all 3 are counted
		assertEquals(3, collection.getDrillthroughRowsCount());
		assertTrue(collection.isTruncated());
		List<Double> amounts = new ArrayList<>();
		for (OlapDrillthroughCollectionRow row : collection.getRows()) {
			assertEquals(1, row.size());
			amounts.add(((IOlapNumeric) row.getEntities().get(0)).doubleValue());
		}
		// The rows come back in the order of the fact rows.
		assertEquals(List.of(10.0, 20.0), amounts);
	}

	@Test
	void declaredFunctionsWithAndCreate() {
		OlapResSelectStatementDataSet result = select(
				"WITH FUNCTION twice(x) AS x * 2\n" +
				"     MEMBER [Measures].[x] AS twice([Measures].[Amount] + 1)\n" +
				"SELECT [Measures].[x] ON 0, [Geo].[Region].[Region].AllMembers ON 1 FROM [Sales]");
		// the argument is evaluated in the cell's context (the body of a static function is not)
		assertEquals(72.0, cell(result, 0));
		// Europe (35 + 1) × 2 = 72, America (37 + 1) × 2 = 76.
		assertEquals(76.0, cell(result, 1));

		// The created function is then usable by later statements run with this context: 72 × 3 +
		// 1 = 217.
		OlapResStatementDataSet created = run("CREATE FUNCTION thrice(x) AS x * 3 + 1");
		assertFalse(created.isError(), () -> String.valueOf(created.getException()));
		assertEquals(217.0, value("thrice([Measures].[Amount])"));
	}

	@Test
	void childrenMembersCrossJoinCountAggregate() {
		// Paris 15 + Berlin 20.
		assertEquals(35.0, value("Sum([Geo].[Geo].[Europe].Children, [Measures].[Amount])"));
		assertEquals(2.0, value("Count([Geo].[Geo].[America].Children)"));
		assertEquals(2.0, value("Count([Geo].[Region].[Region].Members)"));
		// only the existing tuples: (Europe, Paris) and (Europe, Berlin)
		assertEquals(2.0, value("Count(CrossJoin([Geo].[Region].[Region].Members, [Geo].[Geo].[Europe].Children))"));
	}

	@Test
	void tidyTableCutOneRowShortReportsTheCut() {
		// 4 cities on the rows
		OlapResSelectStatementDataSet cities = select("SELECT [Measures].[Amount] ON 0, [Geo].[Geo].[City].AllMembers ON 1 FROM [Sales]");
		// A limit of 3 rows over 4 cities cuts one row and sets the flag. A limit of 4, equal to
		// the row count, does not set it.
		MdxTidyTable cut = new MdxTidyTableHelper(null, cities, 3).create();
		assertEquals(3, cut.getRowCount());
		assertTrue(cut.isMaxRowCountReached());
		assertFalse(new MdxTidyTableHelper(null, cities, 4).create().isMaxRowCountReached());
	}

	@Test
	void codeCompletionOfABracketNameWithASpace() {
		OlapCodeCompletionCubeContextInfo info = new OlapCodeCompletionCubeContextInfo(context, schema,
				schema.lookupCubeByName(context.getSchemaPermissions(schema), context.getNameContext(), OlapCsvSalesFixture.CUBE));
		// The cursor sits at the end, inside an unclosed bracket name that contains a space. The
		// suggestion's caption is the bare member name.
		String mdx = "SELECT [Geo].[Region].[All Reg";
		List<String> captions = new ArrayList<>();
		for (OlapCodeCompletionSuggestion suggestion : OlapCodeCompletion.getSuggestions(context.getCurrentPermissions(), context.getNameContext(), 10, info, mdx, mdx.length())) {
			captions.add(suggestion.getCaption());
		}
		assertEquals(List.of("All Regions"), captions);
	}
}
