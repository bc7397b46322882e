package rallemex.dorvefen.olap.goodies.unresolverows;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderManyToManyFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadUnresolvedRows;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadUnresolvedRowsM2Ms;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The facts rows of a schema whose members could not be resolved, per measure group of a cube and
 * per many-to-many definition (at most maxRowCount rows kept for each). Once an incremental load
 * brings new members, they are read again.
 */
public class OlapUnresolvedRowsManager {

	private final String schemaName;
	private final int maxRowCount;

	/**
	 * Linked maps keep the order in which rows were first reported. Every access is made under
	 * this object's lock.
	 */
	private final Map<OlapUnresolvedRowsKey, IncrLoadUnresolvedRows> cubesRows = new LinkedHashMap<>();
	private final Map<String, IncrLoadUnresolvedRowsM2Ms> m2msRows = new LinkedHashMap<>();

	private boolean cubesNewMembers;
	private boolean m2msNewMembers;

	public OlapUnresolvedRowsManager(String schemaName, int maxRowCount) {
		this.schemaName = schemaName;
		this.maxRowCount = maxRowCount;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public int getMaxRowCount() {
		return maxRowCount;
	}

	private static OlapUnresolvedRowsKey key(OlapCube cube, IOlapBuilderBaseFactsDef factsDefinition) {
		return new OlapUnresolvedRowsKey(cube.getNameX(), factsDefinition.getName());
	}

	/**
	 * Without cube, the row is one of a many-to-many definition.
	 */
	public synchronized void reportUnresolvedRow(OlapBuilderContext context, @Nullable OlapCube cube, IOlapBuilderBaseFactsDef factsDefinition,
															  IOlapBuilderTabularDataDef tabularData, @Nullable IOlapBuilderTablePartitionKey partition,
															  IOlapBuilderTableRow row) {
		IncrLoadUnresolvedRows rows;
		if (cube != null) {
			// The first report creates the holder with its tabular data. Later reports for the
			// same key keep that first tabular data.
			rows = cubesRows.computeIfAbsent(key(cube, factsDefinition), key -> new IncrLoadUnresolvedRows(key.getNameForLogging(), tabularData));
		} else {
			// Many-to-many rows are keyed by the definition's name alone, with no cube.
			rows = m2msRows.computeIfAbsent(factsDefinition.getName(), name -> new IncrLoadUnresolvedRowsM2Ms(name, tabularData));
		}
		// The cap is applied per holder, so each key keeps up to maxRowCount rows.
		rows.addRow(partition, row, maxRowCount);
	}

	/**
	 * The rows of the measure group loaded (by a load command) replace the ones of the partition
	 * (all of them without partition).
	 */
	public synchronized void adoptUnresolvedRows(OlapUnresolvedRowsManager loaded, OlapCube cube, IOlapBuilderBaseFactsDef factsDefinition,
															  @Nullable IOlapBuilderTablePartitionKey partitionKey) {
		OlapUnresolvedRowsKey key = key(cube, factsDefinition);
		IncrLoadUnresolvedRows loadedRows;
		// Taken while this manager's lock is held: the lock of this manager first, then the loaded
		// one's.
		synchronized (loaded) {
			loadedRows = loaded.cubesRows.get(key);
		}
		IncrLoadUnresolvedRows rows = cubesRows.get(key);
		if (rows == null) {
			if (loadedRows == null) {
				// Nothing here and nothing loaded leaves the manager unchanged.
				return;
			}
			rows = new IncrLoadUnresolvedRows(key.getNameForLogging(), loadedRows.getTabularData());
			cubesRows.put(key, rows);
		}
		if (loadedRows != null) {
			rows.adopt(loadedRows, partitionKey);
		} else {
			// With nothing loaded, an empty holder is adopted, so the partition's rows (all of
			// them without partition) are dropped.
			rows.adopt(new IncrLoadUnresolvedRows(key.getNameForLogging(), rows.getTabularData()), partitionKey);
		}
		if (rows.isEmpty()) {
			// Empty holders are removed, so requiresCubesRowsProcessing only sees keys that hold
			// rows.
			cubesRows.remove(key);
		}
	}

	public synchronized void removeUnresolvedRows(OlapCube cube, IOlapBuilderBaseFactsDef factsDefinition) {
		cubesRows.remove(key(cube, factsDefinition));
	}

	public synchronized void onIncrLoadNewMembers() {
		cubesNewMembers = true;
		m2msNewMembers = true;
	}

	public synchronized boolean requiresCubesRowsProcessing(OlapBuilderContext context) {
		// Needs both new members since the last hand-over and at least one row kept.
		return cubesNewMembers && !cubesRows.isEmpty();
	}

	public synchronized boolean requiresM2MsRowsProcessing() {
		return m2msNewMembers && !m2msRows.isEmpty();
	}

	/**
	 * The rows are handed over to be read again: the ones still unresolved are reported again.
	 */
	public synchronized Map<OlapUnresolvedRowsKey, IncrLoadUnresolvedRows> getCubesUnresolvedRowsForProcessing() {
		// The copy, the clear and the flag reset happen under one lock. Rows reported again during
		// processing go into new holders, and the flag stays false until the next
		// onIncrLoadNewMembers.
		Map<OlapUnresolvedRowsKey, IncrLoadUnresolvedRows> rows = new LinkedHashMap<>(cubesRows);
		cubesRows.clear();
		cubesNewMembers = false;
		return rows;
	}

	public synchronized Map<String, IncrLoadUnresolvedRowsM2Ms> getM2MsUnresolvedRowsForProcessing() {
		Map<String, IncrLoadUnresolvedRowsM2Ms> rows = new LinkedHashMap<>(m2msRows);
		m2msRows.clear();
		m2msNewMembers = false;
		return rows;
	}

	/**
	 * The rows kept, as saved by a backup.
	 */
	public synchronized Map<OlapUnresolvedRowsKey, IncrLoadUnresolvedRows> getCubesUnresolvedRows() {
		// A copy of the map. The holders in it are the ones this manager holds.
		return new LinkedHashMap<>(cubesRows);
	}

	public synchronized Map<String, IncrLoadUnresolvedRowsM2Ms> getM2MsUnresolvedRows() {
		return new LinkedHashMap<>(m2msRows);
	}

	/**
	 * The rows kept by a backup, given back to the facts they were reported for.
	 */
	public synchronized void restoreCubesUnresolvedRows(OlapUnresolvedRowsKey key, IncrLoadUnresolvedRows rows) {
		// Replaces any holder already kept for the key.
		cubesRows.put(key, rows);
	}

	public synchronized void restoreM2MsUnresolvedRows(String m2mName, IncrLoadUnresolvedRowsM2Ms rows) {
		m2msRows.put(m2mName, rows);
	}

	public synchronized long getCubesUnresolvedRowsCountForStatistics(OlapCube cube, IOlapBuilderBaseFactsDef factsDefinition) {
		IncrLoadUnresolvedRows rows = cubesRows.get(key(cube, factsDefinition));
		// 0 when no rows are kept for these facts.
		return rows != null ? rows.getRowCount() : 0;
	}

	public synchronized long getCubesUnresolvedRowsRamSizeForStatistics(OlapCube cube, IOlapBuilderBaseFactsDef factsDefinition) {
		IncrLoadUnresolvedRows rows = cubesRows.get(key(cube, factsDefinition));
		return rows != null ? rows.getRamSize() : 0;
	}

	public synchronized long getM2MsUnresolvedRowsCountForStatistics(IOlapBuilderManyToManyFactsDef m2mDefinition) {
		IncrLoadUnresolvedRowsM2Ms rows = m2msRows.get(m2mDefinition.getName());
		return rows != null ? rows.getRowCount() : 0;
	}

	public synchronized long getM2MsUnresolvedRowsRamSizeForStatistics(IOlapBuilderManyToManyFactsDef m2mDefinition) {
		IncrLoadUnresolvedRowsM2Ms rows = m2msRows.get(m2mDefinition.getName());
		return rows != null ? rows.getRamSize() : 0;
	}
}
