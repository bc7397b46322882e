package rallemex.dorvefen.olap.component;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.builder.model.impl.OlapBuilderCube;
import rallemex.dorvefen.builder.model.impl.OlapBuilderPerspective;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxStatementCompilationInfo;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.result.OlapResAxis;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.goodies.perspective.OlapPerspectiveParser;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A schema "Persp" (Country, measures Amt and Qty) and its perspective "Lite" hiding Qty and
 * renaming France, made by the builder's own calls (the load builds no perspective without a
 * licence).
 */
class OlapCsvPerspectiveTest {

	// Amt: France 30, Germany 5; Qty: France 3, Germany 1
	static final String CSV = "Country,Amt,Qty\n" +
			"France,10,1\n" +
			"France,20,2\n" +
			"Germany,5,1\n";

	/**
	 * One Country level under the All member World, and two SUM measures.
	 */
	static final String SCHEMA_XML = """
			<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
			<schemaFactory>
			  <schemaDefinition name="Persp">
			    <dataSources>
			      <directoryDS directory="$CSV" name="CSV">
			        <csvDataTable csvseparator="," id="persp" name="persp.csv">
			          <column name="Country" type="STRING" tableType="STRING" selected="true" index="0"/>
			          <column name="Amt" type="DOUBLE" tableType="DOUBLE" selected="true" index="1"/>
			          <column name="Qty" type="DOUBLE" tableType="DOUBLE" selected="true" index="2"/>
			        </csvDataTable>
			      </directoryDS>
			    </dataSources>
			    <dimensions>
			      <multiLevelDimension dataTableId="persp" id="Geo" name="Geo">
			        <multiLevelHierarchy hasAllLevel="true" allMemberName="World" name="Geo" isDefault="true">
			          <level name="Country" nameUnique="true" keyUnique="true"><nameCol name="Country"/><orderType>NONE</orderType></level>
			        </multiLevelHierarchy>
			      </multiLevelDimension>
			    </dimensions>
			    <cubes>
			      <cube id="persp-cube" name="Persp">
			        <defaultFacts measureGroupName="default" dataTableId="persp">
			          <links dimensionId="Geo"><link><from name="Country"/><to name="Country"/></link></links>
			          <measure name="Amt" aggregationType="SUM"><dataColumn name="Amt"/></measure>
			          <measure name="Qty" aggregationType="SUM"><dataColumn name="Qty"/></measure>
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
		// The schema is loaded before the context that queries it is created.
		OlapCsvSalesFixture fixture = OlapCsvSalesFixture.get();
		fixture.loadSchema("Persp", "persp.csv", CSV, SCHEMA_XML);
		context = fixture.newRequestContext();
		schema = fixture.engine.getAuthorizedSchema(context, DorveFenSchemaAccessLockMode.NONE, "Persp");
		// The builder cube is rebuilt from the loaded schema's definition factory. Persp is the
		// only cube, so it is at index 0.
		OlapBuilderCube cube = (OlapBuilderCube) schema.getDefinitionFactory().createSchemaDefinition(null, null).getCubes().get(0);
		// The script removes Qty and gives France the caption Frankreich. Its name and unique name
		// stay unchanged.
		OlapBuilderPerspective lite = new OlapBuilderPerspective("Lite", "- [Measures].[Qty]\nrename [Geo].[Geo].[France] AS 'Frankreich'", false, cube);
		// The perspective is added to the loaded schema and is then queried as the cube [Lite].
		schema.addPerspective(OlapPerspectiveParser.createPerspectiveBuilder(context.getNameContext(), context, schema, lite).build());
	}

	@AfterAll
	static void unload() {
		// Unloads "Persp" so later tests on the shared engine do not see it.
		new OlapLoadSchemaHelper(context).unloadSchema("Persp", -1, -1);
	}

	/**
	 * Always compiles against the "Persp" schema. The FROM clause picks either the cube or the
	 * perspective.
	 */
	static OlapResStatementDataSet run(String mdx) {
		OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(context);
		OlapEngineMdxStatementCompilationInfo compiled = helper.compileMdxStatement("Persp", mdx, null);
		return helper.executeMdxStatement(compiled, schema);
	}

	@Test
	void perspectiveHidesTheMeasureItRemoves() {
		// Qty resolves in the base cube but fails in the perspective that removed it.
		assertFalse(run("SELECT [Measures].[Qty] ON 0 FROM [Persp]").isError());
		assertTrue(run("SELECT [Measures].[Qty] ON 0 FROM [Lite]").isError());
		OlapResStatementDataSet amount = run("SELECT [Measures].[Amt] ON 0 FROM [Lite]");
		assertFalse(amount.isError(), () -> String.valueOf(amount.getException()));
		// The perspective leaves Amt's values as they are: France 30 + Germany 5.
		assertEquals(35.0, OlapCsvShopTest.cell((OlapResSelectStatementDataSet) amount, 0));
	}

	@Test
	void perspectiveShowsTheRenamedCaption() {
		assertEquals("Frankreich", franceCaption("Lite"));
		assertEquals("France", franceCaption("Persp"));
	}

	/**
	 * The member is still addressed as [France] in both cubes. Only the caption read from the row
	 * axis differs.
	 */
	static String franceCaption(String cube) {
		OlapResStatementDataSet result = run("SELECT [Measures].[Amt] ON 0, {[Geo].[Geo].[France]} ON 1 FROM [" + cube + "]");
		assertFalse(result.isError(), () -> String.valueOf(result.getException()));
		OlapResAxis rows = assertInstanceOf(OlapResSelectStatementDataSet.class, result).getRowAxis();
		OlapMember france = rows.getTuples().get(0).getMember(0);
		// Property values are keyed by the member taken from the first tuple.
		return rows.getPropertyValues().get(france).getCaption();
	}
}
