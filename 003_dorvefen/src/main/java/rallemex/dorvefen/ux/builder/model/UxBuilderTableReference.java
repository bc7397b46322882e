package rallemex.dorvefen.ux.builder.model;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;

/**
 * A data table with the data source holding it.
 */
public class UxBuilderTableReference {

	/**
	 * The data source is the one whose name matched the path, not a search over all sources.
	 */
	public final IOlapBuilderDataSource dataSource;
	public final IOlapBuilderDataTableDef table;

	public UxBuilderTableReference(IOlapBuilderDataSource dataSource, IOlapBuilderDataTableDef table) {
		this.dataSource = dataSource;
		this.table = table;
	}
}
