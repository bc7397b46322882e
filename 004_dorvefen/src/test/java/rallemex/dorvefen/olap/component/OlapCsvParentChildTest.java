package rallemex.dorvefen.olap.component;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.pub.olap.IOlapNumeric;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * A parent-child hierarchy in an advanced dimension, read from a CSV file giving the staff and
 * their amounts in the same rows.
 */
class OlapCsvParentChildTest {

	// Zoe > (Ann > Bob, Dan); Ann has her own rows (5 + 15) and one report, Bob (40):
	// Zoe 1 + 60 + 7 = 68, Ann 20 + 40 = 60
	static final String CSV = "Id,ParentId,Name,Amt\n" +
			"1,,Zoe,1\n" +
			"2,1,Ann,5\n" +
			"3,2,Bob,40\n" +
			"2,1,Ann,15\n" +
			"4,1,Dan,7\n";

	/**
	 * Id is both the member key and the node id, and ParentId points to the parent's node id.
	 * Zoe's empty ParentId makes her the root. Facts link on Id, so Ann's two rows both land on
	 * Ann.
	 */
	static final String SCHEMA_XML = """
			<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
			<schemaFactory>
			  <schemaDefinition name="Staff">
			    <dataSources>
			      <directoryDS directory="$CSV" name="CSV">
			        <csvDataTable csvseparator="," id="staff" name="staff.csv">
			          <column name="Id" type="INTEGER" tableType="INTEGER" selected="true" index="0"/>
			          <column name="ParentId" type="INTEGER" tableType="INTEGER" selected="true" index="1"/>
			          <column name="Name" type="STRING" tableType="STRING" selected="true" index="2"/>
			          <column name="Amt" type="DOUBLE" tableType="DOUBLE" selected="true" index="3"/>
			        </csvDataTable>
			      </directoryDS>
			    </dataSources>
			    <dimensions>
			      <advancedDimension dataTableId="staff" id="Staff" name="Staff">
			        <parentChildHierarchy name="Staff" isDefault="true">
			          <cmemberNameRef name="Name"/>
			          <cmemberKeyRef name="Id"/>
			          <nodeIdRef name="Id"/>
			          <parentNodeIdRef name="ParentId"/>
			          <addAllMemberName>All Staff</addAllMemberName>
			        </parentChildHierarchy>
			      </advancedDimension>
			    </dimensions>
			    <cubes>
			      <cube id="staff-cube" name="Staff">
			        <defaultFacts measureGroupName="default" dataTableId="staff">
			          <links dimensionId="Staff"><link><from name="Id"/><to name="Id"/></link></links>
			          <measure name="Amt" aggregationType="SUM"><dataColumn name="Amt"/></measure>
			        </defaultFacts>
			      </cube>
			    </cubes>
			  </schemaDefinition>
			</schemaFactory>
			""";

	static OlapEngineRequestContext context;

	@BeforeAll
	static void load() throws Exception {
		// Kept static so unload() can use the same context.
		context = OlapCsvSalesFixture.get().newRequestContext();
	}

	@AfterAll
	static void unload() {
		// the other tests of the shared engine see its "Sales" schema only
		new OlapLoadSchemaHelper(context).unloadSchema("Staff", -1, -1);
	}

	@Test
	void advancedParentChildDimensionWithFactsOnParents() throws Exception {
		OlapCsvSalesFixture fixture = OlapCsvSalesFixture.get();
		// Loaded inside the test. unload() still runs if this or a later step fails.
		fixture.loadSchema("Staff", "staff.csv", CSV, SCHEMA_XML);
		OlapSchema schema = fixture.engine.getAuthorizedSchema(context, DorveFenSchemaAccessLockMode.NONE, "Staff");

		OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(context);
		String mdx = "SELECT [Measures].[Amt] ON 0,\n" +
				"  {[Staff].[Staff].[Level 1].AllMembers, [Staff].[Staff].[Level 2].AllMembers, [Staff].[Staff].[Level 3].AllMembers} ON 1 FROM [Staff]";
		OlapResStatementDataSet statement = helper.executeMdxStatement(helper.compileMdxStatement("Staff", mdx, null), schema);
		assertFalse(statement.isError(), () -> String.valueOf(statement.getException()));
		OlapResSelectStatementDataSet result = assertInstanceOf(OlapResSelectStatementDataSet.class, statement);

		List<String> rows = new ArrayList<>();
		for (int ii = 0; ii < result.getRowAxis().getTupleCount(); ii++) {
			OlapTuple tuple = result.getRowAxis().getTuples().get(ii);
			// There is one column, so the cell ordinal equals the row index.
			double amt = ((IOlapNumeric) result.getCells().getCell(ii).getRequestPropertyValue(OlapIntrinsicCellProperties.VALUE)).doubleValue();
			rows.add(tuple.getMember(0).getName(context.getNameContext()) + "=" + amt);
		}
		// Each parent's value adds its own rows to its descendants' values. The rows come level by
		// level, as the set lists them.
		assertEquals(List.of("Zoe=68.0", "Ann=60.0", "Dan=7.0", "Bob=40.0"), rows);
	}
}
