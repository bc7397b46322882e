package rallemex.dorvefen.olap.schema;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderTableListener;
import rallemex.dorvefen.builder.model.builders.OlapBuilderAbstractTableListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * What an incremental load brought to the schema: new data and, when rows were read from the
 * dimension tables that change on incremental load, new members.
 */
public class OlapSchemaIncrLoadInfo {

	private final OlapSchema schema;
	private final boolean hasNewData;
	/**
	 * Only ever set to true, by the dimension table listener; it is never reset.
	 */
	private volatile boolean hasNewMembers;

	public OlapSchemaIncrLoadInfo(OlapSchema schema, boolean hasNewData) {
		this.schema = schema;
		this.hasNewData = hasNewData;
	}

	public OlapSchema getSchema() {
		return schema;
	}

	public boolean hasNewData() {
		return hasNewData;
	}

	public boolean hasNewMembers() {
		return hasNewMembers;
	}

	/**
	 * Listens to the dimension tables read during the incremental load: any row read there is a
	 * possible new member.
	 */
	public IOlapBuilderTableListener asDimensionTableListener() {
		return new OlapBuilderAbstractTableListener() {
			@Override
			public boolean onNewRow(OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable,
											IOlapBuilderTabularDataDef tabularData, List<IOlapBuilderDataColumnDef> columns,
											@Nullable IOlapBuilderTablePartitionKey partition, int rowNb, IOlapBuilderTableRow row) {
				// Any row read sets the flag, even a row of a member already known; returning true
				// keeps reading.
				hasNewMembers = true;
				return true;
			}
		};
	}
}
