package rallemex.dorvefen.olap.component;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * A schema "S3" over the Sales rows (Region, Amount) with a statistical dimension Stats, which
 * has no facts link, and a script creating the function thrice.
 */
class OlapCsvStatsScriptTest {

	/**
	 * Region is field 0 and Amount field 2; City, field 1, is not declared.
	 */
	static final String SCHEMA_XML = """
			<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
			<schemaFactory>
			  <schemaDefinition name="S3">
			    <dataSources>
			      <directoryDS directory="$CSV" name="CSV">
			        <csvDataTable csvseparator="," id="s3" name="sales.csv">
			          <column name="Region" type="STRING" tableType="STRING" selected="true" index="0"/>
			          <column name="Amount" type="DOUBLE" tableType="DOUBLE" selected="true" index="2"/>
			        </csvDataTable>
			      </directoryDS>
			    </dataSources>
			    <dimensions>
			      <multiLevelDimension dataTableId="s3" id="Region" name="Region">
			        <multiLevelHierarchy hasAllLevel="true" allMemberName="World" name="Region" isDefault="true">
			          <level name="Region" nameUnique="true" keyUnique="true"><nameCol name="Region"/><orderType>NONE</orderType></level>
			        </multiLevelHierarchy>
			      </multiLevelDimension>
			      <statisticalDimension id="Stats" defaultMemberName="default" name="Stats"><hierarchyNames>Stats</hierarchyNames></statisticalDimension>
			    </dimensions>
			    <cubes>
			      <cube id="s3-cube" name="S3">
			        <defaultFacts measureGroupName="default" dataTableId="s3">
			          <links dimensionId="Region"><link><from name="Region"/><to name="Region"/></link></links>
			          <measure name="Amount" aggregationType="SUM"><dataColumn name="Amount"/></measure>
			        </defaultFacts>
			      </cube>
			    </cubes>
			    <script><content>CREATE FUNCTION thrice(x) AS x * 3 + 1</content></script>
			  </schemaDefinition>
			</schemaFactory>
			""";

	/**
	 * Kept so a test can reload S3 through the same engine.
	 */
	static OlapCsvSalesFixture fixture;
	static OlapEngineRequestContext context;

	@BeforeAll
	static void load() throws Exception {
		fixture = OlapCsvSalesFixture.get();
		// Rewrites the Sales CSV with its own content, so the Sales schema's rows are unchanged.
		fixture.loadSchema("S3", "sales.csv", OlapCsvSalesFixture.CSV, SCHEMA_XML);
		context = fixture.newRequestContext();
	}

	@AfterAll
	static void unload() {
		new OlapLoadSchemaHelper(context).unloadSchema("S3", -1, -1);
	}

	/**
	 * Looked up on each query rather than kept, so queries after the reload ask for S3 afresh.
	 */
	static OlapSchema schema() {
		return fixture.engine.getAuthorizedSchema(context, DorveFenSchemaAccessLockMode.NONE, "S3");
	}

	static OlapResSelectStatementDataSet select(String mdx) {
		OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(context);
		OlapResStatementDataSet result = helper.executeMdxStatement(helper.compileMdxStatement("S3", mdx, null), schema());
		assertFalse(result.isError(), () -> String.valueOf(result.getException()));
		// Unchecked cast: a non-select result throws ClassCastException here.
		return (OlapResSelectStatementDataSet) result;
	}

	@Test
	void defaultMemberOfADimensionWithoutFactsFiltersNothing() {
		// all rows: 10 + 20 + 5 + 30 + 7 = 72, with or without the Stats default member named
		assertEquals(72.0, OlapCsvMdxTest.cell(select("SELECT [Measures].[Amount] ON 0 FROM [S3]"), 0));
		assertEquals(72.0, OlapCsvMdxTest.cell(select("SELECT [Measures].[Amount] ON 0 FROM [S3] WHERE [Stats].[Stats].defaultmember"), 0));
		// Europe 10 + 20 + 5 = 35, America 30 + 7 = 37
		OlapResSelectStatementDataSet regions = select("SELECT [Measures].[Amount] ON 0, [Region].[Region].[Region].Members ON 1 FROM [S3]");
		assertEquals(35.0, OlapCsvMdxTest.cell(regions, 0));
		assertEquals(37.0, OlapCsvMdxTest.cell(regions, 1));
	}

	@Test
	void scriptFunctionAnswersAfterReload() throws Exception {
		// the second load throws on a script error
		fixture.loadSchema("S3", "sales.csv", OlapCsvSalesFixture.CSV, SCHEMA_XML);
		// 72 * 3 + 1
		assertEquals(217.0, OlapCsvMdxTest.cell(select("WITH MEMBER [Measures].[T] AS thrice([Measures].[Amount]) SELECT [Measures].[T] ON 0 FROM [S3]"), 0));
	}
}
