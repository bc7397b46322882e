/*
 * Stores one float per row in a list built by the list factory, and encodes a null fact as
 * negative infinity, so nulls live in the same list as values. Add, set and in-place aggregate
 * calls narrow the input to float and reject the marker itself. Reads turn the marker back into
 * null or an empty drillthrough entity. Range, block and point aggregation, sizing, cleanup, save
 * and restore are handed to the list. createAggregator picks a double-based aggregator per
 * aggregation type, and binarySearch searches row ids that a sort list keeps in value order.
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
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnDistinctCountDoubleAggregator;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnMaxDoubleAggregator;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnMinDoubleAggregator;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnSumDoubleAggregator;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnSumSquareDoubleAggregator;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnSumVectorAggregator;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnSumVectorSortedAggregator;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnSumVectorUniqueAggregator;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactFloatList;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class OlapFloatScalarEntityFactColumn extends OlapRawTypeScalarEntityFactColumn implements OlapDoubleWritableFactColumn {
	/**
	 * Negative infinity is reserved: assertNotNullMarker throws whenever it is written as a real
	 * value, so a stored marker always means null.
	 */
	public static final float NULL_MARKER = Float.NEGATIVE_INFINITY;

	private final IOlapFactFloatList facts;

	public OlapFloatScalarEntityFactColumn( IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType ) {
		super( listFactory, id, valueInputType );
		this.facts = listFactory.createFloatList( this );
	}

	/**
	 * Reuses another column's factory, id and data type but adopts the given list instead of
	 * creating an empty one.
	 */
	protected OlapFloatScalarEntityFactColumn( OlapRawTypeScalarEntityFactColumn column, IOlapFactFloatList facts ) {
		super( column.listFactory, column.id, column.factDataType );
		this.facts = facts;
	}

	@Override
	public void cleanupResources( OlapFileCleaner cleaner ) {
		facts.cleanupResources( cleaner );
	}

	@Override
	public String getFriendlyTypeName() {
		return "float";
	}

	@Override
	public int size() {
		return facts.size();
	}

	@Override
	@Nullable
	public Comparable getValueAsObject( int rowId ) {
		float value = facts.getQuick( rowId );
		// NaN is not equal to the marker, so a stored NaN comes back as a non-null value.
		if( NULL_MARKER == value ) {
			return null;
		}

		return value;
	}

	@Override
	public boolean isNullFact( int rowId ) {
		return NULL_MARKER == facts.getQuick( rowId );
	}

	public float getRawFact( int rowId ) {
		return facts.getQuick( rowId );
	}

	@Override
	public OlapFloatScalarEntityFactColumn copyForWriteBack() {
		OlapFloatScalarEntityFactColumn copy = new OlapFloatScalarEntityFactColumn( this.listFactory, this.id, this.factDataType );
		// Goes through getValueAsObject so marker rows reach addNewValue as null rather than as
		// negative infinity.
		for ( int rowId = 0; rowId < size(); rowId++ ) {
			copy.addNewValue( getValueAsObject( rowId ) );
		}
		return copy;
	}

	protected void addNewNullFact() {
		this.facts.add( NULL_MARKER );
	}

	protected void addNewNonNullFact( Object value ) {
		// Any Number is narrowed to float: a Double of 1e40 becomes positive infinity, and
		// Double.NEGATIVE_INFINITY becomes the marker and is rejected.
		final float val = ( (Number)value ).floatValue();
		this.assertNotNullMarker( val );
		this.facts.add( val );
	}

	protected void setRawFact( int rowId, @Nullable Object value ) {
		if( value != null ) {
			final float val = ( (Number)value ).floatValue();
			this.assertNotNullMarker( val );
			this.facts.setQuick( rowId, val );
		}
		else {
			// Flags the column as holding nulls before writing the marker into the row.
			this.setHasNulls();
			this.facts.setQuick( rowId, NULL_MARKER );
		}
	}

	protected void doAggregateFact( int rowId, Object value ) {
		final float val = ( (Number)value ).floatValue();
		this.assertNotNullMarker( val );
		// Adds the narrowed value to the stored one. If the row holds the marker, negative
		// infinity plus any finite value stays negative infinity, so the row stays null.
		this.facts.setQuick( rowId, val + this.facts.getQuick( rowId ) );
	}

	@Override
	public OlapScalarEntityFactColumn.Aggregator createAggregator( OlapAggregationType aggregationType ) {
		// Only SUM goes through a factory method; each other supported type gets a new aggregator,
		// and any unlisted type goes to onAggregationTypeNotSupported.
		switch( aggregationType ) {
			case SUM:
				return OlapFactColumnSumDoubleAggregator.create();

			case MIN:
				return new OlapFactColumnMinDoubleAggregator();

			case MAX:
				return new OlapFactColumnMaxDoubleAggregator();

			case AVG_LEAVES:
				return new OlapFactColumnAvgLeavesAggregator();

			case DISTINCT_COUNT:
				return new OlapFactColumnDistinctCountDoubleAggregator();

			case SUM_SQUARE:
				return new OlapFactColumnSumSquareDoubleAggregator();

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
		// Range, block and point aggregation read the floats directly from the list; this column
		// only forwards the aggregator and row bounds.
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
		// A null row yields the shared empty entity rather than a numeric entity.
		if( this.isNullFact( rowId ) ) {
			return OlapEmptyEntity.INSTANCE;
		}

		float rawValue = this.getRawFact( rowId );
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

	private void assertNotNullMarker( float val ) {
		if( val == NULL_MARKER ) {
			throw new OlapBuilderErrorException( OlapBuilderErrorCode.FACTS_ADDING_NULL_MARKER, this.id.toStringForError(), NULL_MARKER );
		}
	}

	public void setQuickRawFact( int rowId, double value ) {
		// Narrows the double without the marker check, so passing Double.NEGATIVE_INFINITY here
		// stores a null.
		this.facts.setQuick( rowId, (float)value );
	}

	@Override
	public int lookup( Comparable lookupValue, int start ) {
		// Only a Float key is searched. A Double or Integer of equal value returns -1, and the
		// marker as key throws.
		if( lookupValue instanceof Float ) {
			final float value = (Float)lookupValue;
			this.assertNotNullMarker( value );

			return this.facts.lookup( value, start );
		}

		return -1;
	}

	/**
	 * Returns the position within sortList, not a row id. If the key is absent it returns
	 * -(insertion point + 1), and if the key is not a Float it returns Integer.MIN_VALUE. Example:
	 * values in sort order 1.0, 2.0, 4.0 with key 3.0: mid=1 sees 2.0 so low=2; mid=2 sees 4.0 so
	 * high=1; the loop exits and the result is -(2+1) = -3.
	 */
	public int binarySearch( CdPaginatedIntList sortList, Comparable lookupValue, @Nullable IOlapFactExtraComparator extraComparator ) {
		if( lookupValue instanceof Float ) {
			final float value = (Float)lookupValue;

			int low = 0;
			int high = sortList.size() - 1;
			while( low <= high ) {
				// The unsigned shift keeps the midpoint correct even if low + high exceeds
				// Integer.MAX_VALUE.
				int mid = ( low + high ) >>> 1;
				int misKeySortedIdx = sortList.get( mid );
				float midVal = this.getRawFact( misKeySortedIdx );

				// Float.compare puts -0.0 below 0.0 and NaN above every other value, unlike ==. An
				// equal value is then split by the extra comparator on the same row's other
				// columns.
				long comp = Float.compare( value, midVal );
				if( ( comp == 0 ) && ( extraComparator != null ) ) {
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
		this.facts.save( context, out );
	}

	@Override
	protected void doRestore( N_RestoreContext context, S_BackupInputStream in ) throws IOException {
		this.facts.restore( context, in );
	}
}
