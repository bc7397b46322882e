package rallemex.dorvefen.olap.goodies.incrload;

import rallemex.dorvefen.builder.datasource.buffer.OlapBuilderBufferDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDecoratedSchema;
import rallemex.dorvefen.olap.goodies.unresolverows.OlapUnresolvedRowsManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The schema definition an incremental load is built from: the tables read in PHASE I are replaced
 * by the buffer tables (same ids) of the data source holding their new rows. The unresolved rows
 * of the schema are read again apart (once the new members are known).
 */
public class IncrLoadSchemaDef extends OlapBuilderDecoratedSchema {

	private final List<IOlapBuilderDataSource> dataSources;

	public IncrLoadSchemaDef(IOlapBuilderSchemaDef schemaDef, OlapBuilderBufferDataSource bufferDataSource, OlapUnresolvedRowsManager unresolvedRows) {
		super(schemaDef);
		this.dataSources = new ArrayList<>(schemaDef.getDataSources());
		for (IOlapBuilderDataTableDef buffer : bufferDataSource.getTables()) {
			for (int idx = 0; idx < dataSources.size(); idx++) {
				if (dataSources.get(idx) instanceof OlapBuilderBaseDataSource<?> base) {
					IOlapBuilderDataTableDef original = base.getTableById(buffer.getId());
					if (original != null) {
						// a copy of the data source loses the table; the schema's own one keeps it
						OlapBuilderBaseDataSource<?> copy = base.cloneForDimensionBrowsing(new LinkedHashSet<>(base.getTables()));
						copy.getTransientViews().addAll(base.getTransientViews());
						copy.removeTable(original);
						dataSources.set(idx, copy);
					}
				}
			}
		}
		this.dataSources.add(bufferDataSource);
	}

	@Override
	public List<IOlapBuilderDataSource> getDataSources() {
		return dataSources;
	}
}
