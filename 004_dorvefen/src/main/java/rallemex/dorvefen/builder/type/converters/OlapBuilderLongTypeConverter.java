package rallemex.dorvefen.builder.type.converters;

import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.dorvefen.olap.facts.column.columns.OlapComparableEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

/**
 * Long values keep their full range, so they are stored as comparables rather than in an int or
 * double column.
 */
public final class OlapBuilderLongTypeConverter extends OlapBuilderNumberTypeConverter<Long> {

    public OlapBuilderLongTypeConverter() {
        super(Long.class);
    }

    @Override
    public OlapScalarEntityFactColumn createScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        return new OlapComparableEntityFactColumn(listFactory, id, valueInputType);
    }

    @Override
    protected Long fromNumber(Number value) {
        // Doubles are truncated towards zero: 2.9 gives 2, -2.9 gives -2, and NaN gives 0.
        return value.longValue();
    }

    @Override
    protected Long fromString(String value) {
        // Long.valueOf rejects decimals such as "2.0"; on the read path this becomes a conversion
        // error.
        return Long.valueOf(value);
    }
}
