/*
 * Stores one int per row with Integer.MIN_VALUE standing for null, mirroring the float column's
 * marker scheme. Values are narrowed with intValue on add and set, and writing the marker as a
 * value throws. createAggregator maps numeric aggregation types to long-based aggregators, so sums
 * are not kept in int. Aggregation, sizing, cleanup and persistence are forwarded to the int list,
 * and binarySearch walks a sort list of row ids.
 */
package rallemex.dorvefen.olap.facts.column.columns;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_RestoreContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnAvgLeavesAggregator;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnCountExAggregator;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnDistinctCountIntAggregator;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnMaxLongAggregator;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnMinLongAggregator;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnSumLongAggregator;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnSumSquareLongAggregator;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnSumVectorAggregator;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnSumVectorSortedAggregator;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnSumVectorUniqueAggregator;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactIntList;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class OlapIntegerScalarEntityFactColumn extends OlapRawTypeScalarEntityFactColumn {
	/**
	 * Integer.MIN_VALUE cannot be stored as a value, since assertNotNullMarker throws on it.
	 */
	public static final int NULL_MARKER = Integer.MIN_VALUE;

	private final IOlapFactIntList facts;

	public OlapIntegerScalarEntityFactColumn( IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType ) {
		super( listFactory, id, valueInputType );
		this.facts = listFactory.createIntList( this );
	}

	@Override
	public void cleanupResources( OlapFileCleaner cleaner ) {
		this.facts.cleanupResources( cleaner );
	}

	@Override
	public String getFriendlyTypeName() {
		return "integer";
	}

	public int size() {
		return this.facts.size();
	}

	@Override
	@Nullable
	public Comparable getValueAsObject( int rowId ) {
		int value = this.facts.getQuick( rowId );
		if( NULL_MARKER == value ) {
			return null;
		}

		return value;
	}

	@Override
	public boolean isNullFact( int rowId ) {
		return NULL_MARKER == this.facts.getQuick( rowId );
	}

	public int getRawFact( int rowId ) {
		return this.facts.getQuick( rowId );
	}

	protected void addNewNullFact() {
		this.facts.add( NULL_MARKER );
	}

	protected void addNewNonNullFact( Object value ) {
		// intValue keeps the low 32 bits: a Long 2147483648 becomes -2147483648, the marker, and
		// is rejected, and a Double 3.9 becomes 3.
		final int val = ( (Number)value ).intValue();
		this.assertNotNullMarker( val );
		this.facts.add( val );
	}

	protected void setRawFact( int rowId, @Nullable Object value ) {
		if( value != null ) {
			final int val = ( (Number)value ).intValue();
			this.assertNotNullMarker( val );
			this.facts.setQuick( rowId, val );
		}
		else {
			// Flags the column as holding nulls before the marker is written.
			this.setHasNulls();
			this.facts.setQuick( rowId, NULL_MARKER );
		}
	}

	protected void doAggregateFact( int rowId, Object value ) {
		final int val = ( (Number)value ).intValue();
		this.assertNotNullMarker( val );
		// The int addition wraps on overflow: 2147483647 + 1 gives -2147483648, which equals the
		// marker and then reads back as null.
		this.facts.setQuick( rowId, val + this.facts.getQuick( rowId ) );
	}

	@Override
	public OlapScalarEntityFactColumn.Aggregator createAggregator( OlapAggregationType aggregationType ) {
		// Numeric types use long-based aggregators; only the generic ones are shared with the
		// float column: average, vector, count.
		switch( aggregationType ) {
			case SUM:
				return new OlapFactColumnSumLongAggregator();

			case MIN:
				return new OlapFactColumnMinLongAggregator();

			case MAX:
				return new OlapFactColumnMaxLongAggregator();

			case AVG_LEAVES:
				return new OlapFactColumnAvgLeavesAggregator();

			case DISTINCT_COUNT:
				return new OlapFactColumnDistinctCountIntAggregator();

			case SUM_SQUARE:
				return new OlapFactColumnSumSquareLongAggregator();

			case VECTOR:
				return new OlapFactColumnSumVectorAggregator();

			case VECTOR_SORTED:
				return new OlapFactColumnSumVectorSortedAggregator();

			case VECTOR_UNIQUE:
				return new OlapFactColumnSumVectorUniqueAggregator();

			case COUNT:
				return new OlapFactColumnCountExAggregator();

			default:
				return onAggregationTypeNotSupported( aggregationType );
		}
	}

	@Override
	public void aggregateRange( OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int endRowId ) {
		this.facts.aggregateRange( aggregator, startRowId, endRowId );
	}

	@Override
	public void aggregateBlock( OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int block ) {
		this.facts.aggregateBlock( aggregator, startRowId, block );
	}

	@Override
	public void aggregatePoint( OlapScalarEntityFactColumn.Aggregator aggregator, int rowId ) {
		this.facts.aggregatePoint( aggregator, rowId );
	}

	@Override
	public void aggregatePoints( OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len ) {
		this.facts.aggregatePoints( aggregator, rowIds, len );
	}

	@Override
	public OlapScalarEntity getValuedForDrillthrough( int rowId ) {
		// A null row yields the shared empty entity instead of a number.
		if( this.isNullFact( rowId ) ) {
			return OlapEmptyEntity.INSTANCE;
		}

		int rawValue = this.getRawFact( rowId );
		return new OlapNumericEntity( rawValue );
	}

	@Override
	public void trimToSize() {
		this.facts.trimToSize();
	}

	@Override
	public long sizeOf() {
		return this.facts.sizeOf();
	}

	@Override
	public long sizeOfFiles() {
		return this.facts.sizeOfFiles();
	}

	private void assertNotNullMarker( int val ) {
		if( val == NULL_MARKER ) {
			throw new OlapBuilderErrorException( OlapBuilderErrorCode.FACTS_ADDING_NULL_MARKER, this.id.toStringForError(), NULL_MARKER );
		}
	}

	@Override
	public int lookup( Comparable lookupValue, int start ) {
		// Only an Integer key is searched: a Long 5 returns -1 even if 5 is stored, and the marker
		// as key throws.
		if( lookupValue instanceof Integer ) {
			final int value = (Integer)lookupValue;
			this.assertNotNullMarker( value );

			return this.facts.lookup( value, start );
		}

		return -1;
	}

	/**
	 * Returns the position within sortList, -(insertion point + 1) when the key is absent, or
	 * Integer.MIN_VALUE for a non-Integer key. Example: values in sort order 2, 5, 9 with key 9:
	 * mid=1 sees 5 so low=2; mid=2 sees 9 and ties with no extra comparator, so the result is 2.
	 */
	public int binarySearch( CdPaginatedIntList sortList, Comparable compKey, @Nullable IOlapFactExtraComparator extraComparator ) {
		if( compKey instanceof Integer ) {
			final int value = (Integer)compKey;

			int low = 0;
			int high = sortList.size() - 1;
			while( low <= high ) {
				int mid = ( low + high ) >>> 1;
				int misKeySortedIdx = sortList.get( mid );
				int midVal = this.getRawFact( misKeySortedIdx );

				// A three-way comparison instead of value - midVal avoids overflow, e.g.
				// 2000000000 - (-2000000000) would wrap negative.
				long comp = ( value < midVal ) ? -1 : ( ( value == midVal ) ? 0 : 1 );
				if( ( comp == 0 ) && ( extraComparator != null ) ) {
					// Equal values are split by the other columns of the same row, so a match
					// needs every compared column to agree.
					comp = extraComparator.compareOtherColumns( misKeySortedIdx );
				}

				if( comp > 0 ) {
					low = mid + 1;
				}
				else if( comp < 0 ) {
					high = mid - 1;
				}
				else {
					return mid; // key found
				}
			}
			return -( low + 1 );  // key not found.
		}

		return Integer.MIN_VALUE;
	}

	@Override
	protected void doSave( N_BackupContext context, S_BackupOutputStream out ) throws IOException {
		// Save and restore only stream the list, so the list's own format decides the persisted
		// layout.
		this.facts.save( context, out );
	}

	@Override
	protected void doRestore( N_RestoreContext context, S_BackupInputStream in ) throws IOException {
		this.facts.restore( context, in );
	}
}
