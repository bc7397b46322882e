package rallemex.dorvefen.builder.mongodb;

import rallemex.dorvefen.builder.OlapBuilderMetaInformationRepository;
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderFacts;
import rallemex.dorvefen.builder.factory.schema.OlapBuilderSchemaDefFactory;
import rallemex.dorvefen.builder.factory.schema.OlapBuilderSchemaDefFactoryJaxbHelper;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderAllLevelParsedDefinition;
import rallemex.dorvefen.builder.model.impl.OlapBuilderCube;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataViewLinks;
import rallemex.dorvefen.builder.model.impl.OlapBuilderMeasure;
import rallemex.dorvefen.builder.model.impl.OlapBuilderSchema;
import rallemex.dorvefen.builder.model.impl.dimension.OlapBuilderBaseDimension;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderHierarchyLevel;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbDataSource;
import rallemex.dorvefen.builder.mongodb.datatable.aggregate.OlapBuilderMongoDbAggregateDataTable;
import rallemex.dorvefen.builder.mongodb.datatable.distinct.OlapBuilderMongoDbDistinctDataTable;
import rallemex.dorvefen.builder.mongodb.datatable.find.OlapBuilderMongoDbFindDataTable;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineLoadSchemaParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxStatementCompilationInfo;
import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.dorvefen.olap.entity.result.OlapResCell;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.pub.olap.IOlapNumeric;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import java.io.File;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * A schema built from a MongoDB find table, as the server builds it: dimension Customer (name),
 * measure Quantity (sum).
 */
class OlapBuilderMongoDbSchemaTest {

	static final String SCHEMA = "MongoSales";

	static OlapBuilderMongoDbFixture fixture;
	static OlapEngineRequestContext context;
	static OlapSchema schema;

	@BeforeAll
	static void load() throws Exception {
		fixture = OlapBuilderMongoDbFixture.get();
		final OlapEngineComponent engine = fixture.applicationContext.getOlapEngineComponent();
		final OlapBuilderMetaInformationRepository repository = engine.getBuilderMetaInformationRepository();
		for (Class<?> type : new Class<?>[]{OlapBuilderMongoDbDataSource.class, OlapBuilderMongoDbFindDataTable.class, OlapBuilderMongoDbAggregateDataTable.class,
				OlapBuilderMongoDbDistinctDataTable.class}) {
			repository.addPluginClass(type);
		}
		final File schemaFile = new File(new File(fixture.dataDir, "cubes"), SCHEMA + ".icc.xml");
		writeSchema(repository, schemaFile);
		context = fixture.newRequestContext();
		new OlapLoadSchemaHelper(context).loadSchema(new OlapEngineLoadSchemaParams(schemaFile, false, -1, -1, OlapEngineOfflineMode.OFF, null, false));
		schema = engine.getAuthorizedSchema(context, DorveFenSchemaAccessLockMode.NONE, SCHEMA);
	}

	private static void writeSchema(OlapBuilderMetaInformationRepository repository, File schemaFile) throws Exception {
		final OlapBuilderMongoDbDataSource ds = OlapBuilderMongoDbFixture.dataSource(fixture.port, "",
				"<mongoDB-find id='t1' name='sales' collection='sales'/>");
		final OlapBuilderMongoDbFindDataTable table = (OlapBuilderMongoDbFindDataTable) ds.getTables().get(0);
		fixture.discover(ds, table);

		final OlapBuilderHierarchyLevel name = new OlapBuilderHierarchyLevel("Name", table.getSelectedColumn("customer.name"));
		final OlapBuilderMultiLevelHierarchy customers = new OlapBuilderMultiLevelHierarchy("Customer", true, OlapBuilderAllLevelParsedDefinition.create(null, "All"), name);
		final IOlapBuilderDimensionDef<IOlapBuilderHierarchyDef> customer = OlapBuilderBaseDimension.createMultiLevelDimension(table, "Customer", "Sales.Customer", customers);
		final OlapBuilderFacts facts = new OlapBuilderFacts(table, new OlapBuilderMeasure("Quantity", OlapAggregationType.SUM, table.getSelectedColumn("quantity")));
		facts.addLink(customer, new OlapBuilderDataViewLinks(table.getSelectedColumn("customer.name"), table.getSelectedColumn("customer.name")));

		final OlapBuilderSchema schemaDef = new OlapBuilderSchema(SCHEMA, null, null, false, false);
		schemaDef.addDataSource(ds);
		schemaDef.addDimension(customer);
		schemaDef.addCube(new OlapBuilderCube("Sales", null, facts));

		OlapBuilderSchemaDefFactoryJaxbHelper.registerJaxbListeners();
		try (Writer writer = Files.newBufferedWriter(schemaFile.toPath(), StandardCharsets.UTF_8)) {
			OlapBuilderSchemaDefFactoryJaxbHelper.write(writer, new OlapBuilderSchemaDefFactory(schemaDef), repository.getPersistentClasses());
		}
	}

	/**
	 * The cell of the tuple, read as the product's callers read a value: a SELECT with the tuple as
	 * slicer, and the VALUE property of its cell.
	 */
	static double value(String tuple) {
		final OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(context);
		final OlapEngineMdxStatementCompilationInfo compiled = helper.compileMdxStatement(SCHEMA, "SELECT FROM [Sales] WHERE " + tuple, null);
		final OlapResStatementDataSet result = helper.executeMdxStatement(compiled, schema);
		assertFalse(result.isError(), () -> String.valueOf(result.getException()));
		final OlapResCell cell = assertInstanceOf(OlapResSelectStatementDataSet.class, result).getCells().getCell(0);
		return ((IOlapNumeric) cell.getRequestPropertyValue(OlapIntrinsicCellProperties.VALUE)).doubleValue();
	}

	@Test
	void factTotals() {
		assertEquals(35.0, value("[Measures].[Quantity]"));
		assertEquals(15.0, value("([Measures].[Quantity], [Customer].[Customer].[Ann])"));
		assertEquals(20.0, value("([Measures].[Quantity], [Customer].[Customer].[Bob])"));
	}
}
