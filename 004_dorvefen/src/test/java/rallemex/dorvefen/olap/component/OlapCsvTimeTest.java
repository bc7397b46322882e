package rallemex.dorvefen.olap.component;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxStatementCompilationInfo;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * A schema "Diary" with a time dimension made by the time wizard from the dates of its CSV table
 * (Year > Month > Day) and the measure Amt.
 */
class OlapCsvTimeTest {

	/**
	 * The 2023-12-31 row is in a year of its own, so the year-to-date of the 2024 months starts
	 * from 0. Per month the sums are Dec 100, Jan 10, Feb 25 (20 + 5) and Mar 10 (7 + 3).
	 */
	static final String CSV = "Date,Amt\n" +
			"2023-12-31,100\n" +
			"2024-01-10,10\n" +
			"2024-02-05,20\n" +
			"2024-02-20,5\n" +
			"2024-03-01,7\n" +
			"2024-03-15,3\n";

	static final String SCHEMA_XML = """
			<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
			<schemaFactory>
			  <schemaDefinition name="Diary">
			    <dataSources>
			      <directoryDS directory="$CSV" name="CSV">
			        <csvDataTable csvseparator="," id="diary" name="diary.csv">
			          <column name="Date" type="DATE" tableType="DATE" selected="true" index="0"/>
			          <column name="Amt" type="DOUBLE" tableType="DOUBLE" selected="true" index="1"/>
			        </csvDataTable>
			      </directoryDS>
			    </dataSources>
			    <dimensions>
			      <timeWizardDimension dataTableId="diary" id="Time" name="Time">
			        <timeWizardColumn name="Date"/>
			        <timeWizardHierarchy name="Calendar" isDefault="true" hasAllLevel="true" allMemberName="All">
			          <timeLevel type="YEAR" name="Year" nameFormat="yyyy"/>
			          <timeLevel type="MONTH" name="Month" nameFormat="yyyy-MM"/>
			          <timeLevel type="DAY_MONTH" name="Day" nameFormat="yyyy-MM-dd"/>
			        </timeWizardHierarchy>
			      </timeWizardDimension>
			    </dimensions>
			    <cubes>
			      <cube id="diary-cube" name="Diary">
			        <defaultFacts measureGroupName="default" dataTableId="diary">
			          <links dimensionId="Time"><link type="LAST_LEVEL"><from name="Date"/><to name="Date"/></link></links>
			          <measure name="Amt" aggregationType="SUM"><dataColumn name="Amt"/></measure>
			        </defaultFacts>
			      </cube>
			    </cubes>
			  </schemaDefinition>
			</schemaFactory>
			""";

	static OlapEngineRequestContext context;
	static OlapSchema schema;

	@BeforeAll
	static void load() throws Exception {
		OlapCsvSalesFixture fixture = OlapCsvSalesFixture.get();
		fixture.loadSchema("Diary", "diary.csv", CSV, SCHEMA_XML);
		context = fixture.newRequestContext();
		// The schema is fetched once here, and every query of the class runs against it.
		schema = fixture.engine.getAuthorizedSchema(context, DorveFenSchemaAccessLockMode.NONE, "Diary");
	}

	@AfterAll
	static void unload() {
		// This runs once after all tests, so the tests share one loaded Diary and must leave its
		// data as loaded.
		new OlapLoadSchemaHelper(context).unloadSchema("Diary", -1, -1);
	}

	/**
	 * Compiles and runs one MDX select against Diary. The engine's exception becomes the failure
	 * message when the result is an error, and the test also fails unless the result is a select
	 * data set.
	 */
	static OlapResSelectStatementDataSet select(String mdx) {
		OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(context);
		OlapEngineMdxStatementCompilationInfo compiled = helper.compileMdxStatement("Diary", mdx, null);
		OlapResStatementDataSet result = helper.executeMdxStatement(compiled, schema);
		assertFalse(result.isError(), () -> String.valueOf(result.getException()));
		return assertInstanceOf(OlapResSelectStatementDataSet.class, result);
	}

	@Test
	void yearAndMonthToDate() {
		// each month: Amt to date in its year (Dec 2023 alone; Jan 10, Feb 10 + 25, Mar 35 + 10)
		OlapResSelectStatementDataSet months = select("WITH MEMBER [Measures].[Ytd] AS Sum(Ytd(), [Measures].[Amt])\n" +
				"SELECT [Measures].[Ytd] ON 0, [Time].[Calendar].[Month].AllMembers ON 1 FROM [Diary]");
		// Rows come in month order, 2023-12 first, so its 100 stays out of the three 2024 rows.
		assertEquals(100.0, OlapCsvShopTest.cell(months, 0));
		assertEquals(10.0, OlapCsvShopTest.cell(months, 1));
		assertEquals(35.0, OlapCsvShopTest.cell(months, 2));
		assertEquals(45.0, OlapCsvShopTest.cell(months, 3));

		// Feb 5 (20) and Feb 20 (5); Mar 1 (7) and Mar 15 (3)
		OlapResSelectStatementDataSet days = select("WITH MEMBER [Measures].[Mtd Feb 20] AS Sum(Mtd([Time].[Calendar].[Day].&[2024-02-20]), [Measures].[Amt])\n" +
				"     MEMBER [Measures].[Mtd Mar 15] AS Sum(Mtd([Time].[Calendar].[Day].&[2024-03-15]), [Measures].[Amt])\n" +
				"SELECT {[Measures].[Mtd Feb 20], [Measures].[Mtd Mar 15]} ON 0 FROM [Diary]");
		// Mtd of a day covers its month from the first day up to that day. Both sample days are
		// the last of their month, so each sum takes the whole month: 20 + 5 = 25 and 7 + 3 = 10.
		assertEquals(25.0, OlapCsvShopTest.cell(days, 0));
		assertEquals(10.0, OlapCsvShopTest.cell(days, 1));
	}

	@Test
	void endWithoutStartAndNoDateGivesNoDay() throws Exception {
		// an end but no start, and the Date column holds no date: the time dimension has no day
		String xml = SCHEMA_XML.replace("name=\"Diary\"", "name=\"Undated\"").replace("diary.csv", "undated.csv")
				.replace("<timeWizardDimension ", "<timeWizardDimension to=\"2024-12-31T00:00:00.000\" ")
				.replace("<links dimensionId=\"Time\"><link type=\"LAST_LEVEL\"><from name=\"Date\"/><to name=\"Date\"/></link></links>", "");
		// The renames keep Undated apart from the loaded Diary and its file. The added to
		// attribute gives an end date with no start, and with the link removed the facts have no
		// tie to Time. Every Date cell is empty, so no date comes from the data.
		OlapCsvSalesFixture.get().loadSchema("Undated", "undated.csv", "Date,Amt\n,10\n,20\n", xml);
		// The finally block unloads Undated even when an assertion fails.
		try {
			OlapSchema undated = OlapCsvSalesFixture.get().engine.getAuthorizedSchema(context, DorveFenSchemaAccessLockMode.NONE, "Undated");
			OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(context);
			OlapResStatementDataSet result = helper.executeMdxStatement(helper.compileMdxStatement("Undated", "SELECT [Time].[Calendar].[Day].Members ON 0 FROM [Undated]", null), undated);
			assertFalse(result.isError(), () -> String.valueOf(result.getException()));
			// Axis 0 holds the Day members, so zero tuples means the dimension has no day.
			assertEquals(0, ((OlapResSelectStatementDataSet) result).getColumnAxis().getTuples().size());
		} finally {
			new OlapLoadSchemaHelper(context).unloadSchema("Undated", -1, -1);
		}
	}
}
