package rallemex.dorvefen.olap.component;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxStatementCompilationInfo;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.dorvefen.olap.entity.result.OlapResAxis;
import rallemex.dorvefen.olap.entity.result.OlapResCell;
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
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * A schema "Shop" written as its XML definition and loaded as the load command does: Geo (Country >
 * City, cities ordered by name, property Pop), Product (keyed, ordered by key), measure Amt. The
 * requests run without a user locale (anonymous principal).
 */
class OlapCsvShopTest {

	// Amt: all 125; France 80 (Paris 10 + 40, Lyon 30), Germany 45 (Berlin 15 + 25, Munich 5);
	// Wine (key 1) 95, Beer (2) 15, Bread (3) 15
	static final String CSV = "Country,City,Pop,ProdKey,Product,Amt\n" +
			"France,Paris,2100,3,Bread,10\n" +
			"France,Lyon,500,1,Wine,30\n" +
			"Germany,Berlin,3600,2,Beer,15\n" +
			"France,Paris,2100,1,Wine,40\n" +
			"Germany,Munich,1500,3,Bread,5\n" +
			"Germany,Berlin,3600,1,Wine,25\n";

	static final String SCHEMA_XML = """
			<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
			<schemaFactory>
			  <schemaDefinition name="Shop">
			    <dataSources>
			      <directoryDS directory="$CSV" name="CSV">
			        <csvDataTable csvseparator="," id="shop" name="shop.csv">
			          <column name="Country" type="STRING" tableType="STRING" selected="true" index="0"/>
			          <column name="City" type="STRING" tableType="STRING" selected="true" index="1"/>
			          <column name="Pop" type="INTEGER" tableType="INTEGER" selected="true" index="2"/>
			          <column name="ProdKey" type="INTEGER" tableType="INTEGER" selected="true" index="3"/>
			          <column name="Product" type="STRING" tableType="STRING" selected="true" index="4"/>
			          <column name="Amt" type="DOUBLE" tableType="DOUBLE" selected="true" index="5"/>
			        </csvDataTable>
			      </directoryDS>
			    </dataSources>
			    <dimensions>
			      <multiLevelDimension dataTableId="shop" id="Geo" name="Geo">
			        <multiLevelHierarchy hasAllLevel="true" allMemberName="World" name="Geo" isDefault="true">
			          <level name="Country" nameUnique="false" keyUnique="false"><nameCol name="Country"/><orderType>NONE</orderType></level>
			          <level name="City" nameUnique="false" keyUnique="false"><nameCol name="City"/><orderType>BY_NAME</orderType>
			            <property name="Pop"><column name="Pop"/></property>
			          </level>
			        </multiLevelHierarchy>
			      </multiLevelDimension>
			      <multiLevelDimension dataTableId="shop" id="Product" name="Product">
			        <multiLevelHierarchy hasAllLevel="true" allMemberName="All Products" name="Product" isDefault="true">
			          <level name="Product" nameUnique="true" keyUnique="true"><columnRef name="ProdKey"/><nameCol name="Product"/><orderType>BY_KEY</orderType></level>
			        </multiLevelHierarchy>
			      </multiLevelDimension>
			    </dimensions>
			    <cubes>
			      <cube id="shop-cube" name="Shop">
			        <defaultFacts measureGroupName="default" dataTableId="shop">
			          <links dimensionId="Geo"><link><from name="City"/><to name="City"/></link></links>
			          <links dimensionId="Product"><link><from name="ProdKey"/><to name="ProdKey"/></link></links>
			          <measure name="Amt" aggregationType="SUM"><dataColumn name="Amt"/></measure>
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
		// The shared engine: Shop is loaded next to its Sales schema.
		OlapCsvSalesFixture fixture = OlapCsvSalesFixture.get();
		fixture.loadSchema("Shop", "shop.csv", CSV, SCHEMA_XML);
		context = fixture.newRequestContext();
		schema = fixture.engine.getAuthorizedSchema(context, DorveFenSchemaAccessLockMode.NONE, "Shop");
	}

	@AfterAll
	static void unload() {
		// the other tests of the shared engine see its "Sales" schema only
		new OlapLoadSchemaHelper(context).unloadSchema("Shop", -1, -1);
	}

	/**
	 * Fails the test with the exception text on an error result, and requires a select data set.
	 */
	static OlapResSelectStatementDataSet select(String mdx) {
		OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(context);
		OlapEngineMdxStatementCompilationInfo compiled = helper.compileMdxStatement("Shop", mdx, null);
		OlapResStatementDataSet result = helper.executeMdxStatement(compiled, schema);
		assertFalse(result.isError(), () -> String.valueOf(result.getException()));
		return assertInstanceOf(OlapResSelectStatementDataSet.class, result);
	}

	/**
	 * Name of the first member of each row tuple, in axis order.
	 */
	static List<String> rows(OlapResSelectStatementDataSet result) {
		List<String> names = new ArrayList<>();
		for (OlapTuple tuple : result.getRowAxis().getTuples()) {
			names.add(tuple.getMember(0).getName(context.getNameContext()));
		}
		return names;
	}

	/**
	 * Null for an empty cell, otherwise VALUE as a double. With a single column, ordinal i is row
	 * i.
	 */
	static Double cell(OlapResSelectStatementDataSet result, int ordinal) {
		OlapResCell cell = result.getCells().getCell(ordinal);
		return cell.isEmpty() ? null : ((IOlapNumeric) cell.getRequestPropertyValue(OlapIntrinsicCellProperties.VALUE)).doubleValue();
	}

	@Test
	void allMembersGiveTheGrandTotal() {
		OlapResSelectStatementDataSet axis = select("SELECT [Measures].[Amt] ON 0, {[Geo].[Geo].[World], [Geo].[Geo].[France], [Product].[Product].[All Products]} ON 1 FROM [Shop]");
		assertEquals(125.0, cell(axis, 0));
		assertEquals(80.0, cell(axis, 1));
		assertEquals(125.0, cell(axis, 2));

		// The tuple's World overrides Germany on the row axis: 125, not 45.
		OlapResSelectStatementDataSet tuple = select("WITH MEMBER [Measures].[x] AS ([Measures].[Amt], [Geo].[Geo].[World])\n" +
				"SELECT [Measures].[x] ON 0, {[Geo].[Geo].[Germany]} ON 1 FROM [Shop]");
		assertEquals(125.0, cell(tuple, 0));
	}

	@Test
	void membersOrderedByNameAndByKey() {
		OlapResSelectStatementDataSet cities = select("SELECT [Measures].[Amt] ON 0, [Geo].[Geo].[City].AllMembers ON 1 FROM [Shop]");
		// within their country (loading order), by name
		assertEquals(List.of("Lyon", "Paris", "Berlin", "Munich"), rows(cities));
		// Lyon 30; Paris 10 + 40 = 50.
		assertEquals(30.0, cell(cities, 0));
		assertEquals(50.0, cell(cities, 1));

		OlapResSelectStatementDataSet products = select("SELECT [Measures].[Amt] ON 0, [Product].[Product].[Product].AllMembers ON 1 FROM [Shop]");
		// By key (Wine 1, Beer 2, Bread 3), not by name, where Bread would come first. Wine is 30
		// + 40 + 25 = 95.
		assertEquals(List.of("Wine", "Beer", "Bread"), rows(products));
		assertEquals(95.0, cell(products, 0));
	}

	@Test
	void levelPropertyInDimensionProperties() {
		OlapResSelectStatementDataSet result = select("SELECT [Measures].[Amt] ON 0,\n" +
				"  [Geo].[Geo].[City].AllMembers DIMENSION PROPERTIES [Geo].[Geo].[City].[Pop] ON 1 FROM [Shop]");
		OlapResAxis rows = result.getRowAxis();
		assertEquals("Pop", rows.getRequestedProperties().get(0).getName());
		OlapNameContext names = context.getNameContext();
		List<String> pops = new ArrayList<>();
		for (OlapTuple tuple : rows.getTuples()) {
			OlapMember city = tuple.getMember(0);
			// The value comes from the axis property map, keyed by member, first requested
			// property.
			pops.add(city.getName(names) + "=" + rows.getPropertyValues().get(city).getValues().get(0).toTidyTableValue());
		}
		assertEquals(List.of("Lyon=500", "Paris=2100", "Berlin=3600", "Munich=1500"), pops);
	}

	@Test
	void standardAndPercentFormatsWithoutUserLocale() {
		assertNull(context.getSessionContext().getUser().getLocale());
		OlapResSelectStatementDataSet result = select(
				"WITH MEMBER [Measures].[Big] AS [Measures].[Amt] * 10, FORMAT_STRING = 'Standard'\n" +
				"     MEMBER [Measures].[Share] AS ([Measures].[Amt], [Geo].[Geo].[France]) / [Measures].[Amt], FORMAT_STRING = 'Percent'\n" +
				"SELECT {[Measures].[Big], [Measures].[Share]} ON 0 FROM [Shop] CELL PROPERTIES VALUE, FORMATTED_VALUE");
		// 125 * 10 and 80 / 125, in English
		assertEquals("1,250.00", formatted(result, 0));
		// 80 / 125 = 0.64.
		assertEquals("64.00%", formatted(result, 1));
	}

	static String formatted(OlapResSelectStatementDataSet result, int ordinal) {
		return result.getCells().getCell(ordinal).getRequestPropertyValue(OlapIntrinsicCellProperties.FORMATTED_VALUE).asString();
	}
}
