package rallemex.dorvefen.olap.component;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxStatementCompilationInfo;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Category members over a schema "Cats" (City, Amt) whose script creates the category member
 * [Geo].[Groups].[PB] (Paris and Berlin) in a new category hierarchy of the dimension Geo.
 */
class OlapCsvCategoryMemberTest {

	// Amt: Paris 15, Berlin 20, Lyon 7, Rome 3
	static final String CSV = "City,Amt\n" +
			"Paris,10\n" +
			"Berlin,20\n" +
			"Paris,5\n" +
			"Lyon,7\n" +
			"Rome,3\n";

	static final String SCHEMA_XML = """
			<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
			<schemaFactory>
			  <schemaDefinition name="Cats">
			    <dataSources>
			      <directoryDS directory="$CSV" name="CSV">
			        <csvDataTable csvseparator="," id="cats" name="cats.csv">
			          <column name="City" type="STRING" tableType="STRING" selected="true" index="0"/>
			          <column name="Amt" type="DOUBLE" tableType="DOUBLE" selected="true" index="1"/>
			        </csvDataTable>
			      </directoryDS>
			    </dataSources>
			    <dimensions>
			      <multiLevelDimension dataTableId="cats" id="Geo" name="Geo">
			        <multiLevelHierarchy hasAllLevel="true" allMemberName="World" name="Geo" isDefault="true">
			          <level name="City" nameUnique="true" keyUnique="true"><nameCol name="City"/><orderType>NONE</orderType></level>
			        </multiLevelHierarchy>
			      </multiLevelDimension>
			    </dimensions>
			    <cubes>
			      <cube id="cats-cube" name="Cats">
			        <defaultFacts measureGroupName="default" dataTableId="cats">
			          <links dimensionId="Geo"><link><from name="City"/><to name="City"/></link></links>
			          <measure name="Amt" aggregationType="SUM"><dataColumn name="Amt"/></measure>
			        </defaultFacts>
			      </cube>
			    </cubes>
			    <script><content>CREATE CATEGORY MEMBER [Cats].[Geo].[Groups].[PB] AS {[Geo].[Geo].[Paris], [Geo].[Geo].[Berlin]}</content></script>
			  </schemaDefinition>
			</schemaFactory>
			""";

	static OlapEngineRequestContext context;
	static OlapSchema schema;

	@BeforeAll
	static void load() throws Exception {
		OlapCsvSalesFixture fixture = OlapCsvSalesFixture.get();
		fixture.loadSchema("Cats", "cats.csv", CSV, SCHEMA_XML);
		context = fixture.newRequestContext();
		schema = fixture.engine.getAuthorizedSchema(context, DorveFenSchemaAccessLockMode.NONE, "Cats");
	}

	@AfterAll
	static void unload() {
		new OlapLoadSchemaHelper(context).unloadSchema("Cats", -1, -1);
	}

	static OlapResStatementDataSet run(String mdx) {
		OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(context);
		OlapEngineMdxStatementCompilationInfo compiled = helper.compileMdxStatement("Cats", mdx, null);
		return helper.executeMdxStatement(compiled, schema);
	}

	static OlapResSelectStatementDataSet select(String mdx) {
		OlapResStatementDataSet result = run(mdx);
		assertFalse(result.isError(), () -> String.valueOf(result.getException()));
		return assertInstanceOf(OlapResSelectStatementDataSet.class, result);
	}

	@Test
	void categoryMembersOfTheScriptAndOfCreate() {
		OlapResStatementDataSet created = run("CREATE CATEGORY MEMBER [Cats].[Geo].[Groups].[LR] AS {[Geo].[Geo].[Lyon], [Geo].[Geo].[Rome]}");
		assertFalse(created.isError(), () -> String.valueOf(created.getException()));

		OlapResSelectStatementDataSet result = select("SELECT [Measures].[Amt] ON 0, {[Geo].[Groups].[PB], [Geo].[Groups].[LR]} ON 1 FROM [Cats]");
		// Paris 15 + Berlin 20, Lyon 7 + Rome 3
		assertEquals(35.0, OlapCsvShopTest.cell(result, 0));
		assertEquals(10.0, OlapCsvShopTest.cell(result, 1));
	}

	@Test
	void categoryMemberOfTheStatement() {
		OlapLevel level = schema.lookupDimensionByName(OlapNameContext.DEFAULT_VALUES, "Geo").getHierarchyByName("Groups").getLevels().get(1);
		int members = level.getMemberCount(null);
		OlapResSelectStatementDataSet result = select("WITH CATEGORY MEMBER [Geo].[Groups].[PR] AS {[Geo].[Geo].[Paris], [Geo].[Geo].[Rome]}, ADD_CHILDREN = TRUE\n" +
				"SELECT [Measures].[Amt] ON 0, {[Geo].[Groups].[PR], [Geo].[Groups].[PR].Children} ON 1 FROM [Cats]");
		// Paris 15 + Rome 3, then its children Paris and Rome
		assertEquals(18.0, OlapCsvShopTest.cell(result, 0));
		assertEquals(15.0, OlapCsvShopTest.cell(result, 1));
		assertEquals(3.0, OlapCsvShopTest.cell(result, 2));

		// the member is the statement's only: its level keeps its members
		assertTrue(run("SELECT [Measures].[Amt] ON 0, {[Geo].[Groups].[PR]} ON 1 FROM [Cats]").isError());
		assertEquals(members, level.getMemberCount(null));
	}
}
