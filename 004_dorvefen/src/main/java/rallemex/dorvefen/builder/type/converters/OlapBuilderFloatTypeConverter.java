package rallemex.dorvefen.builder.type.converters;

import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.dorvefen.olap.facts.column.columns.OlapFloatScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

public final class OlapBuilderFloatTypeConverter extends OlapBuilderNumberTypeConverter<Float> {

    public OlapBuilderFloatTypeConverter() {
        super(Float.class);
    }

    @Override
    public OlapScalarEntityFactColumn createScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        return new OlapFloatScalarEntityFactColumn(listFactory, id, valueInputType);
    }

    @Override
    protected Float fromNumber(Number value) {
        // Narrows without a check: a double 0.1 becomes the nearest float, and 1e39 becomes
        // Infinity.
        return value.floatValue();
    }

    @Override
    protected Float fromString(String value) {
        return Float.valueOf(value);
    }
}
