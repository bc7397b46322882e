package rallemex.dorvefen.olap.component.command.builtin;

import java.util.List;

/**
 * The partitions of one table to (un)load: a list of partitions, or a range given by its two
 * bounds.
 */
public class OlapEngineLoadTablePartitionsParams {

	public final String tableName;
	public final boolean partitionsAsRange;
	/**
	 * When partitionsAsRange is set, the list holds exactly two names, the first and the last
	 * bound of the range; otherwise it holds the partition names themselves.
	 */
	public final List<String> partitions;

	public OlapEngineLoadTablePartitionsParams(String tableName, boolean partitionsAsRange, List<String> partitions) {
		this.tableName = tableName;
		this.partitionsAsRange = partitionsAsRange;
		this.partitions = partitions;
	}
}
