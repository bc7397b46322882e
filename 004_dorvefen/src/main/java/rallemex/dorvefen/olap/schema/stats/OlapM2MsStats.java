/*
 * Immutable stats for one M2M table: row count, RAM size, unresolved row count and unresolved row
 * RAM, each given directly to the constructor. Unlike the facts stats, nothing here is derived.
 */
package rallemex.dorvefen.olap.schema.stats;

public class OlapM2MsStats {
	private final String name;
	private final long rowCount;
	private final long ramSize;

	/**
	 * Unresolved figures are kept apart from rowCount and ramSize, and no getter here adds them
	 * together.
	 */
	private final long unresolvedRowCount;
	private final long unresolvedRowRamSize;

	public OlapM2MsStats(String name, long rowCount, long ramSize, long unresolvedRowCount,
						 long unresolvedRowRamSize) {
		this.name = name;
		this.rowCount = rowCount;
		this.ramSize = ramSize;

		this.unresolvedRowCount = unresolvedRowCount;
		this.unresolvedRowRamSize = unresolvedRowRamSize;
	}

	public String getName() {
		return name;
	}

	public long getRowCount() {
		return rowCount;
	}

	public long getRamSize() {
		return ramSize;
	}

	public long getUnresolvedRowCount() {
		return unresolvedRowCount;
	}

	public long getUnresolvedRowRamSize() {
		return unresolvedRowRamSize;
	}
}
