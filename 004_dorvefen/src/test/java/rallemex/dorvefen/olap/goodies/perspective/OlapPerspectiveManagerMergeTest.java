package rallemex.dorvefen.olap.goodies.perspective;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.builder.model.impl.OlapBuilderPerspective;
import rallemex.dorvefen.olap.component.OlapCsvSalesFixture;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Two schemas "PerspMergeA" (dimension PA) and "PerspMergeB" (dimension PB) whose default
 * perspectives both rename their dimension to 'Place', so the combined default perspective of a
 * merge cannot be built.
 */
class OlapPerspectiveManagerMergeTest {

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

	static OlapEngineRequestContext context;

	static OlapSchema loadWithDefaultPerspective(String name, String dimension) throws Exception {
		OlapCsvSalesFixture fixture = OlapCsvSalesFixture.get();
		fixture.loadSchema(name, name + ".csv", "Country,Amt\nFrance,1\n",
				SCHEMA_XML.replace("$NAME", name).replace("$DIM", dimension));
		context = fixture.newRequestContext();
		OlapSchema schema = fixture.engine.getAuthorizedSchema(context, DorveFenSchemaAccessLockMode.NONE, name);
		OlapBuilderPerspective def = new OlapBuilderPerspective("Default", "rename [" + dimension + "] AS 'Place'", true);
		schema.addPerspective(OlapPerspectiveParser.createPerspectiveBuilder(context.getNameContext(), context, schema, def).build());
		return schema;
	}

	@AfterAll
	static void unload() {
		new OlapLoadSchemaHelper(context).unloadSchema("PerspMergeA", -1, -1);
		new OlapLoadSchemaHelper(context).unloadSchema("PerspMergeB", -1, -1);
	}

	@Test
	void failedMergeKeepsTheDefaultPerspectiveLines() throws Exception {
		OlapSchema host = loadWithDefaultPerspective("PerspMergeA", "PA");
		OlapSchema other = loadWithDefaultPerspective("PerspMergeB", "PB");
		assertThrows(OlapEvaluationException.class, () -> OlapCsvSalesFixture.get().engine.mergeSchema(context, host, other));
		// only PA's own rename line, not PB's
		assertEquals(1, host.getPerspectiveManager().getDefaultPerspective().getRenameLineDefinitions().size());
	}
}
