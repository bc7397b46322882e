package rallemex.dorvefen.olap.schema;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.builder.model.impl.OlapBuilderPerspective;
import rallemex.dorvefen.olap.component.OlapCsvSalesFixture;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.goodies.perspective.OlapPerspectiveParser;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Merging a schema into another (OlapEngineComponent.mergeSchema): each schema has one dimension over
 * its own CSV file and a cube of the same name.
 */
class OlapSchemaMergeTest {

	static final String SCHEMA_XML = """
			<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
			<schemaFactory>
			  <schemaDefinition name="$NAME">
			    <dataSources>
			      <directoryDS directory="$CSV" name="CSV">
			        <csvDataTable csvseparator="," id="t" name="$NAME.csv">
			          <column name="Country" type="STRING" tableType="STRING" selected="true" index="0"/>
			          <column name="Amt" type="DOUBLE" tableType="DOUBLE" selected="true" index="1"/>
			        </csvDataTable>
			      </directoryDS>
			    </dataSources>
			    <dimensions>
			      <multiLevelDimension dataTableId="t" id="$DIM" name="$DIM">
			        <multiLevelHierarchy hasAllLevel="true" allMemberName="World" name="$DIM" isDefault="true">
			          <level name="Country" nameUnique="true" keyUnique="true"><nameCol name="Country"/><orderType>NONE</orderType></level>
			        </multiLevelHierarchy>
			        $HIERARCHY
			      </multiLevelDimension>
			    </dimensions>
			    <cubes>
			      <cube id="$NAME-cube" name="$NAME">
			        <defaultFacts measureGroupName="default" dataTableId="t">
			          <links dimensionId="$DIM"><link><from name="Country"/><to name="Country"/></link></links>
			          <measure name="Amt" aggregationType="SUM"><dataColumn name="Amt"/></measure>
			        </defaultFacts>
			      </cube>
			    </cubes>
			  </schemaDefinition>
			</schemaFactory>
			""";

	static final String OTHER_HIERARCHY = "<multiLevelHierarchy hasAllLevel=\"true\" allMemberName=\"All\" name=\"Other\">"
			+ "<level name=\"Country\"><nameCol name=\"Country\"/><orderType>NONE</orderType></level></multiLevelHierarchy>";

	static OlapEngineRequestContext context;

	static OlapSchema load(String name, String dimension, String hierarchy) throws Exception {
		OlapCsvSalesFixture fixture = OlapCsvSalesFixture.get();
		fixture.loadSchema(name, name + ".csv", "Country,Amt\nFrance,1\n",
				SCHEMA_XML.replace("$NAME", name).replace("$DIM", dimension).replace("$HIERARCHY", hierarchy));
		context = fixture.newRequestContext();
		return fixture.engine.getAuthorizedSchema(context, DorveFenSchemaAccessLockMode.NONE, name);
	}

	static OlapSchema loadWithDefaultPerspective(String name, String dimension) throws Exception {
		OlapSchema schema = load(name, dimension, "");
		OlapBuilderPerspective def = new OlapBuilderPerspective("Default", "rename [" + dimension + "] AS 'Place'", true);
		schema.addPerspective(OlapPerspectiveParser.createPerspectiveBuilder(context.getNameContext(), context, schema, def).build());
		return schema;
	}

	@AfterAll
	static void unload() {
		for (String name : new String[] {"DimMergeA", "DimMergeB", "PerspMergeA", "PerspMergeB"}) {
			new OlapLoadSchemaHelper(context).unloadSchema(name, -1, -1);
		}
	}

	@Test
	void mergedDimensionWithTwoHierarchiesIsShiftedOnce() throws Exception {
		// DimMergeA holds DA at 0 and its [Measures] at 1, so DB (0 in DimMergeB) moves to 2.
		OlapSchema host = load("DimMergeA", "DA", "");
		OlapSchema other = load("DimMergeB", "DB", OTHER_HIERARCHY);
		OlapDimension merged = other.getDimensions().get(0);
		assertEquals(2, merged.getHierarchies().size());
		OlapCsvSalesFixture.get().engine.mergeSchema(context, host, other);
		assertEquals(2, merged.getDimensionalityIndex());
		// the merged cube's own [Measures] (1 in DimMergeB) moves to 3, in the host schema
		assertEquals(3, other.getCubes().get(0).getMeasuresDimension().getDimensionalityIndex());
	}

	@Test
	void failedMergeKeepsTheDefaultPerspectiveLines() throws Exception {
		// both default perspectives rename their dimension to 'Place': the combined one can't be built
		OlapSchema host = loadWithDefaultPerspective("PerspMergeA", "PA");
		OlapSchema other = loadWithDefaultPerspective("PerspMergeB", "PB");
		assertThrows(OlapEvaluationException.class, () -> OlapCsvSalesFixture.get().engine.mergeSchema(context, host, other));
		// only PA's own rename line, not PB's
		assertEquals(1, host.getPerspectiveManager().getDefaultPerspective().getRenameLineDefinitions().size());
	}
}
