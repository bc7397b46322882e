package rallemex.dorvefen.olap.component;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.executor.common.OlapBuilderTableHelper;
import rallemex.dorvefen.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineLoadSchemaParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxStatementCompilationInfo;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * An offline snapshot of the schema "Off" (the Shop schema and data renamed, all 125), then the CSV changed (all 6): a
 * load from the snapshot answers the data of the snapshot, and so does the table browsed from it.
 */
class OlapCsvOfflineTest {

	static final String CHANGED_CSV = "Country,City,Pop,ProdKey,Product,Amt\n" +
			"France,Paris,2100,3,Bread,1\n" +
			"Germany,Berlin,3600,1,Wine,5\n";

	static OlapEngineRequestContext context;

	@AfterAll
	static void unload() {
		if (context != null) {
			new OlapLoadSchemaHelper(context).unloadSchema("Off", -1, -1);
		}
	}

	@Test
	void loadFromSnapshotAnswersTheDataAtSnapshotTime() throws Exception {
		OlapCsvSalesFixture fixture = OlapCsvSalesFixture.get();
		context = fixture.newRequestContext();
		fixture.loadSchema("Off", "off.csv", OlapCsvShopTest.CSV, OlapCsvShopTest.SCHEMA_XML.replace("\"Shop\"", "\"Off\"").replace("shop.csv", "off.csv"));
		File schemaFile = new File(fixture.root, "data/cubes/Off" + IOlapBuilderSchemaDefFactory.SCHEMA_FILE_EXTENSION_X);
		load(fixture, schemaFile, OlapEngineOfflineMode.WRITE, "Off@first");
		assertEquals(125.0, total(fixture));

		Files.writeString(new File(fixture.root, "data/csv/off.csv").toPath(), CHANGED_CSV, StandardCharsets.UTF_8);
		load(fixture, schemaFile, OlapEngineOfflineMode.OFF, null);
		assertEquals(6.0, total(fixture));

		load(fixture, schemaFile, OlapEngineOfflineMode.READ, "Off@first");
		assertEquals(125.0, total(fixture));

		// the table browsed from the snapshot (UX export, preview) gives the rows kept then
		assertEquals(125.0, browsedAmtTotal(fixture, "Off@first"));
		assertEquals(6.0, browsedAmtTotal(fixture, null));
	}

	static double browsedAmtTotal(OlapCsvSalesFixture fixture, String snapshot) throws Exception {
		OlapSchema schema = fixture.engine.getAuthorizedSchema(fixture.newRequestContext(), DorveFenSchemaAccessLockMode.NONE, "Off");
		OlapBuilderConnectionPool pool = new OlapBuilderConnectionPool();
		try {
			IOlapBuilderSchemaDef def = schema.getDefinitionFactory().createSchemaDefinition(pool, null);
			IOlapBuilderDataTableDef<?> table = (IOlapBuilderDataTableDef<?>) def.getDataSources().get(0).getTables().get(0);
			IOlapBuilderDataColumnDef amt = table.getSelectedColumns().get(5);
			double[] total = {0};
			OlapBuilderTableHelper.readTabularData(fixture.newRequestContext(), snapshot, pool, def, table, row -> {
				synchronized (total) {
					total[0] += ((Number) row.getJavaNativeDataValue(amt)).doubleValue();
				}
				return true;
			});
			return total[0];
		} finally {
			pool.close();
		}
	}

	static void load(OlapCsvSalesFixture fixture, File schemaFile, OlapEngineOfflineMode mode, String snapshot) {
		new OlapLoadSchemaHelper(fixture.newRequestContext()).loadSchema(new OlapEngineLoadSchemaParams(schemaFile, false, -1, -1, mode, snapshot, false));
	}

	static Double total(OlapCsvSalesFixture fixture) throws Exception {
		OlapEngineRequestContext request = fixture.newRequestContext();
		OlapSchema schema = fixture.engine.getAuthorizedSchema(request, DorveFenSchemaAccessLockMode.NONE, "Off");
		OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(request);
		OlapEngineMdxStatementCompilationInfo compiled = helper.compileMdxStatement("Off", "SELECT [Measures].[Amt] ON 0 FROM [Off]", null);
		OlapResStatementDataSet result = helper.executeMdxStatement(compiled, schema);
		assertFalse(result.isError(), () -> String.valueOf(result.getException()));
		return OlapCsvShopTest.cell(assertInstanceOf(OlapResSelectStatementDataSet.class, result), 0);
	}
}
