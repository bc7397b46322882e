package rallemex.dorvefen.olap.component;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.builder.factory.schema.IOlapBuilderSchemaDefFactory;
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
 * load from the snapshot answers the data of the snapshot.
 */
class OlapCsvOfflineTest {

	/**
	 * After the change, the amounts total 1 + 5 = 6.
	 */
	static final String CHANGED_CSV = "Country,City,Pop,ProdKey,Product,Amt\n" +
			"France,Paris,2100,3,Bread,1\n" +
			"Germany,Berlin,3600,1,Wine,5\n";

	static OlapEngineRequestContext context;

	/**
	 * context stays null if the test failed before creating it, and then there is nothing to
	 * unload.
	 */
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
		// The Shop schema and data are renamed to "Off" and off.csv, so they load next to Shop
		// without sharing its name or file. The total is 125.
		fixture.loadSchema("Off", "off.csv", OlapCsvShopTest.CSV, OlapCsvShopTest.SCHEMA_XML.replace("\"Shop\"", "\"Off\"").replace("shop.csv", "off.csv"));
		File schemaFile = new File(fixture.root, "data/cubes/Off" + IOlapBuilderSchemaDefFactory.SCHEMA_FILE_EXTENSION_X);
		// WRITE stores a snapshot named "Off@first" while loading.
		load(fixture, schemaFile, OlapEngineOfflineMode.WRITE, "Off@first");
		assertEquals(125.0, total(fixture));

		// Overwrites the CSV the snapshot was taken from.
		Files.writeString(new File(fixture.root, "data/csv/off.csv").toPath(), CHANGED_CSV, StandardCharsets.UTF_8);
		// OFF reloads from the CSV, so the changed data (6) is seen.
		load(fixture, schemaFile, OlapEngineOfflineMode.OFF, null);
		assertEquals(6.0, total(fixture));

		// READ loads from the snapshot and ignores the changed CSV, so the total is 125 again.
		load(fixture, schemaFile, OlapEngineOfflineMode.READ, "Off@first");
		assertEquals(125.0, total(fixture));
	}

	static void load(OlapCsvSalesFixture fixture, File schemaFile, OlapEngineOfflineMode mode, String snapshot) {
		new OlapLoadSchemaHelper(fixture.newRequestContext()).loadSchema(new OlapEngineLoadSchemaParams(schemaFile, false, -1, -1, mode, snapshot, false));
	}

	static Double total(OlapCsvSalesFixture fixture) throws Exception {
		// A fresh context and schema lookup after each load, so the reloaded schema is the one
		// queried.
		OlapEngineRequestContext request = fixture.newRequestContext();
		OlapSchema schema = fixture.engine.getAuthorizedSchema(request, DorveFenSchemaAccessLockMode.NONE, "Off");
		OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(request);
		OlapEngineMdxStatementCompilationInfo compiled = helper.compileMdxStatement("Off", "SELECT [Measures].[Amt] ON 0 FROM [Off]", null);
		OlapResStatementDataSet result = helper.executeMdxStatement(compiled, schema);
		assertFalse(result.isError(), () -> String.valueOf(result.getException()));
		return OlapCsvShopTest.cell(assertInstanceOf(OlapResSelectStatementDataSet.class, result), 0);
	}
}
