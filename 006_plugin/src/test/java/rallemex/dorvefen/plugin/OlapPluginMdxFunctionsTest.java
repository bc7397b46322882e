package rallemex.dorvefen.plugin;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.common.exception.ICdException;
import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.configuration.component.plugins.OlapConfPluginClassProcessor;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.component.OlapCsvSalesFixture;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadAllPluginsHelper;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxStatementCompilationInfo;
import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.entity.scalar.OlapErrorEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.method.OlapJavaMethod;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The MDX functions plugin (006) loaded into the engine of the CSV "Sales" schema the way the server
 * loads it (its plugin.xml in the install plugins directory, through OlapLoadAllPluginsHelper), then
 * its functions called from MDX. Cities in set order: Paris 15, Berlin 20, NYC 30, Lima 7.
 */
class OlapPluginMdxFunctionsTest {

	static final String CITIES = "[Geo].[Geo].[City].AllMembers";

	static OlapEngineRequestContext context;
	static OlapSchema schema;

	@BeforeAll
	static void loadPlugin() throws Exception {
		final OlapCsvSalesFixture fixture = OlapCsvSalesFixture.get();
		context = fixture.newRequestContext();
		final File pluginDir = new File(context.getApplicationContext().getRuntime().getInstallPluginsDirectory(), "006");
		new File(pluginDir, "META-INF").mkdirs();
		Files.copy(locate("006_plugin/src/main/resources/META-INF/plugin.xml").toPath(), new File(pluginDir, "META-INF/plugin.xml").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		new OlapLoadAllPluginsHelper(new CdVFileSystem(), context, null, new OlapConfPluginClassProcessor[0]).loadAllPlugins(fixture.engine.getLixContent());
		assertNull(fixture.engine.getAllPluginsInfo().getErrors(pluginDir), () -> "loading errors : " + fixture.engine.getAllPluginsInfo().getErrors(pluginDir));
		assertNotNull(fixture.engine.getAllPluginsInfo().lookupPlugin("mdx-functions"));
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
	 * The value of the expression as the one cell of a calculated measure (an evaluation error is a
	 * value too).
	 */
	static OlapScalarEntity entity(String expression) {
		return select("WITH MEMBER [Measures].[x] AS " + expression + "\nSELECT [Measures].[x] ON 0 FROM [Sales]")
				.getCells().getCell(0).getRequestPropertyValue(OlapIntrinsicCellProperties.VALUE);
	}

	static Object value(String expression) {
		final OlapScalarEntity value = entity(expression);
		assertFalse(value instanceof OlapErrorEntity, () -> value.asString());
		return value.isMdxNull() ? null : value.asValue();
	}

	/**
	 * The rows of the set on axis 1, each as its members' names.
	 */
	static List<String> rows(String set) {
		final OlapResSelectStatementDataSet result = select("SELECT [Measures].[Amount] ON 0, " + set + " ON 1 FROM [Sales]");
		final List<String> rows = new ArrayList<>();
		for (OlapTuple tuple : result.getRowAxis().getTuples()) {
			final List<String> names = new ArrayList<>();
			for (int i = 0; i < tuple.getMemberCount(); i++) {
				names.add(tuple.getMember(i).getName(context.getNameContext()));
			}
			rows.add(String.join(",", names));
		}
		return rows;
	}

	static void assertMdxError(OlapErrorCode code, ICdException error) {
		assertNotNull(error, "an MDX error");
		assertEquals(code, error.getErrorCode(), error::getMessage);
	}

	@Test
	void vectorsAndMatrices() {
		assertArrayEquals(new double[]{15, 20, 30, 7}, (double[]) value("Vector(" + CITIES + ", [Measures].[Amount])"));
		assertArrayEquals(new double[]{2, 5, 10}, (double[]) value("VectorN(2, 5, 10)"));
		assertArrayEquals(new double[]{3, 7, 13}, (double[]) value("VectorN(2, 5, 10) + VectorN(1, 2, 3)"), "added value by value");
		assertEquals("[[1.0, 3.0], [2.0, 4.0]]", entity("MatrixN(VectorN(1, 2), VectorN(3, 4))").asString());
		assertEquals("[[15.0, 0.0], [20.0, 0.0], [0.0, 30.0], [0.0, 7.0]]",
				entity("Matrix(" + CITIES + ", [Geo].[Region].[Region].AllMembers, [Measures].[Amount])").asString());
		// a square matrix with one set labelling both its columns and its rows
		assertEquals("[[1.0, 3.0], [2.0, 4.0]]", entity("SetAxes(MatrixN(VectorN(1, 2), VectorN(3, 4)), [Geo].[Region].[Region].AllMembers)").asString());
	}

	@Test
	void statistics() {
		// sorted 7 15 20 30: the 50th percentile lies half way between 15 and 20
		assertEquals(17.5, value("Percentile(" + CITIES + ", [Measures].[Amount], 50)"));
		assertEquals(30.0, value("Percentile(" + CITIES + ", [Measures].[Amount], 100)"));
		assertEquals(63000.0, value("Prod(" + CITIES + ", [Measures].[Amount])"));
		assertEquals(2.0 / 3, value("DistributionRank(" + CITIES + ", [Measures].[Amount], 20)"));
		assertEquals(0.25, value("PercN(5, 20)"));
		// plugin statistical function of two expressions: (15*15 + 20*20 + 30*30 + 7*7) / 72
		assertEquals(1574.0 / 72, value("WAvg(" + CITIES + ", [Measures].[Amount], [Measures].[Amount])"));
		assertEquals(72.0 / 4, value("WAvg(" + CITIES + ", [Measures].[Amount], 1)"));
		assertEquals(1574.0 / 72, value("WAvg(" + CITIES + ", [Measures].[Amount])"), "without weights, those of the current measure");
	}

	@Test
	void sets() {
		assertEquals(List.of("Berlin", "NYC"), rows("Range(" + CITIES + ", [Geo].[Geo].[Europe].[Berlin], [Geo].[Geo].[America].[NYC])"));
		assertEquals(List.of("Berlin", "NYC", "Lima"), rows("Range(" + CITIES + ", [Geo].[Geo].[Europe].[Berlin], NULL)"));
		assertEquals(List.of("NYC"), rows("{LookupByKey([Geo].[Geo].[City], \"NYC\")}"));
		assertEquals(List.of("Paris", "Lima"), rows("LookupByKey([Geo].[Geo].[City], {[Geo].[Geo].[Europe].[Paris], [Geo].[Geo].[America].[Lima]})"));
		assertEquals(List.of(), rows("LookupByKey([Geo].[Geo].[City], \"Rome\")"));
		assertEquals(List.of("NYC", "Paris"), rows("LookupByKeys([Geo].[Geo].[City], \"NYC\", \"Paris\")"));
		assertEquals(List.of("Paris"), rows("{LookupByName([Geo].[Geo].[Europe], \"Paris\")}"));
		assertEquals(List.of("Paris", "Berlin", "NYC", "Lima"), rows("LastLevel([Geo].[Geo]).AllMembers"));
		// each tuple of the first set with the tuples of the second one at a higher position
		assertEquals(List.of("Europe,NYC", "Europe,Lima", "America,Lima"),
				rows("UpperCrossjoin([Geo].[Region].[Region].AllMembers, {[Geo].[Geo].[Europe].[Paris], [Geo].[Geo].[America].[NYC], [Geo].[Geo].[America].[Lima]})"));
		assertEquals(List.of("Lima", "Lima"), rows("Replicate([Geo].[Geo].[America].[Lima], 2)"));
	}

	@Test
	void moduleMethodCalls() {
		// the classes the Java MDX configuration of the server allows
		OlapJavaMethod.setup(List.of(), List.of("java.lang.Math"), List.of());
		try {
			// the square root of the Amount of all the cities (72) plus 9, then a field
			assertEquals(9.0, value("J!java.lang.Math.sqrt([Measures].[Amount] + 9)"));
			assertEquals(Math.PI, value("J!java.lang.Math.PI"));
		} finally {
			OlapJavaMethod.setup(List.of(), List.of(), List.of());
		}
	}

	@Test
	void wrongArgumentsGiveTheMdxErrors() {
		// a value out of range, and a wrong type, evaluated as the error value of the cell
		final OlapScalarEntity percentile = entity("Percentile(" + CITIES + ", [Measures].[Amount], 150)");
		assertMdxError(OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH, assertInstanceOf(OlapErrorEntity.class, percentile).error());
		assertEquals(List.of("Percentile", 3, "numeric between 0.0 and 100", "150.0"), Arrays.asList(((OlapErrorEntity) percentile).error().getError().getParams()));
		final OlapScalarEntity lookup = entity("LookupByKey(1, \"NYC\")");
		assertMdxError(OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH, assertInstanceOf(OlapErrorEntity.class, lookup).error());
		final OlapScalarEntity wavg = entity("WAvg(" + CITIES + ", [Measures].[Amount], \"a\")");
		assertMdxError(OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH, assertInstanceOf(OlapErrorEntity.class, wavg).error());

		// a wrong set argument on an axis fails the statement
		final OlapResStatementDataSet range = run("SELECT [Measures].[Amount] ON 0, Range(" + CITIES + ", 1, 2) ON 1 FROM [Sales]");
		assertTrue(range.isError());
		assertMdxError(OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH, range.getException());

		// a missing argument is found when compiling
		final OlapResStatementDataSet count = run("WITH MEMBER [Measures].[x] AS Percentile(" + CITIES + ", [Measures].[Amount]) SELECT [Measures].[x] ON 0 FROM [Sales]");
		assertTrue(count.isError());
		assertMdxError(OlapErrorCode.FUNCTION_UNEXPECTED_ARGUMENT_COUNT, count.getException());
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
