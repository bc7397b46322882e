package rallemex.dorvefen.olap.goodies.incrload;

import rallemex.dorvefen.builder.datasource.memory.OlapBuilderInMemoryBufferDataTable;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.Nullable;

/**
 * The rows of the data of a facts definition whose members could not be resolved (values kept at
 * the index of their column) with their partition; they are read again (as a table) once new
 * members have been loaded.
 */
public class IncrLoadUnresolvedRows {

	private final String name;
	private final IOlapBuilderTabularDataDef tabularData;
	private final List<Row> rows = new ArrayList<>();
	private long reportedRowCount;

	public IncrLoadUnresolvedRows(String name, IOlapBuilderTabularDataDef tabularData) {
		this.name = name;
		this.tabularData = tabularData;
	}

	public String getName() {
		return name;
	}

	public IOlapBuilderTabularDataDef getTabularData() {
		return tabularData;
	}

	/**
	 * Rows past the maximum are counted, not kept.
	 */
	public synchronized void addRow(@Nullable IOlapBuilderTablePartitionKey partition, IOlapBuilderTableRow row, int maxRowCount) {
		// Every row offered is counted, kept or not. With a maximum of 1000, adding 1500 rows
		// keeps 1000 and counts 1500.
		reportedRowCount++;
		// A maximum of 0 or less keeps no row but still counts each one.
		if (rows.size() >= maxRowCount) {
			return;
		}
		List<IOlapBuilderDataColumnDef> columns = tabularData.getAllColumns();
		Comparable[] values = new Comparable[columns.size()];
		for (IOlapBuilderDataColumnDef column : columns) {
			values[column.getIndex()] = row.getJavaNativeDataValue(column);
		}
		rows.add(new Row(partition, values));
	}

	/**
	 * The rows of the other ones replace the rows of the partition (all the rows without partition).
	 */
	public synchronized void adopt(IncrLoadUnresolvedRows loaded, @Nullable IOlapBuilderTablePartitionKey partition) {
		// A null partition replaces all the rows, whatever their partition.
		if (partition == null) {
			rows.clear();
			reportedRowCount = 0;
		} else {
			int before = rows.size();
			rows.removeIf(row -> Objects.equals(row.partition, partition));
			// Lowered only by the rows actually removed; rows counted but never kept stay in the
			// count.
			reportedRowCount -= before - rows.size();
		}
		synchronized (loaded) {
			for (Row row : loaded.rows) {
				// Row objects are added as they are, and the maximum is not applied here.
				if (partition == null || Objects.equals(row.partition, partition)) {
					rows.add(row);
					reportedRowCount++;
				}
			}
		}
	}

	public synchronized boolean isEmpty() {
		return rows.isEmpty();
	}

	public synchronized long getRowCount() {
		return reportedRowCount;
	}

	public synchronized long getRamSize() {
		long size = 0;
		for (Row row : rows) {
			// An estimate of 32 bytes per row plus 16 per value; 10 columns give 192 bytes. 16L
			// keeps the product in long.
			size += 32 + 16L * row.values.length;
		}
		return size;
	}

	/**
	 * A table whose rows are the rows kept.
	 */
	public synchronized IOlapBuilderDataTableDef asTable() {
		List<IOlapBuilderDataColumnDef> columns = tabularData.getAllColumns();
		// A new table, built from the rows held at the time of the call.
		OlapBuilderInMemoryBufferDataTable table = new OlapBuilderInMemoryBufferDataTable(tabularData.getName(), columns.toArray(new IOlapBuilderDataColumnDef[0]));
		for (Row row : rows) {
			table.addRow(row.values);
		}
		return table;
	}

	/**
	 * The rows kept (partition, values at the index of their column), as saved by a backup.
	 */
	public synchronized void forEachRow(BiConsumer<IOlapBuilderTablePartitionKey, Comparable[]> action) {
		for (Row row : rows) {
			action.accept(row.partition, row.values);
		}
	}

	private record Row(@Nullable IOlapBuilderTablePartitionKey partition, Comparable[] values) {
	}
}
