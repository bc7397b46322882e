package rallemex.dorvefen.olap.component;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxStatementCompilationInfo;
import rallemex.dorvefen.olap.entity.result.OlapResBeginTransactionBlankStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResCommitTransactionBlankStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * A schema "Ledger" (Geo: Country > City, measure Amt) whose facts a session changes with UPDATE CUBE
 * in a transaction, all its statements in the one session.
 */
class OlapCsvWriteBackTest {

	// Amt: all 100; France 60 (Paris 10 + 30, Lyon 20), Germany 40 (Berlin)
	static final String CSV = "Country,City,Amt\n" +
			"France,Paris,10\n" +
			"France,Lyon,20\n" +
			"France,Paris,30\n" +
			"Germany,Berlin,40\n";

	/**
	 * Facts link to Geo through City only, and Country and City are not unique by name or key.
	 */
	static final String SCHEMA_XML = """
			<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
			<schemaFactory>
			  <schemaDefinition name="Ledger">
			    <dataSources>
			      <directoryDS directory="$CSV" name="CSV">
			        <csvDataTable csvseparator="," id="ledger" name="ledger.csv">
			          <column name="Country" type="STRING" tableType="STRING" selected="true" index="0"/>
			          <column name="City" type="STRING" tableType="STRING" selected="true" index="1"/>
			          <column name="Amt" type="DOUBLE" tableType="DOUBLE" selected="true" index="2"/>
			        </csvDataTable>
			      </directoryDS>
			    </dataSources>
			    <dimensions>
			      <multiLevelDimension dataTableId="ledger" id="Geo" name="Geo">
			        <multiLevelHierarchy hasAllLevel="true" allMemberName="World" name="Geo" isDefault="true">
			          <level name="Country" nameUnique="false" keyUnique="false"><nameCol name="Country"/><orderType>NONE</orderType></level>
			          <level name="City" nameUnique="false" keyUnique="false"><nameCol name="City"/><orderType>NONE</orderType></level>
			        </multiLevelHierarchy>
			      </multiLevelDimension>
			    </dimensions>
			    <cubes>
			      <cube id="ledger-cube" name="Ledger">
			        <defaultFacts measureGroupName="default" dataTableId="ledger">
			          <links dimensionId="Geo"><link><from name="City"/><to name="City"/></link></links>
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
		fixture.loadSchema("Ledger", "ledger.csv", CSV, SCHEMA_XML);
		context = fixture.newRequestContext();
		schema = fixture.engine.getAuthorizedSchema(context, DorveFenSchemaAccessLockMode.NONE, "Ledger");
	}

	@AfterAll
	static void unload() {
		new OlapLoadSchemaHelper(context).unloadSchema("Ledger", -1, -1);
	}

	/**
	 * Each call makes a new helper from the same context. A transaction begun in one call holds in
	 * the next calls only because they share that context's session.
	 */
	static OlapResStatementDataSet run(String mdx) {
		OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(context);
		OlapEngineMdxStatementCompilationInfo compiled = helper.compileMdxStatement("Ledger", mdx, null);
		OlapResStatementDataSet result = helper.executeMdxStatement(compiled, schema);
		assertFalse(result.isError(), () -> String.valueOf(result.getException()));
		return result;
	}

	/**
	 * Row order is Paris, Lyon, France, World, and the cell indexes in the test rely on it.
	 */
	static OlapResSelectStatementDataSet cities() {
		return assertInstanceOf(OlapResSelectStatementDataSet.class, run("SELECT [Measures].[Amt] ON 0,\n" +
				"  {[Geo].[Geo].[France].[Paris], [Geo].[Geo].[France].[Lyon], [Geo].[Geo].[France], [Geo].[Geo].[World]} ON 1 FROM [Ledger]"));
	}

	@Test
	void updateCubeCommitted() {
		assertInstanceOf(OlapResBeginTransactionBlankStatementDataSet.class, run("BEGIN TRANSACTION"));
		// Paris from 40 to 70, spread equally on its two facts (35 each)
		run("UPDATE CUBE [Ledger] SET ([Measures].[Amt], [Geo].[Geo].[France].[Paris]) = 70");
		// then France from 90 to 120: the 30 more shared by its three facts (Paris 35 + 10 twice, Lyon 20 + 10)
		run("UPDATE CUBE [Ledger] SET ([Measures].[Amt], [Geo].[Geo].[France]) = 120 USE_EQUAL_INCREMENT");
		// The commit has to come before the reads below, which check the committed values.
		assertInstanceOf(OlapResCommitTransactionBlankStatementDataSet.class, run("COMMIT TRANSACTION"));

		OlapResSelectStatementDataSet result = cities();
		// After both updates Paris is 45 + 45 = 90, Lyon 20 + 10 = 30, France 90 + 30 = 120, and
		// World 120 + Germany's unchanged 40 = 160.
		assertEquals(90.0, OlapCsvShopTest.cell(result, 0));
		assertEquals(30.0, OlapCsvShopTest.cell(result, 1));
		assertEquals(120.0, OlapCsvShopTest.cell(result, 2));
		assertEquals(160.0, OlapCsvShopTest.cell(result, 3));
	}
}
