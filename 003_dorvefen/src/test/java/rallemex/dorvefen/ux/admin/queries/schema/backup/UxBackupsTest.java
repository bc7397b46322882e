package rallemex.dorvefen.ux.admin.queries.schema.backup;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.common.xmla.CdXmlaCaller;
import rallemex.dorvefen.cluster.shared.backup.S_RestoreMode;
import rallemex.dorvefen.olap.component.OlapBehindBackupCheckRequestContext;
import rallemex.dorvefen.olap.component.OlapCsvSalesFixture;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineLoadSchemaParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineRestoreSchemaParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.component.command.builtin.OlapRestoreSchemaHelper;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.pub.olap.IOlapNumeric;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryTestSupport;
import rallemex.xmla.model.message.execute.XmlaListSchemaBackupStatementCommandQuery;
import rallemex.xmla.model.message.property.XmlaUntypedProperty;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.engine.XmlaServerProxy;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;
import rallemex.xmla.server.dorvefen.server.message.execute.XmlaListSchemaBackupStatementCommandQueryHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Backups of the CSV "Sales" schema on an engine built past the licence check of the backup: a load
 * with backup, the backups listed (UX Backups, XMLA list schema backup), restored by a load from the
 * backup, deleted (UX DeleteBackup). The UX and XMLA handlers are run as their callers run them once
 * past their licence checks.
 */
class UxBackupsTest {

	static final String MDX = "SELECT [Measures].[Amount] ON 0, [Geo].[Geo].[Region].AllMembers ON 1 FROM [Sales]";

	static OlapCsvSalesFixture fixture;
	static UxQueryTestSupport ux;

	@BeforeAll
	static void setup() throws Exception {
		// The engine is built past the licence check of the backup, so the load below may write
		// one.
		fixture = OlapCsvSalesFixture.createBehindBackupLicenceCheck();
		ux = UxQueryTestSupport.create(fixture);
	}

	/**
	 * Loads the schema with backup; the name of the backup written.
	 */
	static String loadWithBackup() {
		final OlapEngineLoadSchemaParams params = new OlapEngineLoadSchemaParams(fixture.schemaFile, false, -1, -1, OlapEngineOfflineMode.OFF, null, true);
		new OlapLoadSchemaHelper(new OlapBehindBackupCheckRequestContext(fixture, params)).loadSchema(params);
		// The name returned is the latest valid backup of the schema. A null means the load wrote
		// none.
		final String name = fixture.newRequestContext().getOrCreateBackupManager().getLatestValidBackup(OlapCsvSalesFixture.SCHEMA);
		assertNotNull(name, "no valid backup");
		return name;
	}

	static String ux(String path, String... nameValues) throws Exception {
		final UxQueryTestSupport.Call call = ux.parse(path, nameValues);
		final UxQueryContext context = new UxQueryContext(call.requestContext);
		// Only Backups and DeleteBackup are handled; any other query fails on the cast below.
		if (call.query() instanceof UxBackupsQuery backups) {
			return call.write(backups.executeQuery(context)).body();
		}
		return call.write(((UxDeleteBackupQuery) call.query()).executeQuery(context)).body();
	}

	static String xmlaListSchemaBackup() throws Exception {
		final OlapEngineRequestContext requestContext = fixture.newRequestContext();
		final XmlaQueryContext context = new XmlaQueryContext(null, requestContext.getApplicationContext().getAuthorizationService(), new XmlaServerProxy(),
				Collections.emptyMap(), CdXmlaCaller.Generic);
		context.setOlapEngineRequestContext(requestContext);
		final XmlaListSchemaBackupStatementCommandQuery query = new XmlaListSchemaBackupStatementCommandQuery("list-backups", null,
				List.of(new XmlaUntypedProperty("Format", "Tabular")), "LIST SCHEMA BACKUP", OlapCsvSalesFixture.SCHEMA, -1, -1);
		// The handler method is called by reflection, as its caller runs it once past its licence
		// check. Renaming the method or changing its parameter types makes this fail at run time
		// with NoSuchMethodException.
		final Method execute = XmlaListSchemaBackupStatementCommandQueryHandler.class.getDeclaredMethod("doExecuteOlapEngineRequest", XmlaQueryContext.class,
				XmlaListSchemaBackupStatementCommandQuery.class, OlapEngineRequestContext.class);
		execute.setAccessible(true);
		// An exception of the handler comes out wrapped in an InvocationTargetException.
		final XmlaResponse response = (XmlaResponse) execute.invoke(new XmlaListSchemaBackupStatementCommandQueryHandler(), context, query, requestContext);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		response.emitContent(CdXmlaCaller.Generic, out);
		return out.toString(StandardCharsets.UTF_8);
	}

	static double[] regionAmounts() {
		final OlapEngineRequestContext context = fixture.newRequestContext();
		final OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(context);
		final OlapResStatementDataSet result = helper.executeMdxStatement(helper.compileMdxStatement(OlapCsvSalesFixture.SCHEMA, MDX, null),
				fixture.engine.getAuthorizedSchema(context, DorveFenSchemaAccessLockMode.NONE, OlapCsvSalesFixture.SCHEMA));
		assertFalse(result.isError(), () -> String.valueOf(result.getException()));
		final OlapResSelectStatementDataSet select = assertInstanceOf(OlapResSelectStatementDataSet.class, result);
		// One amount per row tuple. With the single measure on axis 0, cell ii is the cell of row
		// ii.
		final double[] amounts = new double[select.getRowAxis().getTuples().size()];
		for (int ii = 0; ii < amounts.length; ii++) {
			// The cast needs a numeric value; an empty or non-numeric cell fails here.
			amounts[ii] = ((IOlapNumeric) select.getCells().getCell(ii).getRequestPropertyValue(OlapIntrinsicCellProperties.VALUE)).doubleValue();
		}
		return amounts;
	}

	@Test
	void loadWithBackupListedThenRestoredWithoutTheCsv() throws Exception {
		final String name = loadWithBackup();
		// A backup is a folder data/backup/<schema>/<name>; partitions.txt of its facts shows that
		// the facts were written.
		final File dir = new File(fixture.root, "data/backup/" + OlapCsvSalesFixture.SCHEMA + "/" + name);
		assertTrue(new File(dir, "facts/partitions.txt").exists(), () -> dir + " : " + List.of(dir.list()));

		final String backups = ux("/console/admin/Backups");
		assertTrue(backups.contains("\"" + name + "\"") && backups.contains("\"VALID\""), backups);
		final String xmla = xmlaListSchemaBackup();
		// The XMLA list gives the backup name as its timestamp.
		assertTrue(xmla.contains("<schema>Sales</schema><timestamp>" + name + "</timestamp><status>VALID</status>"), xmla);

		// Europe 35, America 37 (in load order); the CSV then holds other rows
		assertArrayEquals(new double[]{35, 37}, regionAmounts());
		// From here the CSV holds only Asia 1000. A restore that read the CSV again would give
		// [1000] and not [35, 37].
		Files.writeString(new File(fixture.root, "data/csv/sales.csv").toPath(), "Region,City,Amount\nAsia,Tokyo,1000\n", StandardCharsets.UTF_8);
		final OlapEngineRestoreSchemaParams params = new OlapEngineRestoreSchemaParams(false, "n/a", fixture.schemaFile, OlapCsvSalesFixture.SCHEMA, null,
				S_RestoreMode.LATEST, false, -1, -1);
		// The restore runs behind the backup check as well, from the LATEST backup.
		new OlapRestoreSchemaHelper(new OlapBehindBackupCheckRequestContext(fixture, params)).restoreSchema(params);
		assertArrayEquals(new double[]{35, 37}, regionAmounts());
		// The schema records which backup it was restored from: the name written by the load.
		assertEquals(name, fixture.engine.getAuthorizedSchema(fixture.newRequestContext(), DorveFenSchemaAccessLockMode.NONE, OlapCsvSalesFixture.SCHEMA)
				.getInformation().getRestoredBackupTimestamp());
	}

	@Test
	void deleteBackup() throws Exception {
		final String name = loadWithBackup();
		final String reply = ux("/console/admin/DeleteBackup", "schemaName", OlapCsvSalesFixture.SCHEMA, "backupName", name);
		assertTrue(reply.contains("\"status\":\"ok\""), reply);
		// Deleting the backup removes its folder.
		assertFalse(new File(fixture.root, "data/backup/" + OlapCsvSalesFixture.SCHEMA + "/" + name).exists());
		// No valid backup remains once the one written here is deleted.
		assertNull(fixture.newRequestContext().getOrCreateBackupManager().getLatestValidBackup(OlapCsvSalesFixture.SCHEMA));
		assertFalse(ux("/console/admin/Backups").contains(name));
	}
}
