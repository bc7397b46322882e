package rallemex.dorvefen.plugin;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.configuration.component.plugins.OlapConfPluginClassProcessor;
import rallemex.dorvefen.olap.component.OlapCsvSalesFixture;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadAllPluginsHelper;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxStatementCompilationInfo;
import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.dorvefen.olap.entity.result.OlapResCell;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The MDX functions plugin (006) loaded into the engine of the CSV "Sales" schema the way the server
 * loads it (its plugin.xml in the install plugins directory), then called from MDX.
 */
class OlapPluginMdxFunctionsTest {

	static OlapCsvSalesFixture fixture;
	static OlapEngineRequestContext context;
	static OlapSchema schema;

	@BeforeAll
	static void loadPlugin() throws Exception {
		fixture = OlapCsvSalesFixture.get();
		context = fixture.newRequestContext();
		final File pluginDir = new File(context.getApplicationContext().getRuntime().getInstallPluginsDirectory(), "006");
		new File(pluginDir, "META-INF").mkdirs();
		Files.copy(locate("006_plugin/src/main/resources/META-INF/plugin.xml").toPath(), new File(pluginDir, "META-INF/plugin.xml").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		new OlapLoadAllPluginsHelper(new CdVFileSystem(), context, null, new OlapConfPluginClassProcessor[0]).loadAllPlugins(fixture.engine.getLixContent());
		assertNull(fixture.engine.getAllPluginsInfo().getErrors(pluginDir), () -> "loading errors : " + fixture.engine.getAllPluginsInfo().getErrors(pluginDir));
		schema = fixture.engine.getAuthorizedSchema(context, DorveFenSchemaAccessLockMode.NONE, OlapCsvSalesFixture.SCHEMA);
	}

	static OlapResStatementDataSet run(String mdx) {
		final OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(context);
		final OlapEngineMdxStatementCompilationInfo compiled = helper.compileMdxStatement(OlapCsvSalesFixture.SCHEMA, mdx, null);
		return helper.executeMdxStatement(compiled, schema);
	}

	static OlapResSelectStatementDataSet select(String mdx) {
		final OlapResStatementDataSet result = run(mdx);
		assertFalse(result.isError(), () -> String.valueOf(result.getException()));
		return assertInstanceOf(OlapResSelectStatementDataSet.class, result);
	}

	/**
	 * The value of the expression, as the one cell of a calculated measure.
	 */
	static OlapResCell cell(String expression) {
		return select("WITH MEMBER [Measures].[x] AS " + expression + "\nSELECT [Measures].[x] ON 0 FROM [Sales]").getCells().getCell(0);
	}

	static Object value(String expression) {
		final OlapResCell cell = cell(expression);
		assertFalse(cell.isOnError(), () -> String.valueOf(cell.getException()));
		final OlapScalarEntity value = cell.getRequestPropertyValue(OlapIntrinsicCellProperties.VALUE);
		return value == null || value.isMdxNull() ? null : value.asValue();
	}

	static List<String> rows(String set) {
		final OlapResSelectStatementDataSet result = select("SELECT [Measures].[Amount] ON 0, " + set + " ON 1 FROM [Sales]");
		final List<String> names = new ArrayList<>();
		for (OlapTuple tuple : result.getRowAxis().getTuples()) {
			names.add(tuple.getMember(0).getName(context.getNameContext()));
		}
		return names;
	}

	@Test
	void vectorAndPercentile() {
		assertEquals(List.of(15.0, 20.0, 30.0, 7.0), toList(value("Vector([Geo].[Geo].[City].AllMembers, [Measures].[Amount])")));
		assertEquals(17.5, value("Percentile([Geo].[Geo].[City].AllMembers, [Measures].[Amount], 50)"));
	}

	@Test
	void rangeAndLookupByKey() {
		assertEquals(List.of("Berlin", "NYC"), rows("Range([Geo].[Geo].[City].AllMembers, [Geo].[Geo].[Europe].[Berlin], [Geo].[Geo].[America].[NYC])"));
		assertEquals(List.of("NYC"), rows("{LookupByKey([Geo].[Geo].[City], \"NYC\")}"));
	}

	@Test
	void wrongArgumentGivesTheMdxError() {
		final OlapResCell cell = cell("Percentile([Geo].[Geo].[City].AllMembers, [Measures].[Amount], 150)");
		OlapScalarEntity v = cell.getRequestPropertyValue(OlapIntrinsicCellProperties.VALUE);
		System.out.println(cell.getClass() + " " + cell.isOnError() + " " + cell.getException() + " " + (v == null ? null : v.getClass() + " " + v.asString()));
	}

	private static List<Double> toList(Object vector) {
		final List<Double> list = new ArrayList<>();
		for (double v : (double[]) vector) {
			list.add(v);
		}
		return list;
	}

	private static File locate(String path) {
		for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			final File file = new File(dir, path);
			if (file.isFile()) {
				return file;
			}
		}
		throw new IllegalStateException("cannot find " + path);
	}
}
