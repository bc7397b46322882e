package rallemex.dorvefen.builder.type.converters;

import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.dorvefen.olap.facts.column.columns.OlapDoubleScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

public final class OlapBuilderDoubleTypeConverter extends OlapBuilderNumberTypeConverter<Double> {

    public OlapBuilderDoubleTypeConverter() {
        super(Double.class);
    }

    @Override
    public OlapScalarEntityFactColumn createScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        return new OlapDoubleScalarEntityFactColumn(listFactory, id, valueInputType);
    }

    @Override
    protected Double fromNumber(Number value) {
        // Widens any Number. A Long above 2^53 loses precision: 9007199254740993 becomes
        // 9007199254740992.
        return value.doubleValue();
    }

    @Override
    protected Double fromString(String value) {
        // Double.valueOf also accepts "NaN", "Infinity" and "1e3".
        return Double.valueOf(value);
    }
}
