/*
 * Represents one pending write of a value onto a measure's sub-cube and computes the new fact
 * values at commit. The constructor copies the tuple members, gets the fact manager of the
 * measure's group and its bitmap of matching fact rows, and counts those rows. Write-backs on the
 * same measure form a chain through previous. The commiter applies a chain oldest first, asking
 * each write-back for its existing sub-cube total and then for the new value of each of its rows.
 */
package rallemex.dorvefen.olap.goodies.writeback;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.facts.IOlapFactManagerForWriteBack;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

public class OlapWriteBack
{
	/**
	 * The fact rows matched by the tuple. Its cardinality becomes numCells at construction.
	 */
	private final OlapBitmap writeBackSubCubeOnFactColumn;

	private final OlapWriteBackMethodType method;
	private final @Nullable Double weight;
	private final OlapCube cube;
	private final IOlapFactManagerForWriteBack factBaseManager;
	private final List<OlapMember> tuple;
	private final double newSubcubeValue;
	private final double numCells;
	/**
	 * Holds the existing sub-cube total once it is computed. Null means it has not been computed
	 * yet.
	 */
	private final AtomicReference<Double> existingCellsValue = new AtomicReference<>(
		null);

	private OlapWriteBack previous;

	private OlapMeasureMember measure;

	public OlapWriteBack(final OlapCube cube, final OlapMeasureMember measure,
		final OlapTuple subCubeTuple, final double newSubcubeValue,
		final OlapWriteBackMethodType method, final @Nullable Double weight)
	{
		this.cube = cube;

		// Copies the tuple's members, in order, into the list used to select the fact rows.
		this.tuple = setupSubCube(subCubeTuple);
		this.newSubcubeValue = newSubcubeValue;

		this.method = method;
		this.weight = weight;
		this.measure = measure;

		this.factBaseManager = cube
			.getFactManager(measure.getMeasureGroupName());

		this.writeBackSubCubeOnFactColumn = factBaseManager
			.getBitmap4Writeback(tuple);

		this.numCells = this.writeBackSubCubeOnFactColumn.cardinality();
	}

	private List<OlapMember> setupSubCube(final OlapTuple subCubeTuple) {
		final List<OlapMember> subCube = new ArrayList<>();

		for (int idx = 0; idx < subCubeTuple.getMemberCount(); idx++) {
			subCube.add(subCubeTuple.getMember(idx));
		}

		return subCube;
	}

	public boolean isForSchema(final OlapSchema schema) {
		return schema.equals(cube.getSchema());
	}

	public IOlapFactManagerForWriteBack getFactManager() {
		return factBaseManager;
	}

	public OlapMeasureMember getMeasure() {
		return measure;
	}

	public void chain(final @Nullable OlapWriteBack previous) {
		// Links to the earlier write-back on the same measure, or null to start a chain.
		this.previous = previous;
	}

	@Nullable
	public OlapWriteBack getPrevious() {
		return previous;
	}

	/**
	 * The fact rows of this write-back's own sub-cube.
	 */
	public OlapBitmap getSubCubeBitmap() {
		return writeBackSubCubeOnFactColumn;
	}

	/**
	 * The sum of the sub-cube's facts in the column, computed once (when the write-back is applied,
	 * after the earlier ones of its chain).
	 */
	public double getExistingCellsValue(final OlapScalarEntityFactColumn column) {
		Double existing = existingCellsValue.get();

		// Only the first call sums, so later calls return that total even when given another
		// column.
		if (existing == null) {
			final ColumnAggregator aggregator = new ColumnAggregator();

			writeBackSubCubeOnFactColumn.apply((startRowId, endRowId) -> {
				for (int rowId = startRowId; rowId < endRowId; rowId++) {
					final Comparable value = column.getValueAsObject(rowId);

					if (value != null) {
						// Rows with no value are skipped. For example, rows holding 2, 3 and null
						// give 5.
						aggregator.aggregate(((Number) value).doubleValue());
					}
				}
				return true;
			});
			existing = aggregator.popValue();
			existingCellsValue.set(existing);
		}

		return existing;
	}

	/**
	 * The new value of one fact of the sub-cube: the new value of the sub-cube spread equally or by
	 * weight (the given one, else the share of the fact in the existing value), as its value or as
	 * an increment of the fact.
	 */
	public double getNewCellValue(final double cellValue, final double existingCellsValue) {
		// With numCells 4, a new value of 100, an existing total of 60 and a cell of 10: equal
		// allocation gives 100/4 = 25, and equal increment gives 10 + 40/4 = 20. Weighted
		// allocation gives 100 * 10/60 ≈ 16.67, and weighted increment gives 10 + 40 * 10/60 ≈
		// 16.67.
		switch (method) {
			case USE_EQUAL_ALLOCATION:
				return newSubcubeValue / numCells;
			case USE_EQUAL_INCREMENT:
				return cellValue + (newSubcubeValue - existingCellsValue) / numCells;
			case USE_WEIGHTED_ALLOCATION:
				return newSubcubeValue * getWeight(cellValue, existingCellsValue);
			case USE_WEIGHTED_INCREMENT:
				return cellValue + (newSubcubeValue - existingCellsValue) * getWeight(cellValue, existingCellsValue);
			default:
				// Reached only for a method constant not handled above.
				throw new CdProgrammingException();
		}
	}

	private double getWeight(final double cellValue, final double existingCellsValue) {
		if (weight != null) {
			// A given weight applies unchanged to every fact of the sub-cube.
			return weight;
		}

		// Without existing value the facts share it equally.
		return existingCellsValue == 0.0 ? 1.0 / numCells : cellValue / existingCellsValue;
	}

	public OlapBitmap getWriteBackBitmap() {
		if (previous == null) {
			return writeBackSubCubeOnFactColumn;
		}

		// Unions with the bitmaps of all earlier write-backs of the chain.
		return writeBackSubCubeOnFactColumn
			.or(previous.getWriteBackBitmap());
	}

	private static final class ColumnAggregator
		extends OlapScalarEntityFactColumn.Aggregator
	{
		protected double sum = 0.0;

		@Override
		public void aggregate(final double value) {
			sum += value;
		}

		@Override
		public void aggregate(final long value) {
			sum += value;
		}

		@Override
		public OlapScalarEntity asScalarEntity() {
			// Only the double total is read, through popValue.
			throw new CdProgrammingException();
		}

		/**
		 * Returns the total and resets it to zero, so the aggregator starts over for the next use.
		 */
		public double popValue() {
			final double ret = sum;
			sum = 0.0;

			return ret;
		}
	}
}
