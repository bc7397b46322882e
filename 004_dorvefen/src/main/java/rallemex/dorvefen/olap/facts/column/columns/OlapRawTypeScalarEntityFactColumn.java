package rallemex.dorvefen.olap.facts.column.columns;

import rallemex.common.exception.CdRuntimeException;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.enums.OlapFactRowAggregationType;
import rallemex.dorvefen.exception.OlapError;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

import org.jetbrains.annotations.Nullable;

/**
 * Column stored as primitives (boolean, int, float, double): the stored value can be replaced or
 * summed in place.
 */
public abstract class OlapRawTypeScalarEntityFactColumn extends OlapScalarEntityFactColumn<Object> {

    protected OlapRawTypeScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType factDataType) {
        super(listFactory, id, factDataType);
    }

    @Override
    public void setValueAt(int rowId, @Nullable Object value, OlapFactRowAggregationType factRowAggregationType) {
        switch (factRowAggregationType) {
            // A null value is written too, so UPDATE_ON_CELL can turn a cell back to null.
            case UPDATE_ON_CELL:
                setRawFact(rowId, value);
                break;
            case SUM_ON_CELL:
                // A null adds nothing, and a value added to a null cell is the value itself.
                if (value == null) {
                    break;
                }
                // The first value into a null cell starts the sum, so doAggregateFact is only
                // reached with a non-null value on a non-null cell.
                if (isNullFact(rowId)) {
                    setRawFact(rowId, value);
                } else {
                    doAggregateFact(rowId, value);
                }
                break;
            default:
                // Only replace and sum are defined for primitive storage; any other row
                // aggregation fails with the column type and id.
                throw new CdRuntimeException(null, new OlapError(OlapErrorCode.NO_AGGREGATION_FOR_COLUMN_TYPE,
                        getFriendlyTypeName(), id.toStringForError()));
        }
    }

    protected abstract void setRawFact(int rowId, @Nullable Object value);

    /**
     * Only called with a non-null value on a row that is not null.
     */
    protected abstract void doAggregateFact(int rowId, Object value);
}
