package rallemex.dorvefen.olap.component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.pub.olap.IOlapNumeric;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.dorvefen.olap.entity.result.OlapResCell;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The "Sales" schema built from its CSV file: the members of the Geo dimension and the fact totals;
 * and the validation of a schema definition.
 */
class OlapCsvBuilderTest {

	static OlapCsvSalesFixture fixture;
	static OlapEngineRequestContext context;
	static OlapSchema schema;

	@BeforeAll
	static void load() throws Exception {
		fixture = OlapCsvSalesFixture.get();
		context = fixture.newRequestContext();
		schema = fixture.engine.getAuthorizedSchema(context, DorveFenSchemaAccessLockMode.NONE, OlapCsvSalesFixture.SCHEMA);
	}

	@Test
	void schemaIsLoaded() {
		assertTrue(fixture.engine.isSchemaLoaded(context.asRuntimeContext(), OlapCsvSalesFixture.SCHEMA));
		assertEquals(OlapCsvSalesFixture.SCHEMA, schema.getName());
		assertEquals(1, schema.getCubes().size());
	}

	@Test
	void members() {
		OlapNameContext names = context.getNameContext();
		OlapCube cube = schema.lookupCubeByName(names, OlapCsvSalesFixture.CUBE);
		OlapDimension geo = cube.lookupDimensionByName(names, "Geo");
		OlapHierarchy hierarchy = geo.getBaseHierarchy();
		List<OlapLevel> levels = hierarchy.getLevels();
		assertEquals(3, levels.size());
		assertEquals("World", hierarchy.getAllMember().getName(names));
		assertEquals(2, levels.get(1).getMemberCount());
		assertEquals(4, levels.get(2).getMemberCount());

		OlapMember europe = levels.get(1).unfilteredLookupMemberByName(names, "Europe");
		List<String> cities = new ArrayList<>();
		for (OlapMember city : europe.getChildren()) {
			cities.add(city.getName(names));
		}
		// members in the order of the rows
		assertEquals(List.of("Paris", "Berlin"), cities);
	}

	@Test
	void factTotals() {
		assertEquals(72.0, value(null));
		assertEquals(35.0, value("[Geo].[Geo].[Europe]"));
		assertEquals(37.0, value("[Geo].[Geo].[America]"));
		assertEquals(15.0, value("[Geo].[Geo].[Europe].[Paris]"));
		assertEquals(7.0, value("[Geo].[Geo].[America].[Lima]"));
		assertEquals(35.0, value("[Geo].[Region].[Europe]"));
	}

	/**
	 * The Amount cell of the tuple.
	 */
	static double value(String tuple) {
		String mdx = "SELECT [Measures].[Amount] ON 0 FROM [Sales]" + (tuple == null ? "" : " WHERE " + tuple);
		OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(context);
		OlapResStatementDataSet result = helper.executeMdxStatement(helper.compileMdxStatement(OlapCsvSalesFixture.SCHEMA, mdx, null), schema);
		assertFalse(result.isError(), () -> String.valueOf(result.getException()));
		OlapResCell cell = ((OlapResSelectStatementDataSet) result).getCells().getCell(0);
		return ((IOlapNumeric) cell.getRequestPropertyValue(OlapIntrinsicCellProperties.VALUE)).doubleValue();
	}

	@Test
	void invalidParentChildExpressionIsReportedForItsProperty() {
		// the category members' schema, as "Towns", with a parent-child expression that is no regular expression
		String xml = OlapCsvCategoryMemberTest.SCHEMA_XML.replace("Cats", "Towns")
				.replace("id=\"Geo\" name=\"Geo\">", "id=\"Geo\" name=\"Geo\" isParentChildHierarchy=\"\\(\">");
		OlapBuilderErrorException ex = assertThrows(OlapBuilderErrorException.class, () -> fixture.loadSchema("Towns", "cats.csv", OlapCsvCategoryMemberTest.CSV, xml));
		assertEquals(OlapBuilderErrorCode.INVALID_JAVA_REGEXP, ex.getErrorCode());
		assertTrue(ex.getMessage().contains("(isParentChildHierarchy)"), ex.getMessage());
	}
}
