package rallemex.dorvefen.olap.goodies.incrload;

import rallemex.dorvefen.builder.OlapBuilderBaseToNoBaseMapper;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderLoadMeasureGroupContext;
import rallemex.dorvefen.builder.datasource.buffer.OlapBuilderBufferDataSource;
import rallemex.dorvefen.builder.datasource.memory.OlapBuilderInMemoryBufferDataTable;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.model.builders.OlapBuilderAbstractTableListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.enums.OlapIncrementalLoadStrategy;
import rallemex.dorvefen.olap.schema.stats.OlapSavePointStats;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * The incremental load state of a schema: the save point (marker) of each table read so far and
 * the base/no-base member mapper kept between loads. During PHASE I of an incremental load, the new
 * rows of each table are kept in a buffer table (and the new markers apart) until the load is done.
 */
public class IncrLoadSavePoints {

	private final IncrLoadInstanceManager manager;
	private final String schemaName;
	private final OlapBuilderBaseToNoBaseMapper baseMapper = new OlapBuilderBaseToNoBaseMapper();

	/**
	 * Keyed by table id. The insertion order is the order of the logs, the stats and the list kept
	 * by a backup.
	 */
	private final Map<String, IncrLoadTableSavePoint> savePoints = new LinkedHashMap<>();

	/**
	 * PHASE I (per table id): the new rows and the markers of the rows read.
	 */
	private final Map<String, OlapBuilderInMemoryBufferDataTable> buffers = new LinkedHashMap<>();
	private final Map<String, IncrLoadTableSavePoint> newSavePoints = new LinkedHashMap<>();
	/**
	 * Keyed by the table definition object, so that removeAllListeners can detach each listener
	 * from its table.
	 */
	private final Map<IOlapBuilderDataTableDef, CaptureListener> listeners = new LinkedHashMap<>();

	private volatile IncrLoadPhase phase = IncrLoadPhase.FULL_LOAD;
	private volatile boolean deActivatedOnError;

	public IncrLoadSavePoints(IncrLoadInstanceManager manager, String schemaName) {
		this.manager = manager;
		this.schemaName = schemaName;
	}

	public IncrLoadInstanceManager getManager() {
		return manager;
	}

	public OlapBuilderBaseToNoBaseMapper getBaseMapper() {
		return baseMapper;
	}

	public IncrLoadPhase getPhase() {
		return phase;
	}

	public void setPhase(IncrLoadPhase phase) {
		this.phase = phase;
	}

	public void upgradeToRealTime() {
		manager.upgradeToRealTime();
	}

	public boolean isIncrLoadDeActivatedOnError() {
		return deActivatedOnError;
	}

	public void deActivateIncrLoadOnError() {
		this.deActivatedOnError = true;
	}

	/**
	 * A table with no strategy, or with NO_UPDATE, gets no save point.
	 */
	private static boolean isTracked(IOlapBuilderDataTableDef table) {
		OlapIncrementalLoadStrategy strategy = table.getIncrementalLoadStrategy();
		return strategy != null && strategy != OlapIncrementalLoadStrategy.NO_UPDATE;
	}

	/**
	 * Tables given a save point by the full load are the ones read again by the incremental loads.
	 */
	public synchronized boolean handlesTable(IOlapBuilderDataTableDef table) {
		return savePoints.containsKey(table.getId());
	}

	@Nullable
	public synchronized IncrLoadTableSavePoint getIncrLoadTableSavePoint(String tableId) {
		return savePoints.get(tableId);
	}

	/**
	 * Where the reading of the table starts from; a table reloaded in full is read from the start.
	 */
	@Nullable
	public synchronized Comparable getIncrementalLoadMarker(IOlapBuilderDataTableDef table) {
		// FULL_RELOAD returns null even when a save point exists. Null is also returned for a
		// table with no save point, or whose marker has seen no value.
		if (table.getIncrementalLoadStrategy() == OlapIncrementalLoadStrategy.FULL_RELOAD) {
			return null;
		}
		IncrLoadTableSavePoint savePoint = savePoints.get(table.getId());
		return savePoint != null ? savePoint.getMarker().getValue() : null;
	}

	/**
	 * Full load: the first time a tracked table is read, its save point is created and follows
	 * the rows read.
	 */
	public synchronized void onFullLoadStartDataProcessing(OlapBuilderContext context, IOlapBuilderDataTableDef table) {
		// A save point is made only in the FULL_LOAD phase, only for a tracked table, and only the
		// first time; reading the table again adds no second listener.
		if (phase != IncrLoadPhase.FULL_LOAD || !isTracked(table) || savePoints.containsKey(table.getId())) {
			return;
		}
		IncrLoadTableSavePoint savePoint = new IncrLoadTableSavePoint(table);
		savePoint.addListenerForLoadFacts(table);
		savePoints.put(table.getId(), savePoint);
	}

	/**
	 * A measure group loaded again restarts the save point of its table.
	 */
	public synchronized void updateIncrLoadSavePoints(OlapBuilderLoadMeasureGroupContext context, IOlapBuilderDataTableDef table, IncrLoadTableSavePoint savePoint) {
		Logger logger = context.getSchemaLogger();
		if (logger.isInfoEnabled()) {
			logger.info("[schema] " + context.commandForLogsAndErrors() + " incr-load save point updated : " + savePoint);
		}
		// Replaces any save point already held for the table id.
		savePoints.put(table.getId(), savePoint);
	}

	/**
	 * The save points, as kept by a backup.
	 */
	public synchronized List<IncrLoadTableSavePoint> getSavePoints() {
		// A new list, so callers can iterate without holding the lock; the save point objects in
		// it are the ones held here.
		return new ArrayList<>(savePoints.values());
	}

	/**
	 * The save point of the table kept by a backup, at the marker it had then.
	 */
	public synchronized void restoreSavePoint(IOlapBuilderDataTableDef table, @Nullable Comparable marker) {
		// A null marker leaves the restored marker without a value.
		IncrLoadTableSavePoint savePoint = new IncrLoadTableSavePoint(table);
		savePoint.getMarker().onValue(marker);
		savePoints.put(table.getId(), savePoint);
	}

	// PHASE I : new rows

	/**
	 * The rows read from the table (PHASE I) are kept in its buffer table.
	 */
	public synchronized void addListener(IOlapBuilderDataTableDef table) {
		// One buffer and one new save point per table id, reused if the same table is added again.
		OlapBuilderInMemoryBufferDataTable buffer = buffers.computeIfAbsent(table.getId(), id -> {
			// The buffer has all the columns of the table; CaptureListener fills each row by
			// column index.
			OlapBuilderInMemoryBufferDataTable newBuffer = new OlapBuilderInMemoryBufferDataTable(table.getName(), table.getAllColumns().toArray(new IOlapBuilderDataColumnDef[0]));
			newBuffer.setId(id);
			return newBuffer;
		});
		IncrLoadTableSavePoint newSavePoint = newSavePoints.computeIfAbsent(table.getId(), id -> new IncrLoadTableSavePoint(table));
		CaptureListener listener = new CaptureListener(table, buffer, newSavePoint);
		table.addListener(listener);
		listeners.put(table, listener);
	}

	public synchronized void removeAllListeners() {
		listeners.forEach((table, listener) -> table.removeListener(listener));
		listeners.clear();
	}

	/**
	 * True once any attached listener has captured a row; false after removeAllListeners, which
	 * empties the map.
	 */
	public synchronized boolean hasData() {
		for (CaptureListener listener : listeners.values()) {
			if (listener.rowCount > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The tables of the incremental load are read from their buffer tables.
	 */
	public synchronized boolean redefinesTables() {
		return !buffers.isEmpty();
	}

	/**
	 * The data source of the buffer tables holding the new rows.
	 */
	public synchronized OlapBuilderBufferDataSource createDataSource(IOlapBuilderSchemaDef schemaDef) {
		// Named after the schema, for example "sales@incr-load" for schema "sales".
		OlapBuilderBufferDataSource dataSource = new OlapBuilderBufferDataSource(schemaName + "@incr-load");
		for (OlapBuilderInMemoryBufferDataTable buffer : buffers.values()) {
			dataSource.addTable(buffer);
		}
		return dataSource;
	}

	/**
	 * The new rows are in the schema: the markers of the rows read become the save points.
	 */
	public synchronized void onIncrLoadFinishAllDataProcessing(OlapBuilderContext context) {
		// A table with no save point takes the new one. Otherwise its marker only moves forward,
		// because onValue keeps the greater value.
		for (Map.Entry<String, IncrLoadTableSavePoint> entry : newSavePoints.entrySet()) {
			IncrLoadTableSavePoint savePoint = savePoints.get(entry.getKey());
			if (savePoint == null) {
				savePoints.put(entry.getKey(), entry.getValue());
			} else {
				savePoint.getMarker().onValue(entry.getValue().getMarker().getValue());
			}
		}
		debugMarkers(context.getLoggers().incrLoad(), "incr. load done");
	}

	/**
	 * Listeners are detached first, so rows read afterwards are not captured into the buffers
	 * being reset. Save points and the base mapper are kept.
	 */
	public synchronized void cleanup() {
		removeAllListeners();
		buffers.values().forEach(OlapBuilderInMemoryBufferDataTable::resetData);
		buffers.clear();
		newSavePoints.clear();
	}

	// information

	public synchronized void debugMarkers(Logger logger, String message) {
		if (logger.isDebugEnabled()) {
			logger.debug("[incr-load] schema [" + schemaName + "] " + message + " : " + savePoints.size() + " save point(s)");
			for (IncrLoadTableSavePoint savePoint : savePoints.values()) {
				logger.debug("[incr-load]   " + savePoint);
			}
		}
	}

	public synchronized List<OlapSavePointStats> createStats() {
		List<OlapSavePointStats> stats = new ArrayList<>();
		for (IncrLoadTableSavePoint savePoint : savePoints.values()) {
			stats.add(new OlapSavePointStats(savePoint.getTableId(), String.valueOf(savePoint.getMarker().getValue())));
		}
		return stats;
	}

	/**
	 * Counts only the base mapper, not the buffers or the save points.
	 */
	public long sizeOf() {
		return baseMapper.sizeOf();
	}

	/**
	 * Keeps the rows read (PHASE I) and follows the greatest value of the incremental load column.
	 */
	private static class CaptureListener extends OlapBuilderAbstractTableListener {

		private final IOlapBuilderDataTableDef table;
		private final OlapBuilderInMemoryBufferDataTable buffer;
		private final IncrLoadTableSavePoint newSavePoint;
		private volatile long rowCount;

		CaptureListener(IOlapBuilderDataTableDef table, OlapBuilderInMemoryBufferDataTable buffer, IncrLoadTableSavePoint newSavePoint) {
			this.table = table;
			this.buffer = buffer;
			this.newSavePoint = newSavePoint;
		}

		@Override
		public boolean onNewRow(OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable,
										IOlapBuilderTabularDataDef tabularData, List<IOlapBuilderDataColumnDef> columns,
										@Nullable IOlapBuilderTablePartitionKey partition, int rowNb, IOlapBuilderTableRow row) {
			List<IOlapBuilderDataColumnDef> allColumns = tabularData.getAllColumns();
			Comparable[] values = new Comparable[allColumns.size()];
			for (IOlapBuilderDataColumnDef column : allColumns) {
				// Values are placed at column.getIndex(), so indexes must run from 0 to size - 1.
				values[column.getIndex()] = row.getJavaNativeDataValue(column);
			}
			buffer.addRow(values);
			// The marker follows the incremental load column only when the table names one and the
			// tabular data selects it; otherwise only the row is kept.
			String columnName = table.getIncrementalLoadColumnName();
			if (columnName != null) {
				IOlapBuilderDataColumnDef column = tabularData.getSelectedColumn(columnName);
				if (column != null) {
					newSavePoint.getMarker().onValue(row.getJavaNativeDataValue(column));
				}
			}
			// A volatile field alone does not make ++ atomic. The increment runs under the
			// listener's lock, and hasData reads the volatile value.
			synchronized (this) {
				rowCount++;
			}
			return true;
		}
	}
}
