package rallemex.dorvefen.olap.component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxStatementCompilationInfo;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.dorvefen.olap.entity.properties.member.OlapMemberPropertyValues;
import rallemex.dorvefen.olap.entity.result.OlapResAxis;
import rallemex.dorvefen.olap.entity.result.OlapResCell;
import rallemex.dorvefen.olap.entity.result.OlapResScopedDimensionProperty;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * CELL PROPERTIES and DIMENSION PROPERTIES of a SELECT, and the default members of the
 * hierarchies off the axes, over the "Sales" schema.
 */
class OlapCsvMdxPropertiesTest {

	static OlapEngineRequestContext context;
	static OlapSchema schema;

	@BeforeAll
	static void load() throws Exception {
		OlapCsvSalesFixture fixture = OlapCsvSalesFixture.get();
		context = fixture.newRequestContext();
		schema = fixture.engine.getAuthorizedSchema(context, DorveFenSchemaAccessLockMode.NONE, OlapCsvSalesFixture.SCHEMA);
	}

	/**
	 * Compiles against the "Sales" schema and runs on the schema fetched once in load(). An error
	 * result fails the test with the engine's exception text instead of a cast failure.
	 */
	static OlapResSelectStatementDataSet select(String mdx) {
		OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(context);
		OlapEngineMdxStatementCompilationInfo compiled = helper.compileMdxStatement(OlapCsvSalesFixture.SCHEMA, mdx, null);
		OlapResStatementDataSet result = helper.executeMdxStatement(compiled, schema);
		assertFalse(result.isError(), () -> String.valueOf(result.getException()));
		return assertInstanceOf(OlapResSelectStatementDataSet.class, result);
	}

	@Test
	void cellAndDimensionProperties() {
		OlapResSelectStatementDataSet result = select(
				"SELECT [Measures].[Amount] ON 0,\n" +
				"  [Geo].[Geo].[Region].AllMembers DIMENSION PROPERTIES MEMBER_CAPTION, [Geo].[Geo].[Region].[LEVEL_NUMBER] ON 1\n" +
				"FROM [Sales] CELL PROPERTIES VALUE, FORMATTED_VALUE");

		// The requested cell properties keep the order of the CELL PROPERTIES clause.
		assertEquals(List.of(OlapIntrinsicCellProperties.VALUE, OlapIntrinsicCellProperties.FORMATTED_VALUE), result.getCells().getRequestedProperties());
		OlapResCell cell = result.getCells().getCell(0);
		// Each cell holds one value per requested property, so 2 here.
		assertEquals(2, cell.getRequestedPropertyValues().length);

		OlapResAxis rows = result.getAxes()[1];
		List<String> names = new ArrayList<>();
		for (OlapResScopedDimensionProperty property : rows.getRequestedProperties())
			names.add(property.getName());
		// The properties keep the clause order, and the level-qualified [LEVEL_NUMBER] is reported
		// by its bare name.
		assertEquals(List.of("MEMBER_CAPTION", "LEVEL_NUMBER"), names);

		OlapNameContext nameContext = context.getNameContext();
		OlapMember region = rows.getTuples().get(0).getMember(0);
		// Property values are looked up by member, not by tuple position.
		OlapMemberPropertyValues values = rows.getPropertyValues().get(region);
		assertEquals(2, values.getValues().size());
		assertEquals(region.getName(nameContext), String.valueOf(values.getValues().get(0).toTidyTableValue()));
		// The level number can come back as a double, so a trailing ".0" is dropped before
		// comparing. Region sits at level 1, under the All level.
		assertEquals("1", String.valueOf(values.getValues().get(1).toTidyTableValue()).replaceAll("\\.0$", ""));

		// without the clauses: the default cell properties, no member property
		OlapResSelectStatementDataSet plain = select("SELECT [Measures].[Amount] ON 0, [Geo].[Geo].[Region].AllMembers ON 1 FROM [Sales]");
		assertEquals(OlapIntrinsicCellProperties.DEFAULT, plain.getCells().getRequestedProperties());
		assertEquals(List.of(), plain.getAxes()[1].getRequestedProperties());
	}

	@Test
	void defaultMembersOfTheHierarchiesOffTheAxes() {
		OlapNameContext nameContext = context.getNameContext();
		List<String> members = new ArrayList<>();
		for (OlapMember member : select("SELECT [Measures].[Amount] ON 0, [Geo].[Geo].[Region].AllMembers ON 1 FROM [Sales]").getDefaultMembers())
			members.add(member.getUniqueName(nameContext));
		// [Geo].[Geo] and the measures are on the axes, so only [Geo].[Region] is left. It reports
		// its All member.
		assertEquals(List.of("[Geo].[Region].[All Regions]"), members);
	}
}
