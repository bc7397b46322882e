package rallemex.dorvefen.olap.component;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.datasource.buffer.OlapBuilderBufferDataSource;
import rallemex.dorvefen.builder.datasource.memory.OlapBuilderInMemoryBufferDataTable;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadSchemaDef;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The definition an incremental load of the schema "Incr" (the Shop schema renamed) is built from,
 * made as the load's phase II makes it: its buffer table replaces the CSV table, and the schema's
 * own definition keeps the CSV table for the loads and the table browsing after it.
 */
class OlapCsvIncrLoadSchemaDefTest {

	@AfterAll
	static void unload() throws Exception {
		new OlapLoadSchemaHelper(OlapCsvSalesFixture.get().newRequestContext()).unloadSchema("Incr", -1, -1);
	}

	@Test
	void bufferTableReplacesTheTableWithoutTakingItFromTheSchemaDefinition() throws Exception {
		OlapCsvSalesFixture fixture = OlapCsvSalesFixture.get();
		fixture.loadSchema("Incr", "incr.csv", OlapCsvShopTest.CSV, OlapCsvShopTest.SCHEMA_XML.replace("\"Shop\"", "\"Incr\"").replace("shop.csv", "incr.csv"));
		OlapSchema schema = fixture.engine.getAuthorizedSchema(fixture.newRequestContext(), DorveFenSchemaAccessLockMode.NONE, "Incr");
		OlapBuilderConnectionPool pool = new OlapBuilderConnectionPool();
		try {
			IOlapBuilderSchemaDef def = schema.getDefinitionFactory().createSchemaDefinition(pool, null);
			IOlapBuilderDataTableDef<?> table = (IOlapBuilderDataTableDef<?>) def.getDataSources().get(0).getTables().get(0);
			OlapBuilderInMemoryBufferDataTable buffer = new OlapBuilderInMemoryBufferDataTable(table.getName(), table.getAllColumns().toArray(new IOlapBuilderDataColumnDef[0]));
			buffer.setId(table.getId());
			OlapBuilderBufferDataSource bufferDataSource = new OlapBuilderBufferDataSource("Incr@incr-load");
			bufferDataSource.addTable(buffer);

			List<IOlapBuilderDataSource> incrDataSources = new IncrLoadSchemaDef(def, bufferDataSource, schema.getUnresolvedRowsManager()).getDataSources();

			assertEquals(List.of(), incrDataSources.get(0).getTables());
			assertSame(bufferDataSource, incrDataSources.get(1));
			assertEquals(List.of(table), schema.getDefinitionFactory().createSchemaDefinition(pool, null).getDataSources().get(0).getTables());
		} finally {
			pool.close();
		}
	}
}
