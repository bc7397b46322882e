package rallemex.dorvefen.builder.type.converters;

import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.dorvefen.olap.facts.column.columns.OlapIntegerScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

/**
 * Short values are stored in an integer column.
 */
public final class OlapBuilderShortTypeConverter extends OlapBuilderNumberTypeConverter<Short> {

    public OlapBuilderShortTypeConverter() {
        super(Short.class);
    }

    @Override
    public OlapScalarEntityFactColumn createScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        return new OlapIntegerScalarEntityFactColumn(listFactory, id, valueInputType);
    }

    @Override
    protected Short fromNumber(Number value) {
        // Narrows without a range check: the Integer 40000 gives -25536. Values are then held in
        // an integer column.
        return value.shortValue();
    }

    @Override
    protected Short fromString(String value) {
        return Short.valueOf(value);
    }
}
